/*
 * An ExpandableListView that accepts only adapters of its nested AnimatedExpandableListAdapter
 * type and links each such adapter back to the list. Touch handling logs each stage, and
 * interception is turned off so the list never takes a gesture away from its children.
 */
package com.jalbebex.smartNursery.projector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

public class AnimatedExpandableListView extends ExpandableListView {

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }


    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    private AnimatedExpandableListAdapter adapter;

    /**
     * super.setAdapter runs before the type check, so a non-matching adapter is already set when
     * the ClassCastException is thrown; a null adapter fails instanceof, and the toString call
     * then throws NullPointerException instead.
     */
    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof AnimatedExpandableListAdapter) {
            this.adapter = (AnimatedExpandableListAdapter) adapter;
            this.adapter.attachListView(this);
        } else {
            throw new ClassCastException(adapter.toString() + " must implement AnimatedExpandableListAdapter");
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.i("ExpandableListAdapter", "on dispatchTouchEvent");
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Always returning false means the list never intercepts, so events go on to child views,
     * while onTouchEvent still gets the events they do not consume.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.i("ExpandableListAdapter", "on onInterceptTouchEvent");
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Log.i("ExpandableListAdapter", "on onTouchEvent");
        return super.onTouchEvent(ev);
    }


    private int getAnimationDuration() {
        return 300;
    }

    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        private SparseArray<Object> expandStates;
        private AnimatedExpandableListView listView;

        public AnimatedExpandableListAdapter() {
            this.expandStates = new SparseArray<>();
        }

        /**
         * Private, yet callable from setAdapter because a nested class shares private access with
         * its enclosing class.
         */
        private void attachListView(AnimatedExpandableListView listView) {
            this.listView = listView;
        }
    }

}
