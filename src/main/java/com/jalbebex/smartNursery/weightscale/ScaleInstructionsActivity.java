/*
 * Guides the user through setting up a weight scale over BLE: a two-page instruction pager, then a
 * filtered ten-second scan, a dialog for picking a device, a connect screen, and a pairing
 * exchange driven by callbacks from ConnectivityService and BleManager. pairingState decides which
 * callbacks act; for example, device lists are shown only during SCAN. Each characteristic reply
 * handled in onDeviceData issues the next read or write, so the steps run as a chain: MAC,
 * firmware version, password, account ID, random number, verification code, time, disconnect.
 * Layouts are swapped whole with setContentView, so view fields refer to whichever layout was set
 * last.
 */
package com.jalbebex.smartNursery.weightscale;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanFilter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.core.connectivityManager.BleManager;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.framework.service.connectivity.ConnectivityService;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class ScaleInstructionsActivity extends AppCompatActivity implements View.OnClickListener, DiscoveryCallback {

    /**
     * Static so that ScaleSlider's page listener can show or hide it; it refers to the view of the
     * most recently created instance of this activity.
     */
    public static TextView startPairingButton;
    private TextView cancelPairingButton, tryAgainButton, deviceNameText;
    private ViewPager viewPager;
    private ScaleSlider scaleSlider;
    private InstructionsPagerAdapter pagerAdapter;
    private String deviceName = "";
    private BluetoothAdapter bluetoothAdapter;

    /**
     * NONE means idle or cancelled, SCAN means the scan is running, CONNECT means a device was
     * chosen, and DONE means pairing finished.
     */
    private enum PairingState {NONE, SCAN, CONNECT ,DONE};

    /**
     * Kept in the reverse of the byte order of the A0 frame; the A1 handler XORs it with
     * randomBytes.
     */
    private byte[] passwordBytes = new byte[4];
    private byte[] randomBytes = new byte[4];
    /**
     * Holds command byte 0x20 followed by four bytes, each the XOR of a password byte and a random
     * byte.
     */
    private byte[] verificationCode = new byte[5];

    private boolean bleConnected = false;
    /**
     * This class only ever sets it to 0; while it is 0, the A1 handler reloads the password from
     * preferences.
     */
    private int pairingStep;

    Handler handler = new Handler();
    int delayMillis = 1000;
    /**
     * Stays -1 until an A1 frame supplies the mode, which is then passed to the success screen.
     */
    private int scaleMode = -1;
    private ImageView animImage;
    /**
     * Backs the dialog's adapter and is only ever appended to, so addresses pile up for the life
     * of the activity.
     */
    private ArrayList<String> deviceNames = new ArrayList<>();
    private Dialog deviceDialog;
    private ArrayAdapter deviceAdapter;

    private String macAddress, firmwareVersion;
    private PairingState pairingState = PairingState.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.logNavigation("ScaleInstructionsAct", "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scaleinstructions);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        TextView title = (TextView) findViewById(R.id.tv_toolbar_title);
        title.setText(getString(R.string.setup_device));
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        viewPager = (ViewPager)findViewById(R.id.viewPager);
        pagerAdapter = new InstructionsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        scaleSlider = (ScaleSlider)findViewById(R.id.scaleslider);
        // The slider registers itself as the pager's page listener, which moves its dots and
        // toggles startPairingButton.
        scaleSlider.setViewPager(viewPager);
        startPairingButton = (TextView) findViewById(R.id.startPairing);
        startPairingButton.setOnClickListener(this);

        cancelPairingButton = (TextView) findViewById(R.id.canclePairing);
        cancelPairingButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        Intent intent;
        switch (view.getId()) {
            case R.id.startPairing:
            // Try again takes the same path, which rebuilds the search layout and starts a new
            // scan.
            case R.id.tv_searchdevice_tryagain:
                if (bluetoothAdapter.isEnabled()) {
                    startDeviceScan();
                    EventParams eventParams = new EventParams();
                    AnalyticsTracker.getInstance().logEvent("ScanScale", "Scan_scale", eventParams);

                } else {
                    // Only asks the system to turn Bluetooth on; no scan starts here, so the user
                    // taps again once it is on.
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 0);
                }
                break;
            case R.id.canclePairing:
                intent = new Intent(this, DashBoardActivity.class);
                // Clears this task first, so Back from the dashboard does not return to setup.
                finishAffinity();
                startActivity(intent);
                break;

            // This button exists only on the pairing layout set by showPairingScreen.
            case R.id.txtCancelPairing:
                finish();
                break;
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Discovery callbacks are registered only between onResume and onPause.
        ConnectivityService.getInstance2().registerDiscoveryCallback(ConnectionType.BLE, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectivityService.getInstance2().unRegisterDiscoveryCallback(ConnectionType.BLE);
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("ScaleInstructionsAct", "onDestroy");
        super.onDestroy();
        // Runs on every exit, including the finish() after a successful pairing, so the GATT link
        // is closed then too.
        BleManager.getInstance().closeGatt();
    }

    @Override
    public void onDevicesFound(final List<RemoteDevice> devices) {
        // Ignores device reports once a device has been picked (CONNECT) or the search was
        // cancelled (NONE); the dialog work is posted to the UI thread.
        if (pairingState == PairingState.SCAN) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showDeviceList(devices);
                }
            });
        }
    }

    @Override
    public void onConnectEvent(ConnectEvent connectEvent, RemoteDevice device) {

        switch (connectEvent) {
            case BLE_CONNECT_SUCCESS:
                bleConnected = true;
                break;

            case BLE_CONNECT_FAILURE:
                bleConnected = false;
                pairingState = PairingState.NONE;
                showSetupFailed();
                break;

            case BLE_SCAN_FINISHED:
                // Acts only when the scan ends with nothing listed; it shows Try again and stops
                // the spinner.
                if (pairingState == PairingState.SCAN && deviceNames.size() == 0) {
                    tryAgainButton.setVisibility(View.VISIBLE);
                    deviceNameText.setText("No Device found!");
                    if (animImage != null && animImage.getVisibility() == View.VISIBLE) {
                        animImage.clearAnimation();
                        animImage.setVisibility(View.GONE);
                    }
                }
                break;

            case BLE_GATT_SERVICES_AVAILABLE:
                Log.d("ScaleInstructionsAct", "Gatt services available");
                // First link of the pairing chain; the value comes back through onDeviceData with
                // dataId "00002a25".
                BleManager.getInstance().readCharacteristic("0000180a-0000-1000-8000-00805f9b34fb",
                        "00002a25-0000-1000-8000-00805f9b34fb");
                break;

            case BT_DISABLED:
                Log.d("ScaleInstructionsAct", "BT is disabled");
                bleConnected = false;
                pairingState = PairingState.NONE;

                // Dismissed before showSetupFailed finishes the task, so the dialog does not
                // outlive the activity.
                if (deviceDialog != null && deviceDialog.isShowing()) {
                    deviceDialog.dismiss();
                }

                showSetupFailed();
                break;
        }
    }

    private void showSetupFailed() {
        pairingState = PairingState.NONE;

        if (animImage != null && animImage.getVisibility() == View.VISIBLE) {
            animImage.clearAnimation();
            animImage.setVisibility(View.GONE);
        }

        Toast.makeText(this, getString(R.string.setup_failed), Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, DashBoardActivity.class);
        finishAffinity();
        startActivity(intent);
    }

    @Override
    public void onConnectResult(ConnectResult connectResult) {

    }

    @Override
    public void onDeviceData(String dataId, Object data, RemoteDevice device) {
        // The cases match the first eight characters of the characteristic UUIDs requested in this
        // class.
        switch (dataId) {
            case "00002a25":
                Log.d("ScaleInstructionsAct", "MAC address received");
                byte[] rawData = (byte[]) data;
                // Assumes rawData has an even length, because the loop below copies two bytes at a
                // time.
                byte[] macBytes = new byte[rawData.length];

                // Copies two-byte pairs from the end to the front and keeps each pair's order; for
                // example, text bytes "AABBCC" become "CCBBAA".
                for (int i=rawData.length-1, j=0; i>=0; i-=2, j+=2) {
                    macBytes[j] = rawData[i-1];
                    macBytes[j+1] = rawData[i];
                }
                macAddress = new String(macBytes);

                // Read firmware version
                BleManager.getInstance().readCharacteristic("0000180a-0000-1000-8000-00805f9b34fb",
                        "00002a26-0000-1000-8000-00805f9b34fb");
                break;

            case "00002a26":
                Log.d("ScaleInstructionsAct", "Firmware version received");
                byte[] firmwareBytes = (byte[]) data;
                // Turning on notifications for 8a82 next lets the scale push its A0 password
                // frame.
                firmwareVersion = new String(firmwareBytes);

                // Turn on notifications of DATA
                BleManager.getInstance().setCharacteristicNotification("00008a82-0000-1000-8000-00805f9b34fb",
                        true, false);
                break;

            case "00008a82":

                // Handle based on response to pairing steps
                byte[] indData = (byte[]) data;
                // Formats the first byte as two uppercase hex digits; for Byte the formatter adds
                // 256 to negative values, so 0xA0 (-96) gives "A0".
                switch (String.format("%02X",indData[0])) {
                    case "A0":

                        // Receive password
                        Log.d("ScaleInstructionsAct", "Password Received");

                        // Frame bytes 1 to 4 are stored reversed; for example, a frame 01 02 03 04
                        // gives passwordBytes {04, 03, 02, 01}.
                        passwordBytes[0] = indData[4];
                        passwordBytes[1] = indData[3];
                        passwordBytes[2] = indData[2];
                        passwordBytes[3] = indData[1];
                        // Obtains the instance with this activity's context before the no-argument
                        // getInstance call that follows.
                        SharedPreferenceManager.getInstance(this);
                        String encodePassword = Base64.encodeToString(passwordBytes, Base64.DEFAULT);
                        // stored per scale (by its MAC), so pairing a second scale keeps the first one's password
                        SharedPreferenceManager.getInstance().putString2("Password" + macAddress, encodePassword);
                        Log.d("ScaleInstructionsAct", "write account ID");
                        // Sends a fixed five-byte command starting with 0x21; the scale
                        // acknowledges it on 8a81 with first byte 21.
                        BleManager.getInstance().writeCharacteristic("00008a81-0000-1000-8000-00805f9b34fb",
                                new byte[] {0x21,0x4B,0x09,0x08,0x78});
                        break;

                    case "A1":

                        // Receive random number and prepare to write code - Password pairing
                        Log.d("ScaleInstructionsAct", "Random number received");

                        // Extract Random number from data
                        randomBytes[0] = indData[4];
                        // Reversed in the same way as the password, so index k of each array lines
                        // up with the same frame byte.
                        randomBytes[1] = indData[3];
                        randomBytes[2] = indData[2];
                        randomBytes[3] = indData[1];

                        // Get the scale mode
                        scaleMode = indData[5];

                        // The A0 step has already stored the password under this MAC, so reading
                        // it back here finds it when pairing runs in order.
                        if (pairingStep == 0) {
                            // Get password from storage if it is stored else disconnect
                            String password = SharedPreferenceManager.getInstance().getString("Password" + macAddress, null);
                            if (password != null) {
                                passwordBytes = Base64.decode(password, Base64.DEFAULT);
                            } else {
                                // Password not found, disconnect
                                onConnectEvent(ConnectEvent.BLE_CONNECT_FAILURE, null);
                                return;
                            }
                        }

                        // Get verification code and write to device after 1 second
                        verificationCode[0] = 0x20;
                        // Example: password frame bytes 01 02 03 04 and random frame bytes 10 20
                        // 30 40 give the code 20 11 22 33 44, so each byte pairs the same frame
                        // positions.
                        verificationCode[1] = (byte) (passwordBytes[3]^randomBytes[3]);
                        verificationCode[2] = (byte) (passwordBytes[2]^randomBytes[2]);
                        verificationCode[3] = (byte) (passwordBytes[1]^randomBytes[1]);
                        verificationCode[4] = (byte) (passwordBytes[0]^randomBytes[0]);

                        Log.d("ScaleInstructionsAct", "Write verification code");
                        // The runnable reads verificationCode when it runs one second later, not
                        // at this point.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BleManager.getInstance().writeCharacteristic("00008a81-0000-1000-8000-00805f9b34fb",
                                        verificationCode);
                            }
                        }, 1000);
                        break;
                }
                break;

            case "00008a81":
                byte[] status = (byte[]) data;
                switch (String.format("%02X", status[0])) {
                    case "21":

                        // Write account id success
                        Log.d("ScaleInstructionsAct", "Write account ID success");

                        // Enable notification to read status
                        Log.d("ScaleInstructionsAct", "Read random number from device");
                        // After the account ID is acknowledged, notifications on 8a82 are enabled
                        // so the A1 random-number frame arrives.
                        BleManager.getInstance().setCharacteristicNotification("00008a82-0000-1000-8000-00805f9b34fb",
                                true, false);
                        break;

                    case "20":

                        // Verification is success
                        Log.d("ScaleInstructionsAct", "Verification is success");

                        // Get Time in hexadecimal string
                        Calendar scepoch = Calendar.getInstance();
                        // Fixes the reference point for the scale's clock; Calendar months are
                        // zero-based, and the field not set here (milliseconds) keeps its current
                        // value.
                        scepoch.set(2010, 1, 1, 0, 0, 0);

                        long scepochms = scepoch.getTimeInMillis();

                        // Whole seconds elapsed since that reference point, truncated by integer
                        // division.
                        long diffsec = (System.currentTimeMillis() - scepochms) / 1000;

                        // For a non-negative count this gives the same value as
                        // BigInteger.valueOf(diffsec).
                        BigInteger bigInt = new BigInteger(Long.toHexString(diffsec), 16);

                        // Prepare payload to write time
                        byte[] timeBytes = bigInt.toByteArray();
                        byte[] payload = new byte[timeBytes.length+1];
                        payload[0] = 0x02;
                        // Reverses into little-endian after the 0x02 command byte; for example,
                        // 300 s = 0x12C gives {01, 2C} and payload {02, 2C, 01}.
                        for (int i=timeBytes.length-1, j=1; i>=0; i--, j++) {
                            payload[j] = timeBytes[i];
                        }

                        // Write time
                        Log.d("ScaleInstructionsAct", "Write time offset");
                        BleManager.getInstance().writeCharacteristic("00008a81-0000-1000-8000-00805f9b34fb", payload);
                        break;

                    case "02":
                        // Writing time offset success
                        Log.d("ScaleInstructionsAct", "Writing time offset success");

                        // Send Disconnect command
                        byte[] disconnectData = {0x22};
                        Log.d("ScaleInstructionsAct", "Send Disconnect command");
                        // The scale acknowledges the disconnect with first byte 22, which
                        // completes pairing below.
                        BleManager.getInstance().writeCharacteristic("00008a81-0000-1000-8000-00805f9b34fb",
                                disconnectData);
                        break;

                    case "22":
                        // Pairing success
                        Log.d("ScaleInstructionsAct", "Pairing success");
                        // Resets pairingStep and marks DONE before handing MAC, firmware and mode
                        // to the success screen; finish() then triggers onDestroy, which closes
                        // GATT.
                        pairingStep = 0;
                        pairingState = PairingState.DONE;

                        // Show setup success screen
                        Intent intent = new Intent(this, SmartScaleSetupSuccess.class);
                        intent.putExtra("mac_address", macAddress);
                        intent.putExtra("firmware_version", firmwareVersion);
                        intent.putExtra("Scale_mode", scaleMode);
                        startActivity(intent);
                        finish();
                        break;

                }
                break;
        }
    }

    @Override
    public void onDiscoveryFinished() {
    }

    /**
     * Two pages, each built from its index; the count matches the two dots in ScaleSlider.
     */
    private class InstructionsPagerAdapter extends FragmentStatePagerAdapter {

        public InstructionsPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            return ScaleInstructionsSlideShowFragment.newInstance(i);
        }

        @Override
        public int getCount() {
            // ScaleSlider.setCurrentSelection throws for any position above 1, so this count must
            // not exceed its two dots.
            return 2;
        }
    }

    private void startDeviceScan() {
        // Replaces the instruction layout, so startPairingButton and the pager are no longer on
        // screen.
        setContentView(R.layout.activity_searchdevice);
        animImage = (ImageView) findViewById(R.id.anim_image);

        TextView title = (TextView) findViewById(R.id.tv_toolbar_title);
        TextView cancelButton = (TextView) findViewById(R.id.btn_searchdevice_cancel);
        tryAgainButton = (TextView)findViewById(R.id.tv_searchdevice_tryagain);
        deviceNameText = (TextView)findViewById(R.id.tv_deviceName);
        tryAgainButton.setOnClickListener(this);
        title.setText(getString(R.string.setup_device));

        Animation animRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_rotate);
        animImage.startAnimation(animRotate);

        // Build scan filters on the scale's service UUID
        if (Build.VERSION.SDK_INT < 21) {
            UUID[] filterUuids = new UUID[1];
            filterUuids[0] = UUID.fromString("00007802-0000-1000-8000-00805f9b34fb");
            BleManager.getInstance().setServiceUuids(filterUuids);
        } else {
            ScanFilter filter = new ScanFilter.Builder().setServiceUuid(
                    new ParcelUuid(UUID.fromString("00007802-0000-1000-8000-00805f9b34fb"))).build();
            List<ScanFilter> scanFilter = new ArrayList<ScanFilter>();
            scanFilter.add(filter);
            BleManager.getInstance().setScanFilters(scanFilter);
        }

        try {
            // Scans for 10000 ms; pairingState becomes SCAN only if the call does not throw, and
            // otherwise stays NONE so device reports are ignored.
            ConnectivityService.getInstance2().findNearbyDevices3(ConnectionType.BLE, 10000L);
            pairingState = PairingState.SCAN;
        } catch (CodedException codedException) {
            pairingState = PairingState.NONE;
            codedException.printStackTrace();
        }

        // Cancelling abandons setup and clears the task before opening the dashboard.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pairingState = PairingState.NONE;
                Intent intent = new Intent(ScaleInstructionsActivity.this, DashBoardActivity.class);
                finishAffinity();
                startActivity(intent);
            }
        });
    }

    private void showPairingScreen(RemoteDevice device) {
        setContentView(R.layout.activity_paringscale);
        TextView title = (TextView) findViewById(R.id.tv_toolbar_title);
        TextView cancelPairing = (TextView) findViewById(R.id.txtCancelPairing);
        cancelPairing.setOnClickListener(this);
        title.setText(getString(R.string.setup_device));

        animImage = (ImageView) findViewById(R.id.anim_image);
        Animation animRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_rotate);
        animImage.startAnimation(animRotate);

        // Sets CONNECT after connecting; the BLE_GATT_SERVICES_AVAILABLE event later starts the
        // pairing chain.
        ConnectivityService.getInstance2().connectDevice(ConnectionType.BLE, device);
        pairingState = PairingState.CONNECT;
    }

    private void showDeviceList(final List<RemoteDevice> devices) {
        // The dialog is built on the first report only; later reports merge new addresses into the
        // existing list.
        if (deviceDialog == null) {

            deviceDialog = new Dialog(this);
            deviceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deviceDialog.setContentView(R.layout.dialog_selectdevice);
            deviceDialog.setCancelable(false);

            for (int i=0; i<devices.size(); i++) {
                deviceNames.add(devices.get(i).getDeviceAddress());
            }

            Button deviceCancelButton = (Button)deviceDialog.findViewById(R.id.selectdialog_btn_cancel);
            ListView deviceList = (ListView)deviceDialog.findViewById(R.id.selectdialog_lv);
            // The adapter wraps deviceNames, and each row shows an address string.
            deviceAdapter = new ArrayAdapter<>(getApplicationContext(),
                    R.layout.activity_devicelist, R.id.device_list, deviceNames);
            deviceList.setAdapter(deviceAdapter);

            deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    pairingState = PairingState.CONNECT;
                    // Discovery is stopped before connecting, and the state changes first so late
                    // reports are dropped.
                    ConnectivityService.getInstance2().stopDiscoveryProcess2(ConnectionType.BLE);

                    // Start animation etc
                    RemoteDevice selectedDevice = new RemoteDevice();
                    selectedDevice.setDeviceAddress(deviceNames.get(position));
                    showPairingScreen(selectedDevice);
                    deviceDialog.dismiss();
                }
            });

            deviceCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // NONE makes later scan reports and the scan-finished event do nothing; the
                    // dialog object is kept.
                    deviceDialog.dismiss();
                    animImage.setVisibility(View.GONE);
                    pairingState = PairingState.NONE;
                }
            });

            deviceDialog.show();
            // Stop back ground animation
            animImage.clearAnimation();
            animImage.setVisibility(View.GONE);
        } else {
            for (RemoteDevice device : devices) {
                // Adds only addresses that are not already listed, so repeated reports do not
                // duplicate rows.
                if (deviceAdapter.getPosition(device.getDeviceAddress()) == -1) {
                    deviceAdapter.add(device.getDeviceAddress());
                    if (!deviceNames.contains(device.getDeviceAddress())) {
                        deviceNames.add(device.getDeviceAddress());
                    }
                }
            }
            deviceAdapter.notifyDataSetChanged();
        }
    }
}
