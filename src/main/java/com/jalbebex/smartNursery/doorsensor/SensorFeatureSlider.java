/*
 * Draws a two-dot page indicator that both follows and drives a ViewPager. The selection is kept
 * 1-based in currentSelection while the pager uses 0-based pages, so each crossing adds or
 * subtracts one. setViewPager must be called to receive page changes. Dot taps update the dots
 * first and then scroll the pager, whose page callback sets the same selection again.
 */
package com.jalbebex.smartNursery.doorsensor;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbebex.smartnursery.R;

/**
 * Dot indicator for the pages of the sensor features view pager
 */

public class SensorFeatureSlider extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ViewPager viewPager;
    /**
     * Holds dotOne and dotTwo in that order, and its length bounds valid selections.
     */
    private ImageView[] dots = new ImageView[2];
    /**
     * This is 1-based and starts on the first dot, while the dot images start as the layout
     * defines them.
     */
    private int currentSelection = 1;

    public SensorFeatureSlider(Context context) {
        super(context);
        // Initialize your view here
        initViews();
    }

    public SensorFeatureSlider(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Initialize your view here
        initViews();
    }

    public SensorFeatureSlider(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Initialize your view here
        initViews();
    }

    /**
     * This constructor form needs API level 21.
     */
    @TargetApi(21)
    public SensorFeatureSlider(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        // Initialize your view here
        initViews();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        //nothing to handle here
    }

    @Override
    public void onPageSelected(int position) {
        // Pager position 0 maps to dot 1 and position 1 to dot 2.
        setCurrentSelection(position + 1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        //nothing to handle here
    }

    public void setCurrentSelection(int currentSelection) {
        // Accepts only 1 to dots.length, which is 1 or 2, and anything else throws.
        if (currentSelection <= 0 || currentSelection > dots.length) {
            throw new RuntimeException("Slider: Current selection out of bound => index " + currentSelection);
        }
        updateDots(this.currentSelection, currentSelection);
        this.currentSelection = currentSelection;
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_sensor_features_slider, this);
        dots[0] = (ImageView) findViewById(R.id.dotOne);
        dots[1] = (ImageView) findViewById(R.id.dotTwo);

        for (int i = 0; i < 2; i++) {
            dots[i].setOnClickListener(this);
        }
    }

    private void updateDots(int previous, int current) {
        // Gray is set before blue, so when previous and current are equal the dot ends up blue.
        dots[previous - 1].setImageResource(R.drawable.gray_dot_small);
        dots[current - 1].setImageResource(R.drawable.blue_dot_small);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dotOne:
                setCurrentSelection(1);
                break;
            case R.id.dotTwo:
                setCurrentSelection(2);
                break;
            default:
                break;
        }
        // Without a bound pager a tap only changes the dots.
        if (viewPager != null) {
            viewPager.setCurrentItem(currentSelection - 1, true);
        }
    }

}
