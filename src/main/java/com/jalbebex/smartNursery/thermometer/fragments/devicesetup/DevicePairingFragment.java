/*
 * Runs the pairing step of device setup: it connects to the chosen BLE device, reads a
 * characteristic once services are available, and passes the resulting firmware text, with the
 * device's address and name, to the host activity. The fragment is registered as discovery
 * callback while resumed and removes itself when paused. A timeout runnable on a shared handler
 * gives each attempt a fixed time. When it fires, it closes the GATT connection, stops callbacks,
 * sets timedOut and shows the error panel. A retry calls startPairing again, which registers again
 * if needed and restarts the timer.
 */
package com.jalbebex.smartNursery.thermometer.fragments.devicesetup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.core.connectivityManager.BleManager;
import com.jalbebex.framework.service.connectivity.ConnectivityService;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.smartNursery.thermometer.base.BindingFragment;
import com.jalbebex.smartNursery.thermometer.models.DeviceType;
import com.jalbebex.smartnursery.R;

import java.util.List;

public class DevicePairingFragment extends BindingFragment implements DiscoveryCallback {
    /**
     * 180 * 1000 ms gives each attempt three minutes before the error panel appears.
     */
    private final int pairingTimeout = 180 * 1000;
    private RemoteDevice device;
    private DeviceType deviceType;
    private OnDevicePairingListener listener;
    private Handler handler;
    private Runnable timeoutRunnable;
    /**
     * True after a timeout has unregistered the callback; startPairing reads it to decide whether
     * to register again, then resets it.
     */
    private boolean timedOut = false;

    @BindView(R.id.cancel_pairing)
    TextView mCancelTextView;

    @BindView(R.id.image_pairing)
    ImageView mPairingImage;

    @BindView(R.id.thermo_setup_connected_to_device_fail)
    View viewError;

    public DevicePairingFragment() {
        // Required empty public constructor
    }

    public static DevicePairingFragment newInstance(RemoteDevice device) {
        Bundle args = new Bundle();
        args.putParcelable("args_device", device);
        DevicePairingFragment fragment = new DevicePairingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("DevicePairingFragment", "onCreate");
        device = getArguments().getParcelable("args_device");
        // Reads the device type from the hosting activity's intent; here it only changes which
        // pairing image is shown.
        deviceType = (DeviceType) getActivity().getIntent().getSerializableExtra("device_type");
        handler = new Handler();
        timeoutRunnable = () -> {
            // The timer can fire after the fragment is detached, so the work is skipped unless the
            // fragment is still added to an activity.
            if (isAdded() && getActivity() != null) {
                BleManager.getInstance().closeGatt();
                ConnectivityService.getInstance2().unRegisterDiscoveryCallback(ConnectionType.BLE);
                timedOut = true;
                viewError.setVisibility(View.VISIBLE);
            }
        };
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnDevicePairingListener, so attaching to any other
            // activity fails here rather than later, when the firmware arrives.
            listener = (OnDevicePairingListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement " + OnDevicePairingListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_device_pairing, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(deviceType == DeviceType.TOUCHLESS){
            mPairingImage.setImageResource(R.drawable.touch_device_pairing);
        }
        startPairing();
    }

    private void startPairing() {
        // Connects one second after the call. timedOut is checked inside the delayed block, so a
        // retry after a timeout restores the callback that the timeout removed.
        new Handler().postDelayed(() -> {
            ConnectivityService.getInstance2().connectDevice(ConnectionType.BLE, device);
            if (timedOut) {
                ConnectivityService.getInstance2().registerDiscoveryCallback(ConnectionType.BLE, this);

            }
            timedOut = false;
            // Removing any pending timeout before posting keeps at most one timer running, so a
            // retry does not leave an older timer to fire early.
            handler.removeCallbacks(timeoutRunnable);
            handler.postDelayed(timeoutRunnable, pairingTimeout);
        }, 1000);

    }

    @Override
    public void onResume() {
        super.onResume();
        ConnectivityService.getInstance2().registerDiscoveryCallback(ConnectionType.BLE, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ConnectivityService.getInstance2().unRegisterDiscoveryCallback(ConnectionType.BLE);
    } 

    @Override
    public void onDestroy() {
        AppLog.logNavigation("DevicePairingFragment", "onDestroy");
        super.onDestroy();
        // close gatt connection
        BleManager.getInstance().closeGatt();
        // Cancels the pending timeout so it cannot run after the fragment is destroyed.
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
    }

    @Override
    public void onConnectEvent(ConnectEvent connectEvent,RemoteDevice remoteDevice) {
        Log.d("DevicePairingFragment", "onConnectStatus  networkEvent: " + connectEvent);

        // Failures here only show a toast; the error panel comes only from the timeout.
        switch (connectEvent) {
            case BLE_CONNECT_FAILURE:
            case BT_CONNECT_FAILURE:
            case BT_DISABLED:
                Toast.makeText(getActivity(), getString(R.string.setup_failed), Toast.LENGTH_SHORT).show();
                break;
            case BLE_GATT_SERVICES_AVAILABLE:
                // Read the firmware revision from the Device Information service
                BleManager.getInstance().readCharacteristic("0000180a-0000-1000-8000-00805f9b34fb", "00002a26-0000-1000-8000-00805f9b34fb");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDevicesFound(List<RemoteDevice> remoteDevices) {
        Log.d("DevicePairingFragment", "onDeviceFound size: " + remoteDevices.size());
    }

    @Override
    public void onConnectResult(ConnectResult connectResult) {
        Log.d("DevicePairingFragment", "onConfigStatus   configurationEvent: " + connectResult);
    }

    @Override
    public void onDeviceData(String mac, Object data, RemoteDevice remoteDevice) {
        Log.d("DevicePairingFragment", "onDataAvailable   property: " + mac);

        // The key is compared with the leading part of the characteristic requested in
        // onConnectEvent; any other key is ignored.
        switch (mac) {
            case "00002a26":
                // firmware version received
                byte[] firmwareBytes = (byte[]) data;
                // Builds the string from the raw bytes using the platform default charset.
                String firmwareVersion = new String(firmwareBytes);
                Log.d("DevicePairingFragment", "Firmware version received: " + firmwareVersion);
                listener.onFirmwareReceived(firmwareVersion, device.getDeviceAddress(), device.getDeviceName());
                // The device is disconnected once the firmware has been passed on, so the link is
                // held only for this read.
                BleManager.getInstance().disconnect(remoteDevice);
                break;
        }

    }

    @Override
    public void onDiscoveryFinished() {

    }

    @OnClick
    public void onCancelClick() {
        getActivity().finish();
    }

    @OnClick
    public void onClickRetry() {
        // Hides the error panel before a new attempt; startPairing's one-second delay then applies
        // again.
        viewError.setVisibility(View.GONE);
        startPairing();
    }

    public interface OnDevicePairingListener {
        void onFirmwareReceived(String firmwareVersion, String deviceMac, String deviceName);
    }

}
