/*
 * Abstract RecyclerView adapter that owns a public SparseBooleanArray of selected positions,
 * created empty; subclasses decide how entries get set.
 */
package com.jalbebex.smartNursery.audioMonitoring.soundLog;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

/**
 * Adapter that offers selection of items.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public SparseBooleanArray selectedItems;

    public SelectableAdapter() {
        selectedItems = new SparseBooleanArray();
    }
}
