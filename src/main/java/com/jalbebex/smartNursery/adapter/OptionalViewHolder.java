package com.jalbebex.smartNursery.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder whose row can be hidden and removed from the layout.
 */
public class OptionalViewHolder extends RecyclerView.ViewHolder {
    public OptionalViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden row takes up no space.
     */
    public void setVisible(boolean visible) {
        itemView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
