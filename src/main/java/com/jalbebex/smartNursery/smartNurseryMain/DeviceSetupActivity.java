/*
 * Guides the user through adding a humidifier as a chain of screens inside one activity, where
 * each step swaps the content view with setContentView and rebinds that screen's views. Control
 * runs from the intro screen to a device scan, then to a pick-list dialog filled by discovery
 * callbacks, then to a connect attempt whose success result opens the detected-device screen. From
 * there it runs to a network scan, a network list with a password dialog, and a success screen
 * that records the humidifier and opens the dashboard. One Dialog field serves as both the pick
 * list and the connecting spinner, and the activity is registered for discovery callbacks only
 * while resumed.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalbebex.framework.provisioning.WifiConfig;
import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.connectivity.ConnectivityService;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback.ConnectEvent;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback.ConnectResult;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.List;

public class DeviceSetupActivity extends Activity implements OnClickListener, DiscoveryCallback {
    Intent dashBoardIntent;
    ImageView researchDeviceImage;
    /**
     * showSearchDevice binds these views, and the Cancel handlers of both dialogs use them later,
     * so they hold the scan screen's views only after that screen has been shown.
     */
    TextView tryAgainText, deviceName;
    private EditText etdeviceName;
    /**
     * Created while the activity is constructed on the main thread, so the delayed network-list
     * step it posts runs back on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Delay in milliseconds passed to postDelayed before the network list replaces the scanning
     * screen: 1000 gives one second.
     */
    int timeDelaySearchNetwork = 1000;
    private ListView lvWifiList;
    private ImageView imgAnim;
    /**
     * Created once in onCreate and reused by showSelectDeviceDialog and connectToDevice, each of
     * which only swaps its content view.
     */
    private Dialog dialog;
    /**
     * Holds the matching device names for the current scan. showSearchDevice replaces it with an
     * empty adapter, so each new search starts from an empty list.
     */
    private ArrayAdapter lvAdapter;
    private DeviceDatabase deviceManager;
    /**
     * Set by connectToDevice from the name picked in the list, and shown later by
     * showDeviceDetected.
     */
    private String selectedDevice;
    private static int count = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("DeviceSetupActivity", "onCreate()");
        AppLog.logNavigation("DeviceSetupActivity", "onCreate");
        // Removing the title has to happen before any content is set, which is why this comes
        // ahead of showSetupScreen.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        showSetupScreen();
        deviceManager = DeviceDatabase.getInstance();
        dialog = new Dialog(this);
        // Title removal on the dialog likewise has to precede its first setContentView, which
        // happens later in showSelectDeviceDialog or connectToDevice.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

    }

    @Override
    public void onClick(View v) {
        // One listener serves the buttons of every screen, because each screen method sets this
        // activity as the listener for the views it inflates. Ids not listed do nothing.
        switch (v.getId()) {
            case R.id.btn_setupdevice_next:
                showSearchDevice();
                break;
            case R.id.btn_wifisearch:
                showSearchNetworks();
                if (animImage != null) {
                    animImage.clearAnimation();
                }
                break;
            case R.id.btn_setupsuccess_getstarted:
                SharedPreferenceManager.getInstance(DeviceSetupActivity.this);
                SharedPreferenceManager.getInstance().addHumidifier(1);
                dashBoardIntent = new Intent(getApplicationContext(), DashBoardActivity.class);
                // NEW_TASK together with CLEAR_TASK drops this setup flow and everything below it
                // from the back stack, so Back from the dashboard cannot return here.
                dashBoardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(dashBoardIntent);
                finish();
                break;
            case R.id.btn_devicedetected_next:
                onDetectedNext();
                break;
            // Both cancel buttons leave through onBackPressed, so the reverse slide animation
            // plays.
            case R.id.btn_searchdevice_cancel:
                this.onBackPressed();
                break;
            // Try again reruns the scan with a freshly inflated layout and an empty device list.
            case R.id.tv_searchdevice_tryagain:
                showSearchDevice();
                break;
            case R.id.btn_devicedetected_cancel:
                this.onBackPressed();
                break;
            default:
                break;
        }
    }

    /**
     * Binds the scan screen, starts the spinner with an empty name list, and asks the service to
     * look for nearby devices. Results arrive asynchronously through onDevicesFound.
     */
    private void showSearchDevice() {
        Log.d("DeviceSetupActivity", "Searching for humidifier devices");
        setContentView(R.layout.activity_searchdevice);
        TextView tvBarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        TextView tvCancel = (TextView) findViewById(R.id.btn_searchdevice_cancel);
        tryAgainText = (TextView) findViewById(R.id.tv_searchdevice_tryagain);
        researchDeviceImage = (ImageView) findViewById(R.id.iv_researchdevice);
        deviceName = (TextView) findViewById(R.id.tv_deviceName);
        tvCancel.setOnClickListener(this);
        tryAgainText.setOnClickListener(this);
        tvBarTitle.setText(R.string.setup_device);
        imgAnim = (ImageView) findViewById(R.id.anim_image);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.image_rotate);
        imgAnim.startAnimation(anim);
        lvAdapter = new ArrayAdapter(getApplicationContext(), R.layout.activity_devicelist, R.id.device_list);
        // A failed scan request is only logged. The spinner keeps turning and no dialog appears
        // unless a discovery callback arrives later.
        try {
            ConnectivityService.getInstance2().findNearbyDevices3(
                    ConnectionType.WI_FI_HUBBLE, 10000);
        } catch (CodedException e) {
            Log.d("DeviceSetupActivity", "Exception while scanning for devices");
            e.printStackTrace();
        }

    }

    /**
     * Stops the running discovery before connecting, then builds a WifiConfig from the chosen name
     * and the stored api_key preference, which is null when unset, and asks the service to
     * connect. The outcome comes back through onConnectResult. Meanwhile the shared dialog shows a
     * spinner whose Cancel button switches the scan screen to the no-device state with Try again
     * visible.
     */
    private void connectToDevice(String selectedDeviceName) {
        Log.d("DeviceSetupActivity", "Selected device: " + selectedDeviceName);
        selectedDevice = selectedDeviceName;
        ConnectivityService.getInstance2().stopDiscoveryProcess2(ConnectionType.WI_FI_HUBBLE);
        WifiConfig config = new WifiConfig();
        // The network name is passed wrapped in double quotes
        config.setSsid("\"" + selectedDeviceName + "\"");
        config.apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);

        ConnectivityService.getInstance2().connectDevice(ConnectionType.WI_FI_HUBBLE, config);
        researchDeviceImage.setVisibility(View.VISIBLE);
        dialog.setContentView(R.layout.dialog_devicefound);
        dialog.setCancelable(false);
        final ImageView loadImage = (ImageView) dialog.findViewById(R.id.iv_loadimage);
        loadImage.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_rotate));
        Button btnCancel = (Button) dialog.findViewById(R.id.selectdialog_btn_cancel);
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deviceName.setText(getString(R.string.no_device_found));
                deviceName.setTextColor(Color.RED);
                researchDeviceImage.setVisibility(View.VISIBLE);
                tryAgainText.setVisibility(View.VISIBLE);
                loadImage.clearAnimation();
            }
        });
        dialog.show();
    }

    /**
     * First screen of the flow; its Next button leads to showSearchDevice through onClick.
     */
    private void showSetupScreen() {
        setContentView(R.layout.activity_setupdevice);
        TextView tvBarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        TextView tvNext = (TextView) findViewById(R.id.btn_setupdevice_next);
        tvNext.setOnClickListener(this);
        tvBarTitle.setText(getString(R.string.setup_device));
    }

    /**
     * Reached only from a SUCCESS connect result. It shows the selected name and wires Next to the
     * network search and Cancel to leaving the activity.
     */
    private void showDeviceDetected() {
        Log.d("DeviceSetupActivity", "Device detected: " + selectedDevice);
        setContentView(R.layout.activity_devicedetected);
        TextView tvBarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        Button btnNext = (Button) findViewById(R.id.btn_devicedetected_next);
        TextView btnCancel = (TextView) findViewById(R.id.btn_devicedetected_cancel);
        TextView tvDeviceID = (TextView) findViewById(R.id.tv_deviceid);
        tvDeviceID.setText(selectedDevice);
        btnNext.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        tvBarTitle.setText(R.string.setup_device);
    }

    private void onDetectedNext() {
        showSearchNetworks();
    }

    /**
     * Starts another scan for the same connection type, then after timeDelaySearchNetwork
     * milliseconds replaces the screen with the network list, whatever the scan returned.
     */
    private void showSearchNetworks() {
        Log.d("DeviceSetupActivity", "Searching for wifi networks ");
        setContentView(R.layout.activity_searchnetworks);
        TextView tvBarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        Button btnSearchNetworks = (Button) findViewById(R.id.btn_searchnetworks);
        final ImageView ivWifi = (ImageView) findViewById(R.id.searchnetworks_wifi);
        Animation anim = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.image_rotate);
        ivWifi.startAnimation(anim);
        try {
            ConnectivityService.getInstance2().findNearbyDevices3(
                    ConnectionType.WI_FI_HUBBLE, 10000);
        } catch (CodedException e) {
            Log.d("DeviceSetupActivity", "Exception while scanning for devices");
            e.printStackTrace();
        }

        // Show the network list once the search delay has passed
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Removes any still-pending posts of this same runnable instance; each call to
                // showSearchNetworks builds a new runnable.
                handler.removeCallbacks(this);
                showWifiList();
                ivWifi.clearAnimation();
            }
        };

        handler.postDelayed(runnable, timeDelaySearchNetwork);
        tvBarTitle.setText(getString(R.string.setup_device));
    }

    /**
     * Lists five fixed access point names. Tapping any row opens a password dialog whose Submit
     * moves on to the success screen.
     */
    private void showWifiList() {
        setContentView(R.layout.activity_wifilist);
        TextView tvBarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        lvWifiList = (ListView) findViewById(R.id.lv_wifilist);
        tvBarTitle.setText(getString(R.string.setup_device));
        String items[] = {"Home Access Point 1", "Home Access Point 2",
                "Home Access Point 3", "Home Access Point 4", "Home Access Point 5"};
        ArrayAdapter arrayAdapter = new ArrayAdapter(getApplicationContext(), R.layout.item_wifilist, R.id.tv_wifiitemlist, items);
        lvWifiList.setAdapter(arrayAdapter);
        lvWifiList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new dialog is built for each tap, separate from the shared dialog field. It is
                // not cancelable, so only Cancel or Submit closes it.
                final Dialog dialog = new Dialog(DeviceSetupActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_wifi_password);
                dialog.setCancelable(false);
                TextView tvCancel = (TextView) dialog.findViewById(R.id.tv_dialog_cancel);
                TextView tvSubmit = (TextView) dialog.findViewById(R.id.tv_dialog_submit);
                final EditText etPassword = (EditText) dialog.findViewById(R.id.et_dialog_passwod);
                CheckBox cb = (CheckBox) dialog.findViewById(R.id.cb_dailog);
                tvCancel.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                tvSubmit.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        showSetupSuccess();
                    }
                });
                cb.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked shows the password as plain text, and unchecked masks it again.
                        if (((CheckBox) v).isChecked())
                            etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        else
                            etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Final screen of the flow; its Get started button is handled in onClick, which stores the
     * humidifier and opens the dashboard.
     */
    private void showSetupSuccess() {
        setContentView(R.layout.activity_setup_success);
        TextView tvBarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        Button tvGetStarted = (Button) findViewById(R.id.btn_setupsuccess_getstarted);
        etdeviceName = (EditText) findViewById(R.id.device_name_edit_text);
        tvGetStarted.setOnClickListener(this);
        tvBarTitle.setText(getString(R.string.setup_device));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so this activity is the discovery callback
        // only between onResume and onPause.
        ConnectivityService.getInstance2().unRegisterDiscoveryCallback(
                ConnectionType.WI_FI_HUBBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConnectivityService.getInstance2().registerDiscoveryCallback(ConnectionType.WI_FI_HUBBLE,
                this);
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("DeviceSetupActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Plays the reverse slide after the default back handling finishes the activity.
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onDevicesFound(List<RemoteDevice> devices) {
        // An empty result is ignored. Otherwise only names starting with "Humidifier" are appended
        // to the current adapter: a result holding "Humidifier A" and "Lamp" adds just "Humidifier
        // A". The pick list is then shown or refreshed even if no name matched.
        if (devices.size() > 0) {
            for (RemoteDevice rd : devices) {
                if (rd.getDeviceName() != null && rd.getDeviceName().startsWith("Humidifier")) {
                    lvAdapter.add(rd.getDeviceName());
                }
            }
            showSelectDeviceDialog();
        }
    }


    @Override
    public void onConnectEvent(ConnectEvent event, RemoteDevice device) {

    }

    @Override
    public void onConnectResult(ConnectResult result) {
        // Only SUCCESS acts, by closing the connecting dialog and moving to the detected-device
        // screen. Any other result leaves the spinner dialog showing.
        switch (result) {
            case SUCCESS:
                if (dialog != null) {
                    dialog.dismiss();
                    showDeviceDetected();
                }
                break;

            default:
                break;
        }

    }

    @Override
    public void onDiscoveryFinished() {
    }

    @Override
    public void onDeviceData(String deviceId, Object object, RemoteDevice rd) {

    }

    private ImageView animImage;

    private void showSelectDeviceDialog() {
        // While the shared dialog is already showing, as either the pick list or the connecting
        // spinner, new results only refresh the adapter. Otherwise the dialog is rebuilt as the
        // pick list bound to lvAdapter.
        if (dialog != null && !dialog.isShowing()) {
            dialog.setContentView(R.layout.dialog_selectdevice);
            dialog.setCancelable(false);
            Button btnCancel = (Button) dialog.findViewById(R.id.selectdialog_btn_cancel);
            final ListView deviceList = (ListView) dialog.findViewById(R.id.selectdialog_lv);
            deviceList.setAdapter(lvAdapter);
            deviceList.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // This local name hides the field; connectToDevice copies the value into the
                    // field.
                    String selectedDevice = (String) deviceList.getItemAtPosition(position);
                    dialog.dismiss();
                    connectToDevice(selectedDevice);
                }
            });
            btnCancel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    deviceName.setText(getString(R.string.no_device_found));
                    deviceName.setTextColor(Color.RED);
                    researchDeviceImage.setVisibility(View.VISIBLE);
                    // Cancel hides the scan spinner and offers Try again, which restarts the
                    // search with a fresh list.
                    imgAnim.setVisibility(View.GONE);
                    tryAgainText.setVisibility(View.VISIBLE);
                }
            });
            dialog.show();
            // The scan spinner stops once the pick list is on screen.
            imgAnim.clearAnimation();
        } else {
            lvAdapter.notifyDataSetChanged();
        }
    }
}
