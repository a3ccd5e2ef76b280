/*
 * Shows an on/off state as a text label plus an icon, along with an optional loading indicator
 * image, all inflated from a layout into this FrameLayout. Every constructor runs init, which
 * loads the loading animation, looks up the three child views and picks the on and off icons from
 * XML attributes or built-in drawables. setState swaps the label and icon together. setAnimated
 * shows or hides the indicator and attaches or detaches the animation.
 */
package com.jalbebex.smartNursery.projector.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.smartNursery.AppStyleables;
import com.jalbebex.smartnursery.R;

public class StateView extends FrameLayout {

    private TextView statusText;
    private ImageView statusIcon;
    private Drawable onDrawable;
    private Drawable offDrawable;
    /**
     * Starts as true to match the on icon that init shows, though the label text is not set until
     * setState is first called.
     */
    private boolean state = true;
    private boolean animated = false;
    private Animation loadingAnimation;
    private ImageView progressView;

    public StateView(Context context) {
        super(context);
        init(null);
    }

    public StateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public StateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(21)
    public StateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    /**
     * The field is written after the views are updated; getState only reports the last value
     * passed here, starting from true.
     */
    public void setState(boolean state) {
        if (state) {
            statusText.setText(R.string.on);
            statusIcon.setImageDrawable(onDrawable);
        } else {
            statusText.setText(R.string.off);
            statusIcon.setImageDrawable(offDrawable);
        }

        this.state = state;
    }

    public boolean getState() {
        return state;
    }

    public void setAnimated(boolean animated) {
        if (animated) {
            progressView.setVisibility(View.VISIBLE);
            // Hiding uses INVISIBLE rather than GONE, so the indicator keeps its space in the
            // layout and the other views do not shift.
            progressView.setAnimation(loadingAnimation);
        } else {
            progressView.setVisibility(View.INVISIBLE);
            progressView.setAnimation(null);
        }

        this.animated = animated;
    }

    private void init(AttributeSet attrs) {

        // Loaded once and reused on every setAnimated(true) call.
        loadingAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading);

        inflate(getContext(), R.layout.view_control_button, this);

        statusText = (TextView) findViewById(R.id.textViewStatus);
        statusIcon = (ImageView) findViewById(R.id.imageViewStatus);
        progressView = (ImageView) findViewById(R.id.imageViewProgress);

        if (attrs != null) {
            // Index 1 of the styleable holds the on drawable and index 0 the off drawable. Either
            // may be absent, which leaves it null for the fallbacks below.
            TypedArray typed = getContext().getTheme().obtainStyledAttributes(attrs, AppStyleables.Attrs.StateView, 0, 0);
            onDrawable = typed.getDrawable(1);
            offDrawable = typed.getDrawable(0);
        }

        // Views created without attributes, or whose attributes omit a drawable, fall back to
        // these built-in resources, so both drawables are non-null afterwards.
        if (onDrawable == null) {
            onDrawable = getContext().getResources().getDrawable(R.drawable.dashboard_light);
        }

        if (offDrawable == null) {
            offDrawable = getContext().getResources().getDrawable(R.drawable.dashboard_light_off);
        }

        statusIcon.setImageDrawable(onDrawable);
    }
}
