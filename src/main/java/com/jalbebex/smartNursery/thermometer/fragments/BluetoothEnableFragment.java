/*
 * Shows a full-screen dialog asking the user to turn on Bluetooth or, when created with the
 * location flag, location services, and reports success to the host activity. The flag arrives in
 * the arguments bundle and is read in onCreate. It then picks both the texts shown in
 * onViewCreated and the action taken in onEnableClick. Results come back through onActivityResult,
 * keyed by request code 100 for Bluetooth and 200 for location. The activity is told through
 * BluetoothEnableCallback only if it implements that interface.
 */
package com.jalbebex.smartNursery.thermometer.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.logging.LocationSettingsResolver;
import com.jalbebex.smartnursery.R;

public class BluetoothEnableFragment extends DialogFragment {
    /**
     * False unless the arguments carry is_location set to true; newInstance leaves the key out, so
     * that dialog is the Bluetooth one.
     */
    private boolean isLocation;

    @BindView(R.id.warning_bluetooth)
    TextView tvMessage;
    @BindView(R.id.enable_bluetooth)
    TextView btnEnable;
    @BindView(R.id.imv_icon)
    ImageView imvIcon;

    /**
     * Null when the host activity does not implement the callback; results are then handled
     * without notifying anyone.
     */
    private BluetoothEnableCallback listener;

    public interface BluetoothEnableCallback {
        void onBluetoothEnabled();

        void onLocationEnabled();
    }

    public static BluetoothEnableFragment newInstance() {
        Bundle bundle = new Bundle();
        BluetoothEnableFragment bluetoothEnableFragment = new BluetoothEnableFragment();
        bluetoothEnableFragment.setArguments(bundle);
        return bluetoothEnableFragment;
    }

    /**
     * Passing false gives the same Bluetooth dialog as newInstance.
     */
    public static BluetoothEnableFragment newLocationInstance(boolean isLocation) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_location", isLocation);
        BluetoothEnableFragment bluetoothEnableFragment = new BluetoothEnableFragment();
        bluetoothEnableFragment.setArguments(bundle);
        return bluetoothEnableFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("BluetoothEnableFragment", "onCreate");

        if (getArguments()!= null) {
            this.isLocation = getArguments().getBoolean("is_location", false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if ( getActivity() instanceof BluetoothEnableCallback) {
            this.listener = (BluetoothEnableCallback) getActivity();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        // Stretches the dialog window to fill the screen each time the fragment resumes.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("BluetoothEnableFragment", "onDestroy");
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bluetooth_enable, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fields must be bound before the location branch below touches them. Only the location
        // case changes the texts and icon, so the Bluetooth dialog shows whatever the layout
        // defines.
        ButterKnife.bind(this, view);

        if (isLocation) {
            tvMessage.setText(getString(R.string.need_enable_location));
            btnEnable.setText(getString(R.string.enable_location_service));
            imvIcon.setImageResource(R.drawable.ic_location);
        }
    }

    @OnClick
    public void onEnableClick() {
        // Bluetooth uses the system enable request under code 100. Location hands off to
        // LocationSettingsResolver with code 200.
        if (!isLocation) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 100);
        } else {
            LocationSettingsResolver resolver = new LocationSettingsResolver(getActivity(), 200);
            resolver.connect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            // A cancelled Bluetooth request leaves the dialog open with a hint. Any other result
            // notifies the listener and closes the dialog, but only when a listener exists.
            if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(getActivity(), getString(R.string.please_turn_on_bluetooth), Toast.LENGTH_SHORT).show();
            } else {
                if (listener != null) {
                    listener.onBluetoothEnabled();
                    dismiss();
                }
            }
        } else if (requestCode == 200) {
            // Location success is judged by whether the GPS provider is on, not by the result
            // code. The dialog then closes even without a listener; otherwise a hint is shown and
            // it stays open.
            final LocationManager manager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (listener != null) {
                    listener.onLocationEnabled();
                }
                dismiss();
            } else {
                Toast.makeText(getActivity(), getString(R.string.please_enable_location_service), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
