/*
 * A three-dot page indicator that inflates its own layout and keeps one dot highlighted, in step
 * with a ViewPager in both directions. Page changes from the pager arrive through onPageSelected
 * and are shifted to a one-based selection. A tap on a dot sets the selection and then moves the
 * pager to the matching page. Every highlight change goes through setCurrentSelection, which
 * repaints the old and new dots and records the new index. Taps move pages only after setViewPager
 * has been called.
 */
package com.jalbebex.smartNursery.weightscale;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbebex.smartnursery.R;

public class ScaleFeatureSlider extends FrameLayout implements
        android.support.v4.view.ViewPager.OnPageChangeListener, View.OnClickListener {
    private ImageView[] dots = new ImageView[3];
    private ViewPager viewPager;
    /**
     * One-based index of the highlighted dot, from 1 to 3, which updateDots greys out on the next
     * change.
     */
    private int currentSelection = 1;

    public ScaleFeatureSlider(Context context) {
        super(context);
        initViews();
    }

    public ScaleFeatureSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ScaleFeatureSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScaleFeatureSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    // Pager position is zero based, the dot selection starts at one
    @Override
    public void onPageSelected(int position) {
        setCurrentSelection(position + 1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setCurrentSelection(int index) {
        // For example, index 2 with currentSelection 1 greys dots[0] and colours dots[1].
        // Selecting the dot that is already selected greys it and then colours it again, so it
        // stays blue.
        if (index > 0 && index <= dots.length) {
            updateDots(currentSelection, index);
            currentSelection = index;
        } else {
            // A pager with more than three pages would reach this from onPageSelected, for example
            // position 3 giving index 4.
            throw new RuntimeException("Slider: Current selection out of bound => index " + index);
        }
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_scalefeaturesslider, this);
        dots[0] = (ImageView) findViewById(R.id.dotOne);
        dots[1] = (ImageView) findViewById(R.id.dotTwo);
        dots[2] = (ImageView) findViewById(R.id.dotThree);
        for (int i = 0; i < 3; i++)
            dots[i].setOnClickListener(this);
    }

    private void updateDots(int last, int current) {
        dots[last - 1].setImageResource(R.drawable.gray_dot_small);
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
            case R.id.dotThree:
                setCurrentSelection(3);
                break;
        }
        // This runs after any click, even one that matched no case, and turns the selection back
        // into the zero-based pager item with a smooth scroll.
        if (viewPager != null)
            viewPager.setCurrentItem(currentSelection - 1, true);
    }
}
