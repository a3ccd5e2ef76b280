/*
 * Binds a caller-supplied list of device profiles into GraphViewHolder rows, passing each holder
 * its profile, its position and this adapter as a listener. The list comes in through the
 * constructor or setProfiles, and setProfiles also redraws every row.
 */
package com.jalbebex.smartNursery.weightscale.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbebex.framework.service.model.DeviceProfile;
import com.jalbebex.smartNursery.weightscale.GraphViewHolder;
import com.jalbebex.smartnursery.R;

import java.util.List;

/**
 * Profile layout adapter.
 */
public class ProfileLayoutAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<DeviceProfile> profiles;
    private LayoutInflater inflater;
    /**
     * container activity.
     */
    private Context context;

    /**
     * profiles must be non-null, because getItemCount reads its size without a check.
     */
    public ProfileLayoutAdapter(final Context context, final List<DeviceProfile> profiles) {
        this.inflater = LayoutInflater.from(context);
        this.profiles = profiles;
        this.context = context;
    }


    public void setProfiles(final List<DeviceProfile> profiles) {
        this.profiles = profiles;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = this.inflater.inflate(R.layout.row_profilelayout, parent, false);
        // The context must be an Activity, or this cast throws.
        return new GraphViewHolder(view, (Activity) this.context);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        GraphViewHolder profileViewHolder = (GraphViewHolder) holder;
        profileViewHolder.bind(this.profiles.get(position), position);
        // The listener is attached after bind on every bind, so a holder gets it even when it is
        // rebound.
        profileViewHolder.setListener(this);
    }

    @Override
    public int getItemCount() {
        return this.profiles.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // Returning the position gives each row its own view type, so holders are pooled per
        // position.
        return position;
    }
}
