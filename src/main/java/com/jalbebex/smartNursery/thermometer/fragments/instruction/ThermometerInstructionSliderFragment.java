/*
 * Renders one page of the thermometer instructions. The page position comes from the arguments set
 * by newInstance, and the device type comes from the host activity's launching intent. onCreate
 * reads the device type, then onViewCreated reads the position, and showStep fills the step label,
 * both texts and the image to match. The texts depend only on the position; the image also depends
 * on the device type.
 */
package com.jalbebex.smartNursery.thermometer.fragments.instruction;

import android.os.Bundle;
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

public class ThermometerInstructionSliderFragment extends BindingFragment {
    /**
     * Bundle key for the page position. newInstance writes it and onViewCreated reads it, so a
     * page the pager recreates keeps its position.
     */
    private static final String ARG_POS = "arg_pos";
    /**
     * Null when the launching intent has no device_type extra; showStep then falls back to the
     * default images.
     */
    private DeviceType deviceType;

    @BindView(R.id.step_instruction_slider)
    TextView mStepTextView;
    @BindView(R.id.top_textview_instruction_slider)
    TextView mTopInstructionTextView;
    @BindView(R.id.bot_textview_instruction_slider)
    TextView mBotInstructionTextView;
    @BindView(R.id.image_instruction_slider)
    ImageView mImageView;

    public ThermometerInstructionSliderFragment() {
    }

    public static ThermometerInstructionSliderFragment newInstance(int pos) {
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POS, pos);
        ThermometerInstructionSliderFragment fragment = new ThermometerInstructionSliderFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ThermometerInstructionSliderFragment", "onCreate");
        // The cast throws ClassCastException if the extra holds a serializable value of another
        // type.
        deviceType = (DeviceType) getActivity().getIntent().getSerializableExtra("device_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_instruction_slider, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() carries a position only for instances made by newInstance.
        showStep(getArguments().getInt(ARG_POS));
    }

    private void showStep(int pos) {
        // Positions 0 and 1 match the pager's two pages. Any other position leaves the views as
        // inflated.
        switch (pos) {
            case 0:
                mStepTextView.setText(R.string.step_1);
                mTopInstructionTextView.setText(R.string.first_top_instruction);
                mBotInstructionTextView.setText(R.string.first_bot_instruction);
                // Page 0 picks among three images: one for IN_EAR, one for TOUCHLESS, and one for
                // any other or null type.
                if (deviceType == DeviceType.IN_EAR) {
                    mImageView.setImageResource(R.drawable.img_earinfirst_instruction);
                } else if (deviceType == DeviceType.TOUCHLESS) {
                    mImageView.setImageResource(R.drawable.touch_power);
                } else {
                    mImageView.setImageResource(R.drawable.img_earin_first_user_guide);
                }
                break;
            case 1:
                mStepTextView.setText(R.string.step_2);
                mTopInstructionTextView.setText(R.string.second_top_instruction);
                mBotInstructionTextView.setText(R.string.second_bot_instruction);
                // Page 1 distinguishes only TOUCHLESS; IN_EAR and a null type share the default
                // image.
                if (deviceType == DeviceType.TOUCHLESS) {
                    mImageView.setImageResource(R.drawable.touch_ble);
                } else {
                    mImageView.setImageResource(R.drawable.ear_instruction_2);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("ThermometerInstructionSliderFragment", "onDestroy");
        super.onDestroy();
    }
}
