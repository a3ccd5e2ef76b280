/*
 * Shows a four-page swipeable tour with an image and a caption on each page, and a circle
 * indicator is tied to the pager. One header link opens DashBoardActivity and another opens
 * ScaleDualModeFeatures, which links back here. Both links finish this activity after starting the
 * next screen. The adapter is created in onCreate once the layout exists, and its captions are
 * read from resources when it is constructed.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import me.relex.circleindicator.CircleIndicator;
import com.jalbebex.smartnursery.R;

public class ScaleOnboardingFeatures extends AppCompatActivity {

    private TextView scaleModeView;
    private TextView skipTourView;
    private TextView modeTypeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ScaleOnboardingFeatures", "onCreate");
        setContentView(R.layout.layout_scaleonboarding);

        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);

        scaleModeView = (TextView) findViewById(R.id.scalemode);
        // A click on this link's label opens ScaleDualModeFeatures and closes this tour.
        scaleModeView.setText(R.string.how_to_use_baby_and_mother_mode);

        skipTourView = (TextView) findViewById(R.id.skipTour);
        modeTypeView = (TextView) findViewById(R.id.modetype);
        modeTypeView.setText(R.string.mode_normal);

        // Goes to the dashboard and finishes this activity so that Back skips the tour.
        skipTourView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(ScaleOnboardingFeatures.this, DashBoardActivity.class);
                ScaleOnboardingFeatures.this.startActivity(mainIntent);
                ScaleOnboardingFeatures.this.finish();
            }
        });

        scaleModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent SdualIntent = new Intent(ScaleOnboardingFeatures.this, ScaleDualModeFeatures.class);
                ScaleOnboardingFeatures.this.startActivity(SdualIntent);
                ScaleOnboardingFeatures.this.finish();
            }
        });

        // The adapter's caption array is filled here, from this activity's resources.
        pager.setAdapter(new OnboardingPagerAdapter());
        CircleIndicator titleIndicator = (CircleIndicator) findViewById(R.id.indicator);
        // The adapter is already set, so the indicator shows four dots, one for each slide image.
        titleIndicator.setViewPager(pager);

        titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("ScaleOnboardingFeatures", "onDestroy");
        super.onDestroy();
    }

    /**
     * Pager adapter
     */
    private class OnboardingPagerAdapter extends PagerAdapter {

        /**
         * The page count comes from this array's length, so positions run from 0 to 3.
         */
        private int[] slideImages = {R.drawable.openbattery, R.drawable.steponscale, R.drawable.lcd, R.drawable.scaledashboard};

        /**
         * Entries 0 to 3 caption the pages by position. Entry 4 is a note shown only on the last
         * page.
         */
        private String[] slideTexts = {getResources().getString(R.string.scale_onboard_features_one),
                getResources().getString(R.string.scale_onboard_features_two),
                getResources().getString(R.string.scale_onboard_features_three),
                getResources().getString(R.string.scale_onboard_features_four),
                getResources().getString(R.string.scale_onboard_features_five)};


        @Override
        public int getCount() {
            return slideImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by their own view, which instantiateItem returns.
            return view == object;

        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // A new view is inflated for every page without a parent and is then added to the
            // container.
            View view = LayoutInflater.from(ScaleOnboardingFeatures.this).inflate(R.layout.layout_scaleonboardfeatures, null);

            ImageView imgView = (ImageView) view.findViewById(R.id.start_slide_image);
            imgView.setImageResource(slideImages[position]);
            container.addView(view);
            final TextView startSlideText = (TextView) view.findViewById(R.id.start_slide_text);
            TextView noteView = (TextView) view.findViewById(R.id.text_note);

            // On position 3 the page shows the scaledashboard image, caption entry 3 and the note
            // from entry 4. Earlier pages keep the note as inflated.
            if (position == 3) {
                noteView.setVisibility(View.VISIBLE);
                noteView.setText(slideTexts[4]);
            }

            startSlideText.setText(slideTexts[position]);


            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view that instantiateItem added and returned as this page's key.
            container.removeView((View) object);
        }
    }

}
