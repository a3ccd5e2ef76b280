/*
 * Shows seven hint pages in a swipeable pager with a dot indicator. All pages are inflated once,
 * up front, into an array that the inner adapter serves by position. The adapter's page count is
 * the array length. The button on the last page writes a preference and closes the screen, and
 * back presses do nothing.
 */
package com.jalbebex.smartNursery.humidifier;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.view.CirclePageIndicator;
import com.jalbebex.smartnursery.R;

public class HintScreenActivity extends AppCompatActivity
{
   
    /**
     * The array size fixes the page count, and inflateHintViews must fill every slot before the
     * pager asks for a page.
     */
    private View[] hintViews = new View[7];
    private Button gotItButton;
    SharedPreferenceManager preferences = SharedPreferenceManager.getInstance();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("HintScreenActivity", "onCreate");
        setContentView(R.layout.activity_hint_screen);
        // Must run before setAdapter, since instantiateItem reads views straight from the array.
        inflateHintViews();
        ViewPager viewPager = (ViewPager) findViewById(R.id.hint_view_pager);
        HintPagerAdapter pagerAdapter = new HintPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.hint_page_indicator);
        indicator.setViewPager(viewPager);
        // ARGB values: opaque white fill and stroke over black page dots.
        indicator.setFillColor(0xFFFFFFFF);
        indicator.setPageColor(0xFF000000);
        indicator.setStrokeColor(0xFFFFFFFF);

    }
    
    private void inflateHintViews() {
        // Each page is inflated with a null parent, so the pager supplies its layout params when
        // the page is added.
        LayoutInflater inflater = LayoutInflater.from(this.getApplicationContext().getApplicationContext());

        // Load view for hints
        hintViews[0] = inflater.inflate(R.layout.hum_2_hint_1, null);
        hintViews[1] = inflater.inflate(R.layout.hum_2_hint_2, null);
        hintViews[2] = inflater.inflate(R.layout.hum_2_hint_3, null);
        hintViews[3] = inflater.inflate(R.layout.hum_2_hint_4, null);
        hintViews[4] = inflater.inflate(R.layout.hum_2_hint_5, null);
        hintViews[5] = inflater.inflate(R.layout.hum_2_hint_6, null);
        hintViews[6] = inflater.inflate(R.layout.hum_2_hint_7, null);

        // Find got it button
        gotItButton= (Button) hintViews[6].findViewById(R.id.btnGotIt);
        // If the last layout has no btnGotIt, no listener is attached.
        if (gotItButton != null) {
            gotItButton.setOnClickListener(view -> {
                // Stores false under the key "070013" before closing the screen.
                preferences.setHintShown("070013", false);
                finish();
            });
        }
    }

    private class HintPagerAdapter extends PagerAdapter {
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, so object identity is the match test.
            return view == object;
        }

        @Override
        public int getCount() {
            return hintViews.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view has to leave the container here, because it is cached and re-added by
            // instantiateItem, and a view cannot be added while it still has a parent.
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = hintViews[position];
            container.addView(view);
            return view;
        }
    }

    /**
     * Left empty, so the system back press neither finishes nor navigates.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("HintScreenActivity", "onDestroy");
        super.onDestroy();
    }
}
