/*
 * Draws the two-dot page indicator for the instruction pager and keeps it in step both ways: page
 * changes reported by the ViewPager move the blue dot, and tapping a dot selects it and scrolls
 * the pager. Selection indexes are 1-based while pager positions are 0-based, hence the +1 and -1
 * conversions. It also drives the activity's static start-pairing button, which is hidden when the
 * first page is selected before the second has been seen, and shown otherwise.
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

public class ScaleSlider extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Two dots, matching the pager's two pages.
     */
    private ImageView[] dots = new ImageView[2];
    /**
     * 1-based index of the blue dot, which starts on the first dot.
     */
    private int currentSelection = 1;
    /**
     * Becomes 1 once page two has been selected and is never reset.
     */
    private int firstPageSeen = 0;

    private ViewPager viewPager;

    public ScaleSlider(Context context) {
        super(context);
        initDots();
    }

    public ScaleSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDots();
    }

    public ScaleSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDots();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScaleSlider(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initDots();
    }

    /**
     * Must be called before dots follow the pager; without it a dot tap only recolours the dots.
     */
    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        this.viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Converts the 0-based pager position to the 1-based dot index; for example, position 1
        // selects dot 2.
        setCurrentSelection(position+1);
        if(position == 1){

            // Seeing the second page reveals the button and remembers it, so going back to page
            // one keeps it visible.
            ScaleInstructionsActivity.startPairingButton.setVisibility(View.VISIBLE);
            firstPageSeen =1;

        }else if(position == 0 && firstPageSeen ==0){

            ScaleInstructionsActivity.startPairingButton.setVisibility(View.INVISIBLE);

        }else{
            ScaleInstructionsActivity.startPairingButton.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    public void setCurrentSelection(int index) {

        // Valid indexes are 1 to dots.length; for example, 0 or 3 throws.
        if (index <= 0 || index > dots.length) {
            throw new RuntimeException("Slider: Current selection out of bound => index " + index);
        }

        // Greys the old dot before marking the new one, so the same index on both sides ends up
        // blue.
        updateDotImages(currentSelection, index);
        currentSelection = index;

    }

    private void initDots() {
        // Inflates the dot layout into this frame, so dotOne and dotTwo must exist in it for the
        // lookups below.
        inflate(getContext(), R.layout.layout_scaleinstructionslider, this);

        dots[0] = (ImageView) findViewById(R.id.dotOne);
        dots[1] = (ImageView) findViewById(R.id.dotTwo);
          for (int i = 0; i < 2; ++i) {
            dots[i].setOnClickListener(this);
        }
    }

    private void updateDotImages(int currentIndex, int newIndex) {
        // Converts the 1-based indexes to array positions.
        dots[currentIndex - 1].setImageResource(R.drawable.gray_dot_small);
        dots[newIndex - 1].setImageResource(R.drawable.blue_dot_small);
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

        }

        // The smooth scroll makes the pager report the change through onPageSelected, which sets
        // the same selection again and updates the button.
        if (viewPager != null) {
            viewPager.setCurrentItem(currentSelection - 1, true);
        }
    }
}
