/*
 * newInstance stores the three pairing values in the arguments bundle, which the framework keeps
 * when it re-creates the fragment, and onViewCreated copies them into the text views. The model
 * picture comes from the host activity's intent, not from the arguments. The next button reports
 * to the host through CongratulationListener, which is held only between onAttach and onDetach.
 */
package com.jalbebex.smartNursery.thermometer.fragments.devicesetup;

import android.content.Context;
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
 * Setup step after pairing: tells the user the thermometer is ready, with the name, address and
 * firmware read while pairing, and moves on to the usage instructions.
 */
public class DeviceSetupCongratulationFragment extends Fragment {
    /**
     * Bundle keys, written by newInstance and read back in onViewCreated.
     */
    private static final String ARG_FIRMWARE = "arg_firmware";
    private static final String ARG_MAC = "arg_mac";
    private static final String ARG_NAME = "arg_name";

    /**
     * The host activity, set in onAttach and null after onDetach.
     */
    private CongratulationListener listener;

    /**
     * Public and empty because the framework needs it to re-create the fragment; values go in
     * through newInstance.
     */
    public DeviceSetupCongratulationFragment() {
    }

    /**
     * The three values arrive in the order DevicePairingFragment reports them: firmware version,
     * device address, device name.
     */
    public static DeviceSetupCongratulationFragment newInstance(String firmwareVersion, String deviceMac, String deviceName) {
        Bundle args = new Bundle();
        args.putString(ARG_FIRMWARE, firmwareVersion);
        args.putString(ARG_MAC, deviceMac);
        args.putString(ARG_NAME, deviceName);
        DeviceSetupCongratulationFragment fragment = new DeviceSetupCongratulationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("DeviceSetupCongratulationFragment", "onCreate");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here at attach, with a
            // ClassCastException naming the interface.
            listener = (CongratulationListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement " + CongratulationListener.class.getSimpleName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_setup_congratulation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        // Read from the host's intent; only TOUCHLESS gets img_mbp_70_sn, and any other value,
        // including a missing extra (null), gets img_mbp_69_sn.
        DeviceType deviceType = (DeviceType) getActivity().getIntent().getSerializableExtra("device_type");

        ImageView deviceImage = (ImageView) view.findViewById(R.id.image_congratulation);
        deviceImage.setImageResource(deviceType == DeviceType.TOUCHLESS ? R.drawable.img_mbp_70_sn : R.drawable.img_mbp_69_sn);

        ((TextView) view.findViewById(R.id.message_congratulation)).setText(R.string.ready_to_use);
        ((TextView) view.findViewById(R.id.device_name_congratulation)).setText(args.getString(ARG_NAME));
        ((TextView) view.findViewById(R.id.device_mac_congratulation)).setText(args.getString(ARG_MAC));
        ((TextView) view.findViewById(R.id.firmware_congratulation)).setText(args.getString(ARG_FIRMWARE));

        // The listener is checked because it is null once the fragment is detached.
        view.findViewById(R.id.next_congratulation).setOnClickListener(v -> {
            if (listener != null) {
                listener.showUsageInstructions();
            }
        });
    }

    /**
     * The host activity implements this to move on to the usage instructions.
     */
    public interface CongratulationListener {
        void showUsageInstructions();
    }
}
