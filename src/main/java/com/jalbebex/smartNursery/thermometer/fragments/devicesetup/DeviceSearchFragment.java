/*
 * Runs the search step of device setup: after a short delay it starts a BLE scan, keeps the
 * devices whose names fit the selected device type, and reports them to the host activity. Results
 * arrive through the discovery callback, which is registered only while the fragment is resumed.
 * Each batch is merged into foundDevices by address, and the whole collection is passed on at most
 * once per update interval. When the scan-finished event arrives, the loading animation stops and,
 * if nothing matched, the try-again option appears; try-again restarts the animation and the scan.
 */
package com.jalbebex.smartNursery.thermometer.fragments.devicesetup;

import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.core.connectivityManager.BleManager;
import com.jalbebex.framework.service.connectivity.ConnectivityService;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.smartNursery.thermometer.base.BindingFragment;
import com.jalbebex.smartNursery.thermometer.models.DeviceType;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceSearchFragment extends BindingFragment implements DiscoveryCallback {

    /**
     * Minimum gap in milliseconds between reports to the listener; being static, it is shared by
     * every instance.
     */
    private static long updateIntervalMillis = 2000;
    private long lastUpdateTime;
    /**
     * Keyed by device address, so a device seen in several scan batches is kept once, with its
     * first record.
     */
    private ConcurrentHashMap<String, RemoteDevice> foundDevices;
    private DeviceType deviceType;

    @BindView(R.id.hint_textview_search)
    TextView mHintTextView;

    @BindView(R.id.loading_img_search)
    ImageView mAnimationImage;

    @BindView(R.id.tryagain_textview_search)
    TextView mTryAgainTextView;

    @BindView(R.id.cancel_search)
    TextView mCancelTextView;

    public static DeviceSearchFragment newInstance() {
        Bundle args = new Bundle();

        DeviceSearchFragment fragment = new DeviceSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("DeviceSearchFragment", "onCreate");
        // Selects which name prefix filterDevices accepts; a type other than IN_EAR or TOUCHLESS,
        // or none at all, lets no device through.
        deviceType = (DeviceType) getActivity().getIntent().getSerializableExtra("device_type");
        foundDevices = new ConcurrentHashMap<>();
    }

    private OnSearchDeviceListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnSearchDeviceListener, or attaching fails with a
            // ClassCastException.
            listener = (OnSearchDeviceListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement " + OnSearchDeviceListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_device_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startLoadingAnimation();
        // The scan starts one second after the view is created, while the animation is already
        // running.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startScan();
            }
        }, 1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Callbacks, including the scan-finished event, are received only between onResume and
        // onPause.
        ConnectivityService.getInstance2().registerDiscoveryCallback(ConnectionType.BLE, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ConnectivityService.getInstance2().unRegisterDiscoveryCallback(ConnectionType.BLE);
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("DeviceSearchFragment", "onDestroy");
        super.onDestroy();
        // close gatt connection
        BleManager.getInstance().closeGatt();
    }

    @Override
    public void onConnectEvent(ConnectEvent connectEvent, RemoteDevice remoteDevice) {
        Log.d("DeviceSearchFragment", "onConnectStatus  networkEvent: " + connectEvent);
        switch (connectEvent) {
            case BLE_CONNECT_FAILURE:
            case BT_CONNECT_FAILURE:
            case BT_DISABLED:
                Toast.makeText(getActivity(), getString(R.string.setup_failed), Toast.LENGTH_SHORT).show();
                break;
            // Scan end is the only event here that changes the view.
            case BLE_SCAN_FINISHED:
                onScanFinished();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDevicesFound(List<RemoteDevice> remoteDevices) {
        filterDevices(remoteDevices);
    }

    @Override
    public void onConnectResult(ConnectResult connectResult) {

    }

    @Override
    public void onDeviceData(String mac, Object data, RemoteDevice remoteDevice) {
        Log.d("DeviceSearchFragment", "onDataAvailable  property: " + mac + " value: " + data);
    }

    @Override
    public void onDiscoveryFinished() {

    }

    private void startLoadingAnimation() {
        Animation rotate = AnimationUtils.loadAnimation(getActivity(), R.anim.image_rotate);
        mAnimationImage.setVisibility(View.VISIBLE);
        mAnimationImage.startAnimation(rotate);
    }

    private void startScan() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop, filter the scan by the Health Thermometer service UUID
            BleManager.getInstance().setServiceUuids(new UUID[]{UUID.fromString("00001809-0000-1000-8000-00805f9b34fb")});
        } else {
            // On Lollipop and later the filter list is empty, so the scan is not narrowed by
            // service; filterDevices does the matching by name.
            List<ScanFilter> filters = new ArrayList<>();
            BleManager.getInstance().setScanFilters(filters);
        }

        try {
            // A CodedException is logged and not rethrown, so a failed start does not crash the
            // fragment.
            ConnectivityService.getInstance2().findNearbyDevices3(ConnectionType.BLE, 10_000);
        } catch (CodedException e) {
            AppLog.error("DeviceSearchFragment", e.getMessage(), new Object[0]);
        }
    }

    private void filterDevices(List<RemoteDevice> remoteDevices) {
        if (remoteDevices == null || remoteDevices.isEmpty()) {
            return;
        }

        // Each device is logged before filtering, including devices without a name, which are then
        // skipped.
        for (int i = 0; i < remoteDevices.size(); i++) {
            RemoteDevice device = remoteDevices.get(i);
            AppLog.debug("DeviceSearchFragment", "Device Founded: " + device.getDeviceName() + "-Device Mac: " + device.getDeviceAddress());
            if (device.getDeviceName() == null) {
                continue;
            }
            String macAddress = device.getDeviceAddress();
            if (deviceType == DeviceType.IN_EAR) {
                // Names are trimmed and upper-cased first, so for example " mbp69-a1 " becomes
                // "MBP69-A1" and matches.
                if (device.getDeviceName().trim().toUpperCase().startsWith("MBP69-")) {
                    if (!foundDevices.containsKey(macAddress)) {
                        foundDevices.put(macAddress, device);
                    }
                }
            } else if (deviceType == DeviceType.TOUCHLESS) {
                if (device.getDeviceName().trim().toUpperCase().startsWith("MBP70-")) {
                    if (!foundDevices.containsKey(macAddress)) {
                        foundDevices.put(macAddress, device);
                    }
                }
            }
        }

        if (!foundDevices.isEmpty()) {
            // Throttles reports. lastUpdateTime starts at 0, so the first non-empty batch is
            // reported at once. A batch arriving 1500 ms after the last report is only stored; one
            // arriving 2500 ms after is reported.
            if (System.currentTimeMillis() - lastUpdateTime > updateIntervalMillis) {
                lastUpdateTime = System.currentTimeMillis();
                // The listener gets a new list holding every device found so far, not only this
                // batch, and it is called on the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDevicesFound(new ArrayList<>(foundDevices.values()));
                    }
                });
            }
        }
    }

    /**
     * Shows the retry hint when nothing was found and stops the loading animation.
     */
    private void onScanFinished() {
        // The hint and try-again views are changed only when nothing matched; otherwise the hint
        // text stays as it was.
        if (foundDevices == null || foundDevices.isEmpty()) {
            mHintTextView.setText(getString(R.string.no_device_found));
            mTryAgainTextView.setVisibility(View.VISIBLE);
        }
        mAnimationImage.clearAnimation();
        mAnimationImage.setVisibility(View.GONE);
    }

    @OnClick
    public void onTryAgainClick() {
        mHintTextView.setText(getString(R.string.search_your_device));
        startLoadingAnimation();
        // foundDevices is not cleared, so devices from earlier scans are still included in the
        // next report.
        startScan();
        mTryAgainTextView.setVisibility(View.GONE);
    }

    @OnClick
    public void onCancelSearchClick() {
        // Cancel behaves like the back button and leaves navigation to the host activity.
        getActivity().onBackPressed();
    }

    public interface OnSearchDeviceListener {
        void onDevicesFound(List<RemoteDevice> remoteDeviceList);
    }

}
