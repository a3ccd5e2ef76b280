/*
 * Shows the signed-in user's profiles as a row of avatars and tracks one selected row: the
 * selected row's shade image is hidden and every other row is shaded. loadProfiles fills the list
 * from the profile database, and each holder binds a profile's name and picture. Tapping an avatar
 * reports that profile to the registered listener and moves the selection. selectedPosition is the
 * state shared between binding and the click handler.
 */
package com.jalbebex.smartNursery.weightscale.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.service.model.DeviceProfile;
import com.jalbebex.smartNursery.songs.ScaleProfileDatabase;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Weight scale dashboard profile list.
 */
public class DashboardProfileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Previously selected position
     */
    private int selectedPosition = 0;
    private LayoutInflater inflater;
    private Context context;
    private ScaleProfileDatabase repository;
    private List<DeviceProfile> profiles;
    private String filter = null;
    private OnProfileSelectedListener listener;

    public DashboardProfileAdapter(final Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.repository = ScaleProfileDatabase.getInstance();
    }

    /**
     * Replaces the list without notifying the RecyclerView, so callers must refresh it afterwards;
     * a missing stored login email is passed on as null.
     */
    public void loadProfiles(final String filter) {
        this.profiles = this.repository.getAllProfiles(SharedPreferenceManager.getInstance().getString(
                "login_email", null), filter);
        this.filter = filter;
    }

    /**
     * profile selection listener
     *
     * @param listener listener.
     */
    public void setOnProfileSelectedListener(final OnProfileSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = this.inflater.inflate(R.layout.row_dashboard_profile_list, parent, false);
        return new DashboardProfileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        DashboardProfileViewHolder dashboardProfileViewHolder = (DashboardProfileViewHolder) holder;
        dashboardProfileViewHolder.bind(this.profiles.get(position));
        // Because selectedPosition starts at 0, the first row appears selected until an avatar is
        // tapped; with row 2 selected, row 2 hides its shade and every other row shows it.
        if (this.selectedPosition == position) {
            dashboardProfileViewHolder.shadeView.setVisibility(View.GONE);
        } else {
            dashboardProfileViewHolder.shadeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return this.profiles == null ? 0 : this.profiles.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // Returning the position gives each row its own view type, so holders are pooled per
        // position rather than shared.
        return position;
    }

    /**
     * Profile selected.
     */
    public interface OnProfileSelectedListener {

        void onProfileSelected(DeviceProfile profile);

    }

    /**
     * Profiles view holder.
     */
    public class DashboardProfileViewHolder extends RecyclerView.ViewHolder {

        /**
         * Profile persona view.
         */
        public CircleImageView avatarView;

        /** Profile title view. */
        public TextView nameView;

        /** Profile for which this view-holder is assigned to. */
        private DeviceProfile profile;
        private ImageView shadeView;

        public DashboardProfileViewHolder(final View itemView) {
            super(itemView);
            this.nameView = (TextView) itemView.findViewById(R.id.scale_username);
            this.avatarView = (CircleImageView) itemView.findViewById(R.id.dashBoardUserImage);
            this.shadeView=(ImageView)itemView.findViewById(R.id.ivShade);
        }

        /**
         * An image string in the profile's tag is decoded into a bitmap; otherwise description
         * "parent" picks the parent default, and any other description, null included, picks the
         * baby default.
         */
        public void bind(final DeviceProfile profile) {
            this.profile = profile;
            this.nameView.setText(profile.getTitle());
            // clickListener is already set here because field initializers run during
            // construction, before bind can be called.
            this.avatarView.setOnClickListener(this.clickListener);
            String imageString = this.profile.getTag();
            if (!TextUtils.isEmpty(imageString)) {
                this.avatarView.setImageBitmap(CommonUtils.getInstance().decodeSampledBitmap(imageString));
            } else {
                if (this.profile.getDescription() != null && this.profile.getDescription().equals("parent")) {
                    this.avatarView.setImageResource(R.drawable.parentdefaultimage);

                } else {
                    this.avatarView.setImageResource(R.drawable.babydefaultimage);
                }
            }
        }

        /**
         * Click listener for the avatar view.
         */
        private View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                // A listener must be registered before any avatar is tapped, as it is called
                // without a null check. The old position is refreshed before selectedPosition is
                // overwritten so that row rebinds shaded; for example, with row 0 selected,
                // tapping row 3 rebinds row 0 shaded and row 3 unshaded.
                listener.onProfileSelected(DashboardProfileViewHolder.this.profile);
                //change previous view
                DashboardProfileAdapter.this.notifyItemChanged(selectedPosition);

                //remember current position
                selectedPosition = DashboardProfileViewHolder.this.getAdapterPosition();

                DashboardProfileAdapter.this.notifyItemChanged(selectedPosition);

            }
        };
    }
}
