/*
 * One page of the feature slideshow. newInstance stores a slide index and device type in the
 * fragment's arguments. onCreateView reads them back, inflates the slide layout and calls
 * showSlide. Index 0 sets a description and slides both views in from the right. Index 1 shows a
 * lights description that depends on the device type, and index 2 shows a music description. Any
 * other index leaves the layout as inflated.
 */
package com.jalbebex.smartNursery.audioMonitoring.view;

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

public class FeatureSlideFragment extends Fragment {
    private TextView descText;
    private ImageView typeImage;
    /**
     * Read from the arguments in onCreateView and used only by slide 1.
     */
    private DeviceInfo.DeviceType deviceType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation(FeatureSlideFragment.class.getSimpleName(), "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.layout_audio_163_slide_show, container, false);
        descText = (TextView) rootView.findViewById(R.id.tv_des);
        typeImage = (ImageView) rootView.findViewById(R.id.img_type);
        // The arguments are read without a null check, so the fragment must be built with
        // newInstance or given the same keys.
        Bundle b = getArguments();
        // Falls back to slide 0 when the bundle has no "index" key.
        int pos = b.getInt("index", 0);
        deviceType =(DeviceInfo.DeviceType) b.getSerializable("set_up_device");
        showSlide(pos);
        return rootView;
    }

    /**
     * Passing values through arguments lets the framework restore them when it recreates the
     * fragment.
     */
    public static FeatureSlideFragment newInstance(int pos, DeviceInfo.DeviceType deviceType2) {
        FeatureSlideFragment fragment = new FeatureSlideFragment();
        Bundle args = new Bundle();
        args.putInt("index",pos);
        args.putSerializable("set_up_device", deviceType2);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onDestroy() {
        AppLog.logNavigation(FeatureSlideFragment.class.getSimpleName(),"onDestroy");
        super.onDestroy();
    }

    /**
     * Uses the views found in onCreateView, so it only works after that method has run.
     */
    public void showSlide(int pos){
        switch(pos){
            case 0:
                descText.setText(getString(R.string.colorful_and_engaging));
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int[] location = new int[2];
                typeImage.getLocationOnScreen(location);
                // On a 1080 px screen the image starts 590 px and the text 740 px to the right.
                // Both return to 0 over 1000 ms after a 1200 ms delay. The slide keeps the image
                // resource from the layout.
                typeImage.setTranslationX(metrics.widthPixels/2+50);
                descText.setTranslationX(metrics.widthPixels/2+200);
                descText.animate().translationX(0).setDuration(1000).setStartDelay(1200);
                typeImage.animate().translationX(0).setDuration(1000).setStartDelay(1200);
                break;
            case 1:
                // MBP_162 and MBP_164 get the night-light text. Every other type, including null,
                // gets the mood-lights text.
                if(deviceType == DeviceInfo.DeviceType.MBP_162 || deviceType == DeviceInfo.DeviceType.MBP_164){
                    descText.setText(getString(R.string.night_light));
                }else{
                    descText.setText(getString(R.string.magic_mood_lights));
                }
                typeImage.setImageResource(R.drawable.light_fe);
                break;
            case 2:
                descText.setText(getString(R.string.smoothing_lul_for));
                typeImage.setImageResource(R.drawable.music_fe);
                break;
        }
    }

}
