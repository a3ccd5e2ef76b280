/*
 * A three-dot page indicator that inflates its dots, colours the selected dot blue and the
 * previous one gray, and stays in step with a ViewPager both ways. Page changes in the pager set
 * the selection, and dot taps set the selection and then move the pager. The selection is 1-based
 * while pager positions are 0-based, so each direction converts by one.
 */
package com.jalbebex.smartNursery.humidifier;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbebex.smartnursery.R;

public class HumidifierFeatureSlider extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener{

    private ViewPager viewPager;
    private ImageView[] dots = new ImageView[3];
    /**
     * Starts at 1, but initDots sets no images, so the dots look as the layout defines them until
     * the first change.
     */
    private int currentSelection = 1;

    public HumidifierFeatureSlider(Context context) {
        super(context);
        initDots();
    }

    public HumidifierFeatureSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDots();
    }

    public HumidifierFeatureSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDots();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HumidifierFeatureSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDots();
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // Adds a listener rather than replacing one, so calling this twice makes each page change
        // arrive twice.
        this.viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // position starts at 0, the selection index at 1,
        // so add 1 here.
        setCurrentSelection(position + 1);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // Public functions
    public void setCurrentSelection(int index) {
        // Valid range is 1 to 3. A pager with a fourth page would send index 4 and hit the
        // exception.
        if(index > 0 && index <= dots.length) {
            // Update the images...
            updateDotImages(currentSelection, index);

            currentSelection = index;

        } else {
            throw new RuntimeException("Slider: Current selection out of bound => index " + index);
        }
    }

    // Private function
    private void initDots() {
        inflate(getContext(), R.layout.layout_scalefeaturesslider, this);
        dots[0] = (ImageView) findViewById(R.id.dotOne);
        dots[1] = (ImageView) findViewById(R.id.dotTwo);
        dots[2] = (ImageView) findViewById(R.id.dotThree);

        for(int i = 0;i < dots.length; i++) {
            dots[i].setOnClickListener(this);
        }
    }

    private void updateDotImages(int oldSelection, int newSelection) {

        // Converts 1-based selections to array indexes. When old equals new, the blue call runs
        // last, so the dot stays blue.
        dots[oldSelection - 1].setImageResource(R.drawable.gray_dot_small);
        dots[newSelection - 1].setImageResource(R.drawable.blue_dot_small);

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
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
                // Do nothing.
                break;
        }
        // Before setViewPager runs, a tap only changes the dots. For example, tapping dotThree
        // sets selection 3 and moves the pager to item 2. The resulting onPageSelected(2) maps
        // back to 3, which matches the current selection, so the dot stays blue.
        if(viewPager != null) {
            viewPager.setCurrentItem(currentSelection - 1, true);
        }
    }
}
