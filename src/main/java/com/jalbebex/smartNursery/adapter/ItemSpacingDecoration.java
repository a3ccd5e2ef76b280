package com.jalbebex.smartNursery.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A decorator that adds bottom spacing below the last item of a recyclerview
 */

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing; // bottom spacing below the last row

    public ItemSpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The count comes from the current layout pass, so the spacing moves to the new last row
        // when items change.
        int dataSize = state.getItemCount();
        int position = parent.getChildAdapterPosition(view);
        // With an empty list no row matches, so every row gets zero offsets.
        if (dataSize > 0 && position == dataSize - 1) {  // last row
            // Only the bottom edge gets space. Left, top and right stay 0.
            outRect.set(0, 0, 0, spacing);
        } else {
            // other rows
            outRect.set(0, 0, 0, 0);
        }
    }
}
