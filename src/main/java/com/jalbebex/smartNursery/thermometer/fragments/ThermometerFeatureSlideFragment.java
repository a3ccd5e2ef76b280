/*
 * Shows one page of the thermometer feature slideshow, choosing its text and image from the
 * position stored in the arguments. newInstance records the position, and onViewCreated reads it
 * back and calls showSlide. On the first page, showSlide also slides both views in from the right
 * once per fragment instance.
 */
package com.jalbebex.smartNursery.thermometer.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.base.BindingFragment;
import com.jalbebex.smartNursery.thermometer.models.DeviceType;
import com.jalbebex.smartnursery.R;

public class ThermometerFeatureSlideFragment extends BindingFragment {
    @BindView(R.id.tv_des)
    TextView mDescriptionTextView;
    @BindView(R.id.img_type)
    ImageView mImageType;

    private DeviceType feature;

    /**
     * Counts started entrance animations. The first page animates only while this is 0, so later
     * showSlide(0) calls on the same instance just set the text and image.
     */
    private int animationStarted = 0;

    public static ThermometerFeatureSlideFragment newInstance(int position, DeviceType feature) {
        Bundle bundle = new Bundle();
        bundle.putInt("arg_pos", position);
        ThermometerFeatureSlideFragment fragment = new ThermometerFeatureSlideFragment();
        fragment.setArguments(bundle);
        // The feature is kept in a field, not in the arguments bundle.
        fragment.setFeatureModel(feature);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ThermometerFeatureSlideFragment", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_feature_slide_show, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getInt returns 0 when the key is missing, so such a fragment shows the animated first
        // page.
        int pos = getArguments().getInt("arg_pos");
        showSlide(pos);
    }

    /**
     * Positions other than 0, 1 and 2 leave both views as the layout defines them.
     */
    public void showSlide(int pos) {
        switch (pos) {
            case 0:
                mDescriptionTextView.setText(getString(R.string.instant_temperature));
                mImageType.setImageResource(R.drawable.ic_thermo_feature_1);
                // Slide the first page's content in from the right, only once
                if (animationStarted == 0) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int[] location = new int[2];
                    mImageType.getLocationOnScreen(location);
                    // On a display 1080 pixels wide, widthMid is 540, so the image starts 590 and
                    // the text 740 pixels to the right. Both return to 0 over 1000 ms after a 1200
                    // ms delay, the text arriving from further out.
                    int widthMid = displayMetrics.widthPixels / 2;

                    mImageType.setTranslationX(widthMid + 50);
                    mDescriptionTextView.setTranslationX(widthMid + 200);

                    mDescriptionTextView.animate().translationX(0).setDuration(1000).setStartDelay(1200);
                    mImageType.animate().translationX(0).setDuration(1000).setStartDelay(1200);
                    animationStarted++;
                }
                break;
            case 1:
                mDescriptionTextView.setText(getString(R.string.upto_four_profile));
                mImageType.setImageResource(R.drawable.ic_thermo_feature_2);
                break;
            case 2:
                mDescriptionTextView.setText(getString(R.string.schedule_manager_description));
                mImageType.setImageResource(R.drawable.ic_thermo_feature_3);
                break;
        }
    }

    public void setFeatureModel(DeviceType feature) {
        this.feature = feature;
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("ThermometerFeatureSlideFragment", "onDestroy");
        super.onDestroy();
    }
}
