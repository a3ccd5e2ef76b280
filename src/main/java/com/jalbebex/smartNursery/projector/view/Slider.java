/*
 * Shows a five-dot page indicator that highlights the dot of the current selection and keeps it in
 * step with an optional ViewPager in both directions. Selections are 1-based (1 to 5) while pager
 * positions are 0-based, so page changes add one and dot clicks subtract one. currentSelection
 * starts at 1, and updateDots grays the previous dot before highlighting the new one. Every
 * constructor calls initViews, because all other members assume the five dots exist.
 */
package com.jalbebex.smartNursery.projector.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbebex.smartnursery.R;

public class Slider extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ImageView[] dots = new ImageView[5];
    private ViewPager pager;
    private int currentSelection = 1;

    public Slider(Context context) {
        super(context);
        initViews();
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public Slider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    
    @TargetApi(21)
    public Slider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Registering as a page change listener makes swipes on the pager move the highlight.
        this.pager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Pager position 0 maps to selection 1.
        setCurrentSelection(position + 1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void setCurrentSelection(int selection) {
        
        // Anything outside 1..5 throws instead of indexing past the dots array. For example, a
        // pager with six pages reaches position 5, which becomes selection 6 and throws.
        if (selection <= 0 || selection > dots.length) {
            throw new RuntimeException("Slider: Current selection out of bound => index " + selection);
        }

        // The old dot is reset first, so passing the current value again grays and then
        // re-highlights the same dot, leaving it highlighted.
        updateDots(currentSelection, selection);
        currentSelection = selection;
    }

    private void initViews() {

        // The layout must contain all five dot ids; the loop below assumes every lookup found a
        // view.
        inflate(getContext(), R.layout.layout_slider, this);

        dots[0] = (ImageView) findViewById(R.id.dotOne);
        dots[1] = (ImageView) findViewById(R.id.dotTwo);
        dots[2] = (ImageView) findViewById(R.id.dotThree);
        dots[3] = (ImageView) findViewById(R.id.dotFour);
        dots[4] = (ImageView) findViewById(R.id.dotFive);

        for (int i = 0; i < 5; i++) {
            dots[i].setOnClickListener(this);
        }
    }

    private void updateDots(int prev, int current) {
        dots[prev - 1].setImageResource(R.drawable.gray_dot_small);
        dots[current - 1].setImageResource(R.drawable.blue_dot_small);
    }

    @Override
    public void onClick(View v) {
        
        // Each dot id maps to its 1-based position. A click from any other view matches no case
        // and leaves the selection as it is.
        switch (v.getId()) {
        case R.id.dotFive:
            setCurrentSelection(5);
            break;

        case R.id.dotFour:
            setCurrentSelection(4);
            break;

        case R.id.dotOne:
            setCurrentSelection(1);
            break;

        case R.id.dotThree:
            setCurrentSelection(3);
            break;

        case R.id.dotTwo:
            setCurrentSelection(2);
            break;
        }

        if (pager != null) {
            // The pager index is the selection minus one. This may call onPageSelected back, which
            // sets the same selection again and changes nothing.
            pager.setCurrentItem(currentSelection - 1, true);
        }
    }
}
