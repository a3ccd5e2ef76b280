/*
 * Feeds a RecyclerView with round profile tiles, using one layout for every row. When
 * showAddButton is false, an extra add tile is counted after the profiles and drawn in the add
 * color with a plus icon; when it is true, only profiles are shown. Profile tiles load their
 * picture path through SmartNurseryApplication.loadImage or fall back to the default baby image. A
 * tap on any tile, profile or add, calls onAddClick.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.jalbebex.framework.service.cloud.profile.model.response.ProfileData;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

public class CircleAdapter extends RecyclerView.Adapter {

    /**
     * Null until the first addItem call, which creates the list even when the profile passed in is
     * null.
     */
    private List<ProfileData> items;
    private LayoutInflater inflater;
    private OnAddClickListener listener;
    private boolean showAddButton;

    public CircleAdapter(Context context){
        showAddButton = false;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateCircleViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((CircleViewHolder) holder, position);
    }

    public CircleViewHolder onCreateCircleViewHolder(ViewGroup parent,  int viewType){
        return new CircleViewHolder(inflater.inflate(R.layout.item_circle_add, parent, false));
    }

    public void bindViewHolder(CircleViewHolder holder, int position){

        holder.bind(position);
    }


    public ProfileData getItem(int position) {
        return items != null ? items.get(position) : null;
    }

    public void addItem(ProfileData profileData) {

        if (items == null) {
            items = new ArrayList<>();
        }

        if (profileData != null) {

            int count = getItemCount();
            this.items.add(profileData);
            // The count is taken before the add. With two profiles and the add tile, count is 3
            // and the new profile is announced at 2, just ahead of the add tile; with
            // showAddButton true, count is 2 and it goes at the end.
            notifyItemRangeInserted(showAddButton ? count : count - 1, 1);

        }

    }

    @Override
    public int getItemCount() {
        // Example: three profiles give 4 when showAddButton is false and 3 when it is true. With
        // no list the result is 1 when showAddButton is false and 0 when it is true.
        return items == null ? (showAddButton ? 0 : 1) : (showAddButton? items.size(): items.size() + 1);
    }

    /**
     * Only stores the flag; nothing is notified, so rows already on screen change only when the
     * RecyclerView next queries the count and rebinds.
     */
    public void setShowAddButton(boolean show){
        showAddButton = show;
    }

    class CircleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView plusIcon;
        private ImageView avatarView;

        public CircleViewHolder(View itemView) {
            super(itemView);

            plusIcon = (ImageView) itemView.findViewById(R.id.imv_plus);
            avatarView = (ImageView) itemView.findViewById(R.id.imv_avatar);
        }

        public void bind(int position){

            // A recycled holder may have shown either tile type before, so both branches set the
            // plus icon's visibility.
            if (position == getItemCount() - 1 && !showAddButton) {
                avatarView.setImageResource(R.color.add_button_color);
                plusIcon.setVisibility(View.VISIBLE);

            } else {
                plusIcon.setVisibility(View.GONE);
                ProfileData profile = CircleAdapter.this.getItem(position);
                if (!TextUtils.isEmpty(profile.getPicturePath())) {

                    SmartNurseryApplication.loadImage(profile.getPicturePath(), avatarView, R.drawable.babydefaultimage);
                } else {
                    avatarView.setImageResource(R.drawable.babydefaultimage);
                }

            }

            // The listener is set again on every bind, and onClick does not look at the position.
            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(View view) {
            if (listener != null){
                listener.onAddClick();
            }
        }
    }

    public interface OnAddClickListener {
        void onAddClick();
    }
}
