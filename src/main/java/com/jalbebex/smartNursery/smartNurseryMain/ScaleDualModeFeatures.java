/*
 * Shows a five-page swipeable tour in which each page pairs an image with a caption, and a circle
 * indicator is bound to the same pager. Two header links leave the tour. One opens
 * DashBoardActivity and the other opens ScaleOnboardingFeatures, which links back here, so the two
 * tours swap places. Each link finishes this activity after starting the next one, so Back does
 * not return to it. The adapter is built in onCreate after the layout is set, and it reads its
 * captions from the activity's resources at that moment.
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

public class ScaleDualModeFeatures extends AppCompatActivity {

    private TextView scaleModeView;
    private TextView skipTourView;
    private TextView modeTypeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ScaleDualModeFeatures", "onCreate");
        setContentView(R.layout.layout_scaleonboarding);

        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);

        scaleModeView = (TextView) findViewById(R.id.scalemode);
        // This link's label comes from a string resource, and a click on it opens
        // ScaleOnboardingFeatures.
        scaleModeView.setText(R.string.how_to_use_normalmode);

        skipTourView = (TextView) findViewById(R.id.skipTour);
        modeTypeView = (TextView) findViewById(R.id.modetype);
        modeTypeView.setText(R.string.mode_baby_mother);

        // Leaves the tour for the dashboard and finishes this activity, so it is dropped from the
        // back stack.
        skipTourView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mainIntent = new Intent(ScaleDualModeFeatures.this, DashBoardActivity.class);
                ScaleDualModeFeatures.this.startActivity(mainIntent);
                ScaleDualModeFeatures.this.finish();
            }
        });

        scaleModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent SdualIntent = new Intent(ScaleDualModeFeatures.this, ScaleOnboardingFeatures.class);
                ScaleDualModeFeatures.this.startActivity(SdualIntent);
                ScaleDualModeFeatures.this.finish();
            }
        });

        // Creating the adapter here runs its field initializers, which call getResources on this
        // activity.
        pager.setAdapter(new DualModePagerAdapter());
        CircleIndicator titleIndicator = (CircleIndicator) findViewById(R.id.indicator);
        // The adapter is attached before this call, so the indicator can build one dot for each of
        // the five pages.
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
        AppLog.logNavigation("ScaleDualModeFeatures", "onDestroy");
        super.onDestroy();
    }

    /**
     * Pager adapter
     */
    private class DualModePagerAdapter extends PagerAdapter {

        /**
         * The length of this array sets the page count. Five images give positions 0 to 4.
         */
        private int[] slideImages = {R.drawable.scale_baby_mother, R.drawable.lcd, R.drawable.babyandmother,
                R.drawable.lcd, R.drawable.scaledashboard};

        /**
         * Entries 0 to 4 are the page captions, read by position. Entries 5 and 6 are extra notes
         * shown on pages 0 and 3.
         */
        private String[] slideTexts = {getResources().getString(R.string.scale_dual_features_one),
                getResources().getString(R.string.scale_dual_features_two),
                getResources().getString(R.string.scale_dual_features_three),
                getResources().getString(R.string.scale_dual_features_four),
                getResources().getString(R.string.scale_dual_features_five),
                getResources().getString(R.string.scale_dual_features_six),
                getResources().getString(R.string.scale_dual_features_seven),
                getResources().getString(R.string.scale_dual_features_eight)};


        @Override
        public int getCount() {
            return slideImages.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;

        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            // A fresh view is inflated for each page with no parent. It is attached to the pager a
            // few lines below.
            View view = LayoutInflater.from(ScaleDualModeFeatures.this).inflate(R.layout.layout_scaleonboardfeatures, null);

            ImageView imgView = (ImageView) view.findViewById(R.id.start_slide_image);
            imgView.setImageResource(slideImages[position]);
            container.addView(view);
            TextView startSlideText = (TextView) view.findViewById(R.id.start_slide_text);

            TextView noteView = (TextView) view.findViewById(R.id.setscale_dualmode);

            // Each position is checked separately. For position 3 the page shows the lcd image,
            // caption entry 3 and note entry 6. Other positions leave the note as the layout
            // inflates it.
            if (position == 0) {
                noteView.setVisibility(View.VISIBLE);
                noteView.setText(slideTexts[5]);
            }

            if (position == 3) {
                noteView.setVisibility(View.VISIBLE);
                noteView.setText(slideTexts[6]);
            }

            startSlideText.setText(slideTexts[position]);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The key is the view added in instantiateItem, so removing it frees that page.
            container.removeView((View) object);
        }
    }

}
