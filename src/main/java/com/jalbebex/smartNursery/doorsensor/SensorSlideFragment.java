/*
 * Shows one feature slide whose content depends on an index passed in through newInstance and
 * stored in the fragment arguments. onCreateView inflates the layout and finds the text and image
 * views, then calls showSlide with that index. showSlide therefore needs those views in place and
 * an attached activity.
 */
package com.jalbebex.smartNursery.doorsensor;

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

/**
 * The slide fragment which will show the respective page in the feature activity view pager
 */
public class SensorSlideFragment extends Fragment {

    private TextView descriptionView;
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("SensorFeaturesSlideShow", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup slideShowView = (ViewGroup) inflater.inflate(R.layout.layout_sensor_slide_show, container, false);
        descriptionView = (TextView) slideShowView.findViewById(R.id.tv_des);
        imageView = (ImageView) slideShowView.findViewById(R.id.img_type);
        // A missing index falls back to slide 0. This read needs an arguments bundle, which
        // newInstance sets.
        showSlide(getArguments().getInt("index", 0));
        return slideShowView;
    }

    /**
     * Putting the index in the arguments bundle keeps it when the system re-creates the fragment.
     */
    public static SensorSlideFragment newInstance(int index) {
        SensorSlideFragment nurserySlideFragment = new SensorSlideFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        nurserySlideFragment.setArguments(args);
        return nurserySlideFragment;
    }

    public void showSlide(int index) {
        switch (index) {
            // Slide 0 keeps the layout's image and slides it and the text in from the right. On a
            // 1080 px screen the image starts 590 px off and the text 740 px off, and both reach 0
            // after a 1.2 s delay and 1 s of motion.
            case 0:
                descriptionView.setText(getString(R.string.instant_door));
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                int[] coordinates = new int[2];
                imageView.getLocationOnScreen(coordinates);
                int windowMiddle = displayMetrics.widthPixels / 2;
                imageView.setTranslationX(windowMiddle + 50);
                descriptionView.setTranslationX(windowMiddle + 200);
                descriptionView.animate().translationX(0).setDuration(1000).setStartDelay(1200);
                imageView.animate().translationX(0).setDuration(1000).setStartDelay(1200);
                break;
            // Slide 1 swaps the text and image with no animation, and any other index leaves the
            // layout unchanged.
            case 1:
                descriptionView.setText(getString(R.string.low_battery));
                imageView.setImageResource(R.drawable.low_battery_fe);
                break;
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("SensorFeaturesSlideShow", "onDestroy");
        super.onDestroy();
    }


}
