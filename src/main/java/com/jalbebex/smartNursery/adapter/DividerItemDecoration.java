/*
 * Paints a drawable strip under each row of a RecyclerView, spanning the list's width between its
 * left and right padding.
 */
package com.jalbebex.smartNursery.adapter;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jalbebex.smartnursery.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable dividerDrawable;

    public DividerItemDecoration(Resources resources) {
         // The drawable is loaded once here and reused for every row, and its intrinsic height
         // sets how thick the strip is.
         dividerDrawable = resources.getDrawable(R.drawable.recycler_view_divider);
    }

    // Draws the divider below every visible child
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
       int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // The strip starts just past the child's bottom margin: a child ending at 300 px with
            // an 8 px margin and a 2 px drawable gets a strip from 308 to 310.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + dividerDrawable.getIntrinsicHeight();

            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(c);
        }
    }
}
