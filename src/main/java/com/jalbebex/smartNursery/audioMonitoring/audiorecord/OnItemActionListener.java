/*
 * Callbacks for an item view clicked or long-clicked at a position, and for an item dragged
 * between positions.
 */
package com.jalbebex.smartNursery.audioMonitoring.audiorecord;

import android.view.View;

public interface OnItemActionListener {
    public abstract void onItemClick(View view, int position);

    public abstract void onItemLongClick(View view, int position);

    public abstract void onPositionChanged(int dragFrom, int dragTo);
}
