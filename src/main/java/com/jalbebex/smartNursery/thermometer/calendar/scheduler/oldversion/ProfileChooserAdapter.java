/*
 * Lists profiles as radio-button rows, each with the profile's picture and name, for picking one
 * profile. The selection lives in the adapter's selectedPosition rather than in the rows. Every
 * bind checks the radio button only when its position equals that field, so rows recycled by
 * RecyclerView never keep a stale check.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.jalbebex.framework.service.cloud.profile.model.response.ProfileData;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartnursery.R;

import java.util.List;

public class ProfileChooserAdapter extends RecyclerView.Adapter {
    private List<ProfileData> profiles;
    private LayoutInflater inflater;
    /**
     * Starts at 0, so the first profile appears checked until setSelectedPosition is called.
     */
    private int selectedPosition;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((ProfileViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ProfileChooserAdapter(List<ProfileData> profiles, Context context) {
        this.profiles = profiles;
        this.inflater = LayoutInflater.from(context);
    }

    public ProfileData getProfile(int position) {
        // No bounds check: an index outside the list throws from List.get.
        return profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are the positions themselves, so an id stays tied to one profile only while the list
        // order does not change.
        return position;
    }

    public ProfileViewHolder createHolder(ViewGroup parent, int viewType) {
        return new ProfileViewHolder(inflater.inflate(R.layout.item_choose_profile, parent, false));
    }

    public void bindHolder(ProfileViewHolder viewHolder, int position) {
        viewHolder.bind(position);
    }

    @Override
    public int getItemCount() {
        return profiles != null ? profiles.size() : 0;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Rebinds every row, since both the previously checked row and the new one must redraw.
        notifyDataSetChanged();
    }

    class ProfileViewHolder extends RecyclerView.ViewHolder {
        RadioButton checkView;
        ImageView avatarView;
        TextView nameView;

        public ProfileViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.imv_avatar);
            checkView = (RadioButton) itemView.findViewById(R.id.imv_check);
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
        }

        public void bind(int position) {
            checkView.setChecked(selectedPosition == position);
            ProfileData prof = getProfile(position);
            // A null or empty picture path shows the default baby image; setting that image
            // explicitly also replaces whatever a recycled row was displaying.
            if (!TextUtils.isEmpty(prof.getPicturePath())) {
                SmartNurseryApplication.loadImage(prof.getPicturePath(),
                        avatarView, R.drawable.babydefaultimage);
            } else {
                avatarView.setImageResource(R.drawable.babydefaultimage);
            }
            nameView.setText(prof.getName());
        }
    }
}
