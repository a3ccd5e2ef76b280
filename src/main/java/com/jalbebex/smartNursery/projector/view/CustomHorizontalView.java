/*
 * A HorizontalScrollView that reports every scroll change to an optional RegionListener, passing
 * the new and previous offsets.
 */
package com.jalbebex.smartNursery.projector.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.jalbebex.smartNursery.callbacks.RegionListener;

public class CustomHorizontalView extends HorizontalScrollView {

    private RegionListener listener;

    public CustomHorizontalView(Context context) {
        super(context);
    }

    public CustomHorizontalView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
    }

    public CustomHorizontalView(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public void setListener(RegionListener listener){
        this.listener = listener;
    }

    /**
     * The base handling runs first; with no listener set the change is not reported, and setBounds
     * receives the offsets in the order new left, new top, old left, old top.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if(listener != null){
            listener.setBounds(l, t, oldl, oldt);
        }
    }
}
