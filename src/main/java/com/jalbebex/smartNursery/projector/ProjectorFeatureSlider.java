/*
 * A three-dot page indicator kept in step with a ViewPager in both directions: a page change
 * lights the matching dot, and tapping a dot lights it and scrolls the pager to that page. Dots
 * are numbered 1 to 3 while pager pages start at 0, hence the +1 in onPageSelected and the -1 in
 * onClick. Every constructor inflates the layout through initViews. setViewPager must be called
 * before dot taps can move any page.
 */
package com.jalbebex.smartNursery.projector;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbebex.smartnursery.R;

public class ProjectorFeatureSlider extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ImageView[] dots = new ImageView[3];
    /**
     * 1-based, and starts at 1, so the first updateDots call greys dot 1 before lighting the newly
     * chosen dot.
     */
    private int currentSelection = 1;
    private ViewPager pager;

    public ProjectorFeatureSlider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public ProjectorFeatureSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public ProjectorFeatureSlider(Context context) {
        super(context);
        initViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProjectorFeatureSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        this.pager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        // A pager with more than three pages makes this throw: page index 3 becomes selection 4,
        // which is outside 1 to 3.
        setCurrentSelection(arg0 + 1);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    public void setCurrentSelection(int position) {
        if (position <= 0 || position > dots.length) {
            throw new RuntimeException("Slider: Current selection out of bound => index " + position);
        }
        // Runs before the field update so that the old dot is greyed using the previous selection.
        updateDots(currentSelection, position);
        currentSelection = position;
    }

    private void initViews() {
        inflate(getContext(), R.layout.layout_scalefeaturesslider, this);
        dots[0] = (ImageView) findViewById(R.id.dotOne);
        dots[1] = (ImageView) findViewById(R.id.dotTwo);
        dots[2] = (ImageView) findViewById(R.id.dotThree);
        for (int dotNumber = 0; dotNumber < dots.length; dotNumber++) {
            dots[dotNumber].setOnClickListener(this);
        }
    }

    private void updateDots(int prevDotNumber, int currentDotNumber) {
        dots[prevDotNumber - 1].setImageResource(R.drawable.gray_dot_small);
        dots[currentDotNumber - 1].setImageResource(R.drawable.blue_dot_small);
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
            default:
                break;
        }
        if (pager != null) {
            // Uses the already updated selection, so a tap on an id outside the three dots just
            // re-sends the current page. When the page does change, the pager's callback reaches
            // onPageSelected and sets the same dot again.
            pager.setCurrentItem(currentSelection - 1, true);
        }
    }
}
