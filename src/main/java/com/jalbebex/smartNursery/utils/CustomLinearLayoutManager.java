package com.jalbebex.smartNursery.utils;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.jalbebex.framework.logging.AppLog;

/**
 * Vertical LinearLayoutManager for lists whose items change outside the adapter (the device list
 * is updated in place by broadcasts and events): predictive animations are off, and a layout pass
 * over an inconsistent item count is logged instead of crashing.
 */
public class CustomLinearLayoutManager extends LinearLayoutManager {

    public CustomLinearLayoutManager(Context context) {
        super(context);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            AppLog.error("CustomLinearLayoutManager", "layout skipped: " + e.getMessage());
        }
    }
}
