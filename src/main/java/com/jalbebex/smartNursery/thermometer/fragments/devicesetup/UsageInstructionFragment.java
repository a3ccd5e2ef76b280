/*
 * Picks the picture and label from the "device_type" extra of the host activity's intent and
 * finishes the host activity when done is tapped. It takes no arguments, so newInstance only calls
 * the constructor.
 */
package com.jalbebex.smartNursery.thermometer.fragments.devicesetup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.models.DeviceType;
import com.jalbebex.smartnursery.R;

/**
 * Last setup step: shows how to take a reading with the chosen model; done closes the setup.
 */
public class UsageInstructionFragment extends Fragment {

    public UsageInstructionFragment() {
    }

    public static UsageInstructionFragment newInstance() {
        return new UsageInstructionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("UsageInstructionFragment", "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_usage_instruction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Same extra that the congratulation step reads; null if the intent has none.
        DeviceType deviceType = (DeviceType) getActivity().getIntent().getSerializableExtra("device_type");

        ImageView image = (ImageView) view.findViewById(R.id.image_usage_instruction);
        TextView label = (TextView) view.findViewById(R.id.device_usage_instruction);
        // Only TOUCHLESS gets the non-contact picture and label; any other value, including null,
        // gets the ear thermometer ones.
        if (deviceType == DeviceType.TOUCHLESS) {
            image.setImageResource(R.drawable.touch_ble);
            label.setText(R.string.non_contact_thermo_label);
        } else {
            image.setImageResource(R.drawable.img_earin_first_user_guide);
            label.setText(R.string.ear_in_thermo_label);
        }
        ((TextView) view.findViewById(R.id.text_usage_instruction)).setText(R.string.instant_temperature);

        // Finishes the whole host activity rather than popping this fragment, so the setup flow
        // closes at once.
        view.findViewById(R.id.done_usage_instruction).setOnClickListener(v -> getActivity().finish());
    }
}
