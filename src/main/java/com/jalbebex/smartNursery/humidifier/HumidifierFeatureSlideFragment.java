/*
 * Builds one page of a three-page feature slideshow for the connected device. newInstance stores
 * the page index in the fragment's arguments. onCreateView picks the layout by device type, caches
 * the text and image views, and then calls showSlide with that index, which fills in the text and
 * picture for humidifier, HUM2 or air-purifier devices. Page 0 can also slide both views in from
 * the right, gated by a static counter that all instances share.
 */
package com.jalbebex.smartNursery.humidifier;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartnursery.R;

public class HumidifierFeatureSlideFragment extends Fragment {
    private TextView descriptionView;
    private ImageView deviceImage;
    /**
     * Static, so every instance shares it; once it reaches one, later page-0 slides skip the
     * entrance animation until something sets it back to zero.
     */
    public static int animationCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("HumidifierFeaturesSlideShow", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.layout_humidifier_slide_show, container, false);

        // The default layout is inflated first and replaced by the HUM2 layout only when the
        // device is HUM2, so every other type keeps the default.
        if(DeviceInfo.getInstance().getType()== DeviceInfo.DeviceType.HUM2){
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.layout_humidifier_v2_slide_show, container, false);
        }

        descriptionView = rootView.findViewById(R.id.humidifier_feature_description);
        deviceImage = rootView.findViewById(R.id.humidifier_device);
        // The index comes from newInstance, and a missing key falls back to page 0; the two view
        // fields must be assigned before this call because showSlide writes into them.
        int position = getArguments().getInt("index", 0);
        showSlide(position);
        return rootView;
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("HumidifierFeaturesSlideShow", "onDestroy");
        super.onDestroy();
    }

    /**
     * Keeping the index in the arguments Bundle rather than in a field lets the framework restore
     * it when it recreates the fragment.
     */
    public static HumidifierFeatureSlideFragment newInstance(int position) {
        HumidifierFeatureSlideFragment fragment = new HumidifierFeatureSlideFragment();
        Bundle args = new Bundle();
        args.putInt("index", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each case sets the generic text first and then lets the HUM2 and air-purifier checks
     * override the image and, for air purifiers, the text; other devices keep the layout's own
     * image on page 0. Indices outside 0 to 2 leave the views as inflated.
     */
    public void showSlide(int i){
        switch (i) {
            case 0:
                descriptionView.setText(R.string.set_mist_level);
                if(animationCount == 0){
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    //Slide in from the right side of the screen
                    int[] location = new int[2];
                    deviceImage.getLocationOnScreen(location);

                    // Start offsets are half the screen width plus a margin: on a 1080-pixel
                    // screen the image starts 590 pixels right and the text 740 pixels right, and
                    // both glide to 0 over one second after a 1.2-second delay.
                    int leftX = metrics.widthPixels / 2;
                    deviceImage.setTranslationX(leftX + 50);
                    descriptionView.setTranslationX(leftX + 200);

                    descriptionView.animate().translationX(0).setDuration(1000).setStartDelay(1200);
                    deviceImage.animate().translationX(0).setDuration(1000).setStartDelay(1200);
                    animationCount++;
                }
                if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2){
                    deviceImage.setImageResource(R.drawable.hum_v2_feature_mist_level);
                }
                else if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER) {
                    deviceImage.setImageResource(R.drawable.ic_air_feature_1);
                    descriptionView.setText(R.string.air_feature_1);
                }
                break;
            case 1:
                descriptionView.setText(R.string.timer_controls);
                deviceImage.setImageResource(R.drawable.schedules);
                if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2){
                    deviceImage.setImageResource(R.drawable.hum_v2_timer_control);
                }
                else if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER) {
                    deviceImage.setImageResource(R.drawable.ic_air_feature_2);
                    descriptionView.setText(R.string.air_feature_2);
                }
                break;
            case 2:
                if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2){
                    descriptionView.setText(R.string.set_warm_or_cool_mist);
                    deviceImage.setImageResource(R.drawable.mist_control);
                } else if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER) {
                    deviceImage.setImageResource(R.drawable.ic_air_feature_3);
                    descriptionView.setText(R.string.air_feature_3);
                } else{
                    descriptionView.setText(R.string.plan_schedule);
                    deviceImage.setImageResource(R.drawable.timers);
                }
                break;
        }
    }
}
