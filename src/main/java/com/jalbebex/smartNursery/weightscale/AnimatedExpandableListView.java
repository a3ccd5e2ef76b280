/*
 * An ExpandableListView subclass that accepts only its nested AnimatedExpandableListAdapter type
 * as an adapter. When setAdapter gets one, the view keeps it in a typed field and gives the
 * adapter a reference back to the view, so the two are linked both ways only after that call
 * succeeds.
 */
package com.jalbebex.smartNursery.weightscale;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Expandable list view that only accepts an AnimatedExpandableListAdapter.
 * 
 */
public class AnimatedExpandableListView extends ExpandableListView
{
    private static final String TAG = AnimatedExpandableListAdapter.class.getSimpleName();
    private AnimatedExpandableListAdapter adapter;

    public AnimatedExpandableListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * When set this has to be of type AnimatedExpandableListAdapter.
     */
    @Override
    public void setAdapter(ExpandableListAdapter adapter)
    {
        // The superclass takes the adapter before the type check, so a rejected adapter has
        // already been passed to ExpandableListView when the ClassCastException is thrown.
        super.setAdapter(adapter);
        if (adapter instanceof AnimatedExpandableListAdapter)
        {
            this.adapter = (AnimatedExpandableListAdapter)adapter;
            // setListView is private to the nested class but can be called here because the
            // enclosing class can see its nested class's private members.
            this.adapter.setListView(this);
        }
        else
        {
            throw new ClassCastException(adapter.toString() + " must implement AnimatedExpandableListAdapter");
        }
    }

    private int getAnimationDuration()
    {
        return 500;
    }

    /**
     * Subclasses supply the usual BaseExpandableListAdapter data methods, and this base adds only
     * the link to the owning list view.
     */
    public abstract static class AnimatedExpandableListAdapter extends BaseExpandableListAdapter
    {
        private AnimatedExpandableListView listView;
        private SparseArray<Object> itemStates = new SparseArray<Object>();

        private void setListView(AnimatedExpandableListView listView)
        {
            this.listView = listView;
        }

    }
}
