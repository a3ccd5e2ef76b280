/*
 * Shows one page of the smart scale feature slideshow, with the page picked by an index passed in
 * through the fragment arguments. newInstance stores the index, onCreateView inflates the layout
 * and reads it back, and showSlideContent fills in the text and image for that page. Only the
 * first page animates its content in, and a static counter shared by every instance limits that to
 * once per process.
 */
package com.jalbebex.smartNursery.weightscale;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartnursery.R;

public class SmartScaleFeaturesSlideFragment extends Fragment {
    private static final String TAG = "SmartScaleFeaturesSlideShow";
    private TextView titleText;
    private TextView descriptionText;
    private ImageView slideImage;
    /**
     * Static, so it is shared by every instance for the life of the process. Once any first-page
     * slide has animated, later first pages show their content at rest. It is only ever
     * incremented here.
     */
    public static int animationPlayed = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation(TAG, "onCreate");
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.layout_smartscale_slide_show, container,
                        false);
        titleText = (TextView) rootView.findViewById(R.id.textViewscale);
        descriptionText = (TextView) rootView.findViewById(R.id.txtScaleFeatureDescription);
        slideImage = (ImageView) rootView.findViewById(R.id.iv_scaledevice);

        Bundle bundle = this.getArguments();
        // The "index" key matches the one newInstance writes. If it is absent, the default of 0
        // shows the first slide.
        int position = bundle.getInt("index", 0);

        showSlideContent(position);
        return rootView;
    }

    /**
     * The position goes into the fragment arguments rather than a field, so it is still there when
     * the framework recreates the fragment.
     */
    public static SmartScaleFeaturesSlideFragment newInstance(int i) {
        SmartScaleFeaturesSlideFragment smartNurseryFeaturesSlideFragment = new SmartScaleFeaturesSlideFragment();
        Bundle args = new Bundle();
        args.putInt("index", i);
        smartNurseryFeaturesSlideFragment.setArguments(args);
        return smartNurseryFeaturesSlideFragment;
    }
    public void showSlideContent(int position) {
        // Positions other than 0 to 2 leave the layout's default text and image. Position 0 also
        // keeps the layout's default image.
        switch (position) {
            case 0:
                descriptionText.setText(R.string.monitor_weight_trends);
                // Slide-in animation runs only the first time
                if(animationPlayed == 0) {
                    final DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics
                            (displayMetrics);
                    final int mDeviceWidth = displayMetrics.widthPixels;
                    int[] imgLocation = new int[2];
                    slideImage.getLocationOnScreen(imgLocation);

                    // Both views start off to the right and slide back to 0 over 1000 ms after a
                    // 1200 ms delay. For example, a 1080 px wide screen gives 590 px for the image
                    // and 740 px for the text.
                    int distance = ((mDeviceWidth / 2)
                            + 50);
                    slideImage.setTranslationX(distance);
                    distance = ((mDeviceWidth / 2)
                            + 200);
                    descriptionText.setTranslationX(distance);
                    descriptionText.animate().translationX(0).setDuration(1000)
                            .setStartDelay
                                    (1200);

                    slideImage.animate().translationX(0).setDuration(1000)
                            .setStartDelay
                                    (1200);
                    animationPlayed++;
                }
                break;
            case 1:
                descriptionText.setText(R.string.manage_profiles);
                slideImage.setImageResource(R.drawable.scaleprofile);
                break;
            case 2:
                descriptionText.setText(R.string.track_bmi);
                slideImage.setImageResource(R.drawable.scalebmi);
                break;
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation(TAG, "onDestroy");
        super.onDestroy();
    }

}
