/*
 * Feeds a RecyclerView with the signed-in user's device profiles, each shown through a
 * ProfileViewHolder tied to the hosting ProfileManagerActivity. loadProfiles fetches the list from
 * the profile database using the stored login email and a filter, and bind later receives that
 * same filter. setSelectedKey supplies the origin that every holder gets just before it binds.
 */
package com.jalbebex.smartNursery.weightscale.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbebex.framework.service.model.DeviceProfile;
import com.jalbebex.smartNursery.songs.ScaleProfileDatabase;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.weightscale.ProfileManagerActivity;
import com.jalbebex.smartNursery.weightscale.ProfileViewHolder;
import com.jalbebex.smartnursery.R;

import java.util.List;

public class AddProfileAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<DeviceProfile> profiles;
    private LayoutInflater inflater;
    /**
     * container activity.
     */
    private Context context;
    private ScaleProfileDatabase repository;
    private String filter = null;
    private String selectedKey;


    public AddProfileAdapter2(final Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.repository = ScaleProfileDatabase.getInstance();
    }

    /**
     * Replaces the list without notifying the RecyclerView, so rows redraw only after the caller
     * requests a refresh; if no login email is stored, null is passed on as the owner.
     */
    public void loadProfiles(final String filter) {
        this.profiles = this.repository.getAllProfiles(SharedPreferenceManager.getInstance().getString(
                "login_email", null), filter);
        this.filter = filter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = this.inflater.inflate(R.layout.item_addprofilelist, parent, false);
        // The context given to the constructor must be a ProfileManagerActivity, or this cast
        // throws when the first row is created.
        return new ProfileViewHolder(view, (ProfileManagerActivity) this.context);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ProfileViewHolder profileViewHolder = (ProfileViewHolder) holder;
        // The origin is set before bind so the holder already knows the selected key while it
        // fills in the row.
        profileViewHolder.setOrigin(this.selectedKey);
        profileViewHolder.bind(this.profiles.get(position), this.filter);
    }

    public void setSelectedKey(final String key) {
        this.selectedKey = key;
    }

    @Override
    public int getItemCount() {
        // Before loadProfiles runs, the list is null and the RecyclerView shows no rows.
        return this.profiles == null ? 0 : this.profiles.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // Returning the position makes every row its own view type, so a holder is only reused for
        // the same position.
        return position;
    }
}
