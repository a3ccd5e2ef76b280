/*
 * A compound on/off control. It inflates view_audio_control_button and swaps a status image
 * between an on and an off drawable. A separate progress image carries the loading animation while
 * the view is animated. The two drawables come from the StateView styleable attributes when set in
 * XML, and built-in icons are used otherwise. The view starts showing the off drawable. setState
 * and setAnimated update the images, and isOn reports the last value passed to setState.
 */
package com.jalbebex.smartNursery.audioMonitoring.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbebex.smartNursery.AppStyleables;
import com.jalbebex.smartnursery.R;

public class AudioStateView extends FrameLayout {

    private ImageView statusImage;

    private ImageView progressImage;

    /**
     * Starts false to match the off drawable that init shows.
     */
    private boolean on = false;

    private boolean animated = false;

    private Drawable onDrawable;

    private Drawable offDrawable;

    private Animation progressAnimation;

    public AudioStateView(Context context) {
        super(context);
        init(null);
    }

    public AudioStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public AudioStateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AudioStateView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    public void setState(boolean state){
        if(state){
            // The image is swapped before the flag is stored, so isOn returns the state that is
            // currently shown.
            statusImage.setImageDrawable(onDrawable);
        }else{
            statusImage.setImageDrawable(offDrawable);
        }
        on = state;
    }

    public void setAnimated(boolean animated){
        // The progress image is visible only while the loading animation is attached. INVISIBLE
        // keeps its space in the layout.
        if(animated){
            progressImage.setVisibility(VISIBLE);
            progressImage.setAnimation(progressAnimation);
        }else{
            progressImage.setVisibility(INVISIBLE);
            progressImage.setAnimation(null);
        }

        this.animated = animated;
    }

    private void init(AttributeSet attrs){
        progressAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.loading);
        inflate(getContext(), R.layout.view_audio_control_button, this);
        statusImage = (ImageView) findViewById(R.id.imageViewStatus);
        progressImage = (ImageView) findViewById(R.id.imageViewProgress);

        if(attrs != null){
            // Read only when the view is inflated from XML with attributes. The code-only
            // constructor goes straight to the fallbacks.
            TypedArray typedArray = getContext().getTheme().obtainStyledAttributes(
                    attrs,
                    AppStyleables.Attrs.StateView,
                    0, 0);

            // Index 1 supplies the on drawable and index 0 the off drawable. An attribute that is
            // not set yields null and is filled in below.
            onDrawable = typedArray.getDrawable(1);
            offDrawable = typedArray.getDrawable(0);
        }

        if(onDrawable == null){
            // Fallback used when no attribute set, or an empty one, supplied the on drawable.
            onDrawable = getContext().getResources().getDrawable(R.drawable.btn_stop_audio);
        }

        if(offDrawable == null){
            offDrawable = getContext().getResources().getDrawable(R.drawable.lullaby_play_icon);
        }

        // Shows the off state at start, consistent with on being false.
        statusImage.setImageDrawable(offDrawable);

    }

    public boolean isOn() {
        return on;
    }
}
