/*
 * Lists thermometer profiles, one row each, showing a name, an avatar and how many new measurement
 * results each profile has. The RecyclerView callbacks delegate to inflateViewHolder and
 * bindViewHolder. Tapping a row reports its profile to the listener set through
 * setOnProfileClickListener. setProfiles replaces the data and redraws.
 */
package com.jalbebex.smartNursery.thermometer.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RecentReadingAdapter extends RecyclerView.Adapter
{
    private List<ThermoProfile> profiles = new ArrayList<>();
    private ProfileClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every row uses the same holder type, so the cast always holds.
        bindViewHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void setProfiles(List<ThermoProfile> profiles) {
        // Stores the caller's list itself. Null would make getItemCount throw.
        this.profiles = profiles;
        notifyDataSetChanged();
    }

    public void setOnProfileClickListener(ProfileClickListener listener) {
        this.listener = listener;
    }

    public interface ProfileClickListener {
        void onProfileClick(ThermoProfile profile);
    }

    /**
     * viewType is ignored because there is only one row layout.
     */
    public RecentReadingAdapter.ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        return new RecentReadingAdapter.ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recent_reading_item, parent, false));
    }

    public void bindViewHolder(ViewHolder holder, int position) {
        final ThermoProfile profile = profiles.get(position);
        holder.name.setText(profile.getName());
        // A profile with no results gets a disabled container and a "no new reading" text.
        if (profile.getMeasurementResults().isEmpty()) {
            holder.container.setEnabled(false);
            holder.counter.setText(R.string.no_new_reading);
        } else {
            holder.container.setEnabled(true);
            // The result count fills the format string, so 3 results yield that string with 3.
            holder.counter.setText(SmartNurseryApplication.getFormattedString(R.string.new_reading_format,
                    profile.getMeasurementResults().size()));
        }
        // A profile without an id gets a numbered label starting at P1 for position 0, plus a
        // placeholder image.
        if (profile.getProfileId() == null) {
            holder.tvNameAvatar.setText(String.format(Locale.US, "P%d", position + 1));
            holder.avatar.setImageResource(R.drawable.placeholder);
        } else {
            // The label is cleared because holders are reused and may still show a P label from an
            // earlier row.
            holder.tvNameAvatar.setText("");
            SmartNurseryApplication.loadImage(profile.getAvatarPath(), holder.avatar);
        }
        // The handler captures this row's profile and reads listener only when clicked, so the
        // listener can be set after binding.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onProfileClick(profile);
            }
        });
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.profile_image_recent_reading)
        CircleImageView avatar;
        @BindView(R.id.counter_recent_reading)
        TextView counter;
        @BindView(R.id.profile_name_recent_reading)
        TextView name;
        @BindView(R.id.container_recent_reading_item)
        View container;
        @BindView(R.id.tv_name)
        TextView tvNameAvatar;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

}
