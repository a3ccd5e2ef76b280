/*
 * Walks the user through finding and joining a Wi-Fi humidifier or air purifier. It picks one of
 * three intro layouts from DeviceInfo's type, then replaces the whole content view as the flow
 * advances: intro, a search screen with a spinner, a chooser dialog and a connecting dialog, then
 * a detected screen. Results come back from ConnectivityService through the DiscoveryCallback
 * methods, which are registered in onResume and dropped in onPause. Picking a network joins it, a
 * successful join starts a background registration retry loop, and the name, registration id and
 * parsed firmware version are finally handed to HumidifierConnectActivity. The view fields are
 * bound only when searchDevices inflates the search layout, so methods that touch them need that
 * screen first.
 */
package com.jalbebex.smartNursery.humidifier;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.provisioning.WifiConfig;
import com.jalbebex.framework.core.connectivityManager.ConnectivityDriver;
import com.jalbebex.framework.core.connectivityManager.camera.CameraRegistrar;
import com.jalbebex.framework.service.connectivity.ConnectivityService;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback.ConnectEvent;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.thermometer.fragments.BluetoothEnableFragment;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.FirmwareUpgradeHelper;
import com.jalbebex.smartNursery.utils.NetworkConstants;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.net.ConnectException;
import java.util.List;

public class HumidifierSetupActivity extends FragmentActivity implements View.OnClickListener, DiscoveryCallback,
        BluetoothEnableFragment.BluetoothEnableCallback {

    private final String TAG = "HumSetupActivity";

    /**
     * Bound by searchDevices and null until then, which is why onBluetoothEnabled checks
     * tryAgainText before using it.
     */
    private TextView deviceNameText, tryAgainText;
    private ImageView researchIcon;

    /**
     * deviceName is set when a network is picked in selectDevice; regId is written from the
     * registration thread in onConnectResult and read on the UI thread afterwards.
     */
    private String deviceName, regId;
    /**
     * Stays -1 until FirmwareUpgradeHelper reports a parsed version; it is passed on as the
     * fw_version extra either way.
     */
    private int firmwareVersion = -1;

    /**
     * Holds the names of matching networks for the current search; searchDevices makes a new
     * adapter each time, so duplicates are filtered only within one search.
     */
    private ArrayAdapter deviceAdapter;
    /**
     * deviceListDialog is non-null only while the chooser is open, so later discovery results
     * refresh it instead of opening a second one; deviceFoundDialog holds the connecting spinner.
     */
    private Dialog deviceListDialog, deviceFoundDialog;

    private ImageView animImage;
    private BluetoothEnableFragment bluetoothFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation(TAG, "onCreate");

        Log.d(TAG,"onCreate()");
        // Must come before setContentView, which each of the setup methods called below performs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // set transition animation
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // The air purifier layout skips checkWifiState, unlike both humidifier layouts; any type
        // other than HUM2 or AIR_PURIFIER, HUM1 included, gets the first humidifier layout.
        if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2) {
            setupHumidifierV2Layout();
        }else if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER){
            setupAirPurifierLayout();
        } else {
            setupHumidifierLayout();
        }

    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Cases fall through: the five next and try-again ids all start a fresh search, and the
        // three cancel ids share onBackPressed.
        switch (v.getId()) {
            case R.id.btn_setupdevice_next:
                // search for available devices
            case R.id.tv_searchdevice_tryagain:
                // search for available devices
            case R.id.tv_search_hum2_try_again:
                // search for available devices
            case R.id.activity_setup_air_bn_next:
                // search for available devices
            case R.id.activity_setup_hum_v2_bn_next:
                searchDevices();
                break;
            case R.id.btn_setupdevice_cancel:
                // close activity
            case R.id.activity_setup_hum_v2_bn_cancel:
            case R.id.activity_setup_air_bn_cancel:
                onBackPressed();
                break;
            case R.id.btn_devicedetected_next:
                // Hands the picked name, registration id and firmware version (still -1 if none
                // was parsed) to the connect step under these extra keys, then finishes so Back
                // does not return to this flow.
                Intent connectHumActivity = new Intent(HumidifierSetupActivity.this, HumidifierConnectActivity.class);
                connectHumActivity.putExtra("Humidifier_Name", deviceName);
                connectHumActivity.putExtra("reg_id", regId);
                connectHumActivity.putExtra("fw_version", firmwareVersion);
                startActivity(connectHumActivity);
                finish();
                break;
            case R.id.device_setup_toolbar_frame_back:
            case R.id.btn_devicedetected_cancel:
                onBackPressed();
                break;
            case R.id.btn_searchdevice_cancel:
                Intent dashboard = new Intent(HumidifierSetupActivity.this, DashBoardActivity.class);
                // finishAffinity closes this task's stacked activities first, so the dashboard
                // opens alone instead of on top of the setup chain.
                finishAffinity();
                startActivity(dashboard);
                break;
            default:
                break;
        }
    }

    private void setupHumidifierLayout() {
        Log.d(TAG,"Setup for humidifier ");
        setContentView(R.layout.activity_setup_humidifier);

        FrameLayout mBackButton = findViewById(R.id.device_setup_toolbar_frame_back);
        mBackButton.setOnClickListener(this);
        TextView titleText = findViewById(R.id.device_setup_toolbar_tv_title);
        TextView nextButton = findViewById(R.id.btn_setupdevice_next);
        TextView cancelButton = findViewById(R.id.btn_setupdevice_cancel);
        cancelButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        titleText.setText(getString(R.string.setup_device));
        // The Wi-Fi prompt appears as soon as the intro screen is shown, before the user can press
        // next.
        checkWifiState();
    }

    private void setupHumidifierV2Layout() {
        Log.d(TAG,"Setup for humidifier V2 ");
        setContentView(R.layout.activity_setup_humidifier_v2);

        FrameLayout mBackButton = findViewById(R.id.device_setup_toolbar_frame_back);
        mBackButton.setOnClickListener(this);
        TextView titleText = findViewById(R.id.device_setup_toolbar_tv_title);
        titleText.setText(getString(R.string.setup_device));
        TextView nextButton = findViewById(R.id.activity_setup_hum_v2_bn_next);
        TextView cancelButton = findViewById(R.id.activity_setup_hum_v2_bn_cancel);
        nextButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        ((TextView)findViewById(R.id.activity_setup_hum_v2_tv_description)).setText(R.string.setup_intro_humidifier_v2);
        checkWifiState();
    }
    private void setupAirPurifierLayout() {
        Log.d(TAG,"Setup for Air Purifier ");
        // No Wi-Fi check runs for this layout, so the radio state is not tested before an air
        // purifier search.
        setContentView(R.layout.activity_setup_air_purifier);

        FrameLayout mBackButton = findViewById(R.id.device_setup_toolbar_frame_back);
        mBackButton.setOnClickListener(this);
        TextView titleText = findViewById(R.id.device_setup_toolbar_tv_title);
        titleText.setText(getString(R.string.setup_device));
        TextView nextButton = findViewById(R.id.activity_setup_air_bn_next);
        TextView cancelButton = findViewById(R.id.activity_setup_air_bn_cancel);
        nextButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

    }

    public void checkWifiState() {

        WifiManager wifiManager;
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Any state other than enabled or enabling (disabled, disabling or unknown) shows the
        // prompt; setCancelable(false) means the user must pick cancel or turn on.
        if ((wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) && (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING))
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    R.style.style_dialog_checl_wifi));
            Spanned spanned;
            // Wraps the localized message in HTML so it renders in black text inside the themed
            // dialog.
            spanned = Html.fromHtml("<medium><font color='black'>" +
                    getResources().getString(R.string.enable_wifi_des)
                    + "</font></medium>");
            builder.setTitle(getResources().getString(R.string.enable_wifi))
                    .setMessage(spanned)
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.cancel),
                            (dialog, id) -> {
                                dialog.dismiss();
                                // Cancel ends the whole setup activity, not just the dialog.
                                finish();
                            })
                    .setPositiveButton(getResources().getString(R.string.turn_on),
                            (dialog, id) -> {
                                dialog.dismiss();
                                // Nothing waits for or re-checks the result, so the user can go on
                                // to the search screen while Wi-Fi is still coming up.
                                enableWifi();
                            });
            builder.create().show();
        } else {
            Log.e(TAG, "check wifi : On");
        }
    }

    private void enableWifi() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Asks the system to switch Wi-Fi on; the boolean result is not checked.
        wifiManager.setWifiEnabled(true);
    }

    @Override
    public void onLocationEnabled() {

    }

    @Override
    public void onBluetoothEnabled() {
        // The try-again view exists only after searchDevices has run; clicking it goes through
        // onClick back into searchDevices, restarting discovery now that Bluetooth is on.
        if(tryAgainText!=null){
            tryAgainText.performClick();
        }
    }

    /**
     * Passed to findNearbyDevices2; when the driver invokes it, this opens the full-screen
     * Bluetooth prompt unless the activity is finishing, and that fragment reports back through
     * onBluetoothEnabled.
     */
    private ConnectivityDriver.DeviceDiscoveryCallback bluetoothEnableCallback = () -> {
        if(!isFinishing()) {
            bluetoothFragment = BluetoothEnableFragment.newLocationInstance(true);
            bluetoothFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_FullScreen);
            bluetoothFragment.show(getSupportFragmentManager(), bluetoothFragment.getClass().getSimpleName());
        }
    };

    private void searchDevices() {
        Log.d(TAG,"Searching for humidifier devices");

        // Replaces the whole content view, so the earlier intro views are gone and the view fields
        // below are rebound to the search screen.
        setContentView(R.layout.activity_search_humidifier);

        FrameLayout mBackButton = findViewById(R.id.device_setup_toolbar_frame_back);
        mBackButton.setOnClickListener(this);
        TextView titleText = findViewById(R.id.device_setup_toolbar_tv_title);
        TextView cancelButton = findViewById(R.id.btn_searchdevice_cancel);
        tryAgainText = findViewById(R.id.tv_searchdevice_tryagain);
        researchIcon = findViewById(R.id.iv_researchdevice);
        deviceNameText = findViewById(R.id.tv_deviceName);
        cancelButton.setOnClickListener(this);
        tryAgainText.setOnClickListener(this);
        titleText.setText(R.string.setup_device);

        // HUM1 leaves the image as the layout sets it.
        if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2){
            researchIcon.setImageResource(R.drawable.hum_v2_instruction);
        }else if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER){
            researchIcon.setImageResource(R.drawable.ic_air_setup_done);
        }

        animImage = findViewById(R.id.anim_image);
        Animation animRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_rotate);
        animImage.startAnimation(animRotate);
        // A fresh adapter for each search; onDevicesFound fills it and showDeviceListDialog binds
        // it to the chooser.
        deviceAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.activity_devicelist, R.id.device_list);

        try {
            // Scans with the WI_FI_HUBBLE type, passing 10*1000L = 10000 and the Bluetooth prompt
            // callback; results arrive in onDevicesFound because onResume registered this
            // activity.
            ConnectivityService.getInstance2().findNearbyDevices2(ConnectionType.WI_FI_HUBBLE,10*1000L,bluetoothEnableCallback);
        } catch (CodedException e){
            // A CodedException is only logged: the spinner keeps turning and no not-found message
            // appears.
            AppLog.debug(TAG, "Exception while scanning for devices: " + e.getMessage());
        }
    }

    private void selectDevice(String humidifierName) {
        Log.d(TAG,"Selected device: " + humidifierName);

        deviceName = humidifierName;
        ConnectivityService.getInstance2().unregisterListener(ConnectionType.WI_FI_HUBBLE);
        // Unregistering dropped this listener; registered again to hear the join.
        ConnectivityService.getInstance2().registerDiscoveryCallback(ConnectionType.WI_FI_HUBBLE, this);
        WifiConfig config = new WifiConfig();
        // The SSID is wrapped in double quotes, so Humidifier-01 becomes "Humidifier-01".
        String ssid = "\"" + humidifierName + "\"";
        config.setSsid(ssid);
        // applyServerConfig fills the server fields of the config, and the stored api_key (null if
        // none was saved) is added before the join request goes out.
        CommonUtils.getInstance().applyServerConfig(config);
        String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
        config.apiKey = apiKey;
        // The outcome comes back later through onConnectEvent on failure and onConnectResult on
        // success.
        ConnectivityService.getInstance2().connectDevice(ConnectionType.WI_FI_HUBBLE, config);

        researchIcon.setVisibility(View.VISIBLE);
        if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2) {
            researchIcon.setImageResource(R.drawable.hum_v2_instruction);
        }else if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER){
            researchIcon.setImageResource(R.drawable.ic_air_setup_done);
        }
        // A new non-cancelable spinner dialog is made for each selection; the cancel button, a
        // connect failure or the end of registration dismisses it.
        deviceFoundDialog = new Dialog(HumidifierSetupActivity.this);
        deviceFoundDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        deviceFoundDialog.setContentView(R.layout.dialog_devicefound);
        deviceFoundDialog.setCancelable(false);
        ((TextView) deviceFoundDialog.findViewById(R.id.humidifier_id)).setText(deviceName);
        ImageView loadImage = deviceFoundDialog.findViewById(R.id.iv_loadimage);
        Animation animRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_rotate);
        loadImage.startAnimation(animRotate);

        Button cancelButton = deviceFoundDialog.findViewById(R.id.selectdialog_btn_cancel);
        // Cancel only puts this screen into the not-found state with try-again shown; it makes no
        // call to ConnectivityService.
        cancelButton.setOnClickListener(v -> {
            deviceFoundDialog.dismiss();
            deviceNameText.setText(AppContext.getContext().getResources().getString(R.string.hum_no_device_found));
            deviceNameText.setTextColor(Color.RED);
            researchIcon.setVisibility(View.VISIBLE);
            tryAgainText.setVisibility(View.VISIBLE);
            if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2) {
                researchIcon.setImageResource(R.drawable.hum_v2_instruction);
            }else if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER){
                researchIcon.setImageResource(R.drawable.ic_air_setup_done);
            }
            loadImage.clearAnimation();
        });

        deviceFoundDialog.show();
    }

    private void showDeviceDetected() {
        Log.d(TAG,"Device detected: " + deviceName);

        // Swaps to the detected screen, whose next button leads to HumidifierConnectActivity and
        // whose cancel goes back.
        setContentView(R.layout.activity_humidifier_detected);

        FrameLayout mBackButton = findViewById(R.id.device_setup_toolbar_frame_back);
        mBackButton.setOnClickListener(this);

        TextView titleText = findViewById(R.id.device_setup_toolbar_tv_title);
        Button nextButton = findViewById(R.id.btn_devicedetected_next);
        TextView cancelButton = findViewById(R.id.btn_devicedetected_cancel);

        ((TextView) findViewById(R.id.tv_deviceid)).setText(deviceName);

        nextButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        titleText.setText(R.string.setup_device);

        // Firmware is checked only after the device has been joined and registered.
        checkFirmwareVersion();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume so discovery callbacks reach this activity only while it is in the
        // foreground; selectDevice also re-registers in the middle of the flow.
        ConnectivityService.getInstance2().unRegisterDiscoveryCallback(ConnectionType.WI_FI_HUBBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ConnectivityService.getInstance2().registerDiscoveryCallback(ConnectionType.WI_FI_HUBBLE, this);
    }

    @Override
    public void onBackPressed() {
        // The cancel and back buttons route here, so they exit with the right-slide animation that
        // mirrors the left-slide set in onCreate.
        super.onBackPressed();
        // set transition animation
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onDeviceData(String s, Object o, RemoteDevice remoteDevice) {

    }

    @Override
    public void onConnectEvent(DiscoveryCallback.ConnectEvent connectEvent, RemoteDevice remoteDevice) {
        // if connect to Hubble device failed
        if (connectEvent == ConnectEvent.WIFI_CONNECT_FAILURE)
        {
            Log.d(TAG,"onConnectStatus" + connectEvent);
            // Failure is acted on only while a connecting dialog exists, that is after
            // selectDevice; the UI changes are posted with runOnUiThread.
            if (deviceFoundDialog != null) {
                deviceFoundDialog.dismiss();
                runOnUiThread( () -> {
                    Toast.makeText(HumidifierSetupActivity.this, getString(R.string.setup_failed), Toast.LENGTH_SHORT).show();
                    ImageView loadImage = deviceFoundDialog.findViewById(R.id.iv_loadimage);
                    loadImage.clearAnimation();
                    // Failure returns to the intro layout for the type, and for humidifiers that
                    // reruns checkWifiState.
                    if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2) {
                        setupHumidifierV2Layout();
                    }else if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER){
                        setupAirPurifierLayout();
                    } else {
                        setupHumidifierLayout();
                    }
                });
            }
        }
    }

    @Override
    public void onConnectResult(DiscoveryCallback.ConnectResult connectResult) {
        Log.d(TAG,"onConfigStatus" + connectResult);
        switch (connectResult) {
            case SUCCESS: { // connect to Hubble device successfully
                // Registration blocks on the network, so it runs on its own thread and posts the
                // outcome back with runOnUiThread.
                Thread getRegId = new Thread(() -> {
                    // up to 10 attempts to obtain the registration id
                    int waitTimes = 10;
                    // At most 10 attempts: waitTimes starts at 10 and --waitTimes gives 9, 8 … 0,
                    // leaving after the tenth attempt; a non-null id breaks out early, and there
                    // is no delay between attempts.
                    do {
                        try {
                            // Host and port come from NetworkConstants; a ConnectException counts
                            // as one failed attempt, and no other exception is caught here.
                            regId = CameraRegistrar.register(NetworkConstants.host,NetworkConstants.port, "camera", "000000");
                            Log.d(TAG, "RegID: " + regId);
                            if (regId == null){
                                Log.d(TAG, "retry get Registrationid");
                            }else {
                                break;
                            }
                        } catch (ConnectException e) {
                            e.printStackTrace();
                        }
                    } while (--waitTimes > 0);

                    if (regId != null) {
                        runOnUiThread(() -> {
                            if (deviceFoundDialog != null) {
                                deviceFoundDialog.dismiss();

                                // The dismissed dialog's views can still be reached, so its
                                // spinner animation is stopped before showDeviceDetected replaces
                                // the layout.
                                ImageView loadImage = deviceFoundDialog.findViewById(R.id.iv_loadimage);
                                loadImage.clearAnimation();
                                showDeviceDetected();
                            }
                        });
                    } else if (regId == null) {
                        runOnUiThread(() -> {
                            if (deviceFoundDialog != null) {
                                deviceFoundDialog.dismiss();
                                // After 10 failed attempts the user gets the same setup-failed
                                // toast and intro layout as a Wi-Fi join failure.
                                Toast.makeText(HumidifierSetupActivity.this, getString(R.string.setup_failed), Toast.LENGTH_SHORT).show();
                                ImageView loadImage = deviceFoundDialog.findViewById(R.id.iv_loadimage);
                                loadImage.clearAnimation();
                                if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2) {
                                    setupHumidifierV2Layout();
                                } else if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER) {
                                    setupAirPurifierLayout();
                                } else {
                                    setupHumidifierLayout();
                                }
                            }
                        });
                    }
                });
                getRegId.start();
                break;
            }
            // Any result other than SUCCESS leaves the connecting dialog open.
            default: {
                break;
            }
        }
    }

    @Override
    public void onDiscoveryFinished() {

    }

    @Override
    public void onDevicesFound(List<RemoteDevice> list) {
        // An empty list goes straight to the not-found state.
        if (list.size() > 0) {
            for (RemoteDevice device : list) {
                AppLog.debug(TAG, "RemoteDevice: " + device.getDeviceAddress());
                // HUM1 and HUM2 both need the Humidifier prefix; the humidifier_2 string resource
                // and the name length tell them apart.
                if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM1 || DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2) {
                    if (device.getDeviceAddress() != null && device.getDeviceAddress().startsWith("Humidifier")) {
                        if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2){
                            // HUM2 keeps a name that starts with humidifier_2 or is longer than 20
                            // characters; a 21-character Humidifier name is kept even without that
                            // prefix, while a 20-character one without it is skipped.
                            if((!device.getDeviceAddress().startsWith(AppContext.getContext().getResources().getString(R.string.humidifier_2)) && device.getDeviceAddress().length() <= 20) || deviceAdapter == null){
                                continue;
                            }
                            if(deviceAdapter.getPosition(device.getDeviceAddress()) < 0) {
                                deviceAdapter.add(device.getDeviceAddress());
                            }
                        }else{
                            // HUM1 keeps only names shorter than 20 characters that do not start
                            // with humidifier_2, so a 20-character name without that prefix
                            // matches neither rule.
                            if((device.getDeviceAddress().startsWith(AppContext.getContext().getResources().getString(R.string.humidifier_2)) || device.getDeviceAddress().length() >= 20) || deviceAdapter == null){
                                continue;
                            }
                            if(deviceAdapter.getPosition(device.getDeviceAddress()) < 0) {
                                deviceAdapter.add(device.getDeviceAddress());
                            }
                        }
                    }
                }else if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER) {
                    // Air purifiers need only the AirPurifier prefix and a name not already in the
                    // adapter.
                    if(device.getDeviceAddress()!= null && device.getDeviceAddress().startsWith("AirPurifier") && deviceAdapter != null && deviceAdapter.getPosition(device.getDeviceAddress()) < 0){
                        deviceAdapter.add(device.getDeviceAddress());
                    }
                }
            }

            // Filtering can leave the adapter empty even when the list was not, and that also
            // counts as not found.
            if (deviceAdapter != null && deviceAdapter.getCount() > 0) {
                showDeviceListDialog();
            } else {
                showDeviceNotFound();
                animImage.clearAnimation();
            }
        } else {
            showDeviceNotFound();
            animImage.clearAnimation();
        }
    }

    private void showDeviceListDialog() {
        // Built once for each open chooser; later discovery rounds only refresh it, because its
        // ListView is bound to the same adapter.
        if (deviceListDialog==null) {
            deviceListDialog = new Dialog(HumidifierSetupActivity.this);
            deviceListDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            deviceListDialog.setContentView(R.layout.dialog_selectdevice);
            deviceListDialog.setCancelable(false);
            Button cancelButton = deviceListDialog.findViewById(R.id.selectdialog_btn_cancel);
            ListView listView = deviceListDialog.findViewById(R.id.selectdialog_lv);
            listView.setAdapter(deviceAdapter);
            listView.setOnItemClickListener((parent, view, position, id) -> {
                selectDevice((String) listView.getItemAtPosition(position));
                deviceListDialog.dismiss();
                // Clearing the field after a selection lets a later search open a new chooser.
                deviceListDialog = null;
            });
            cancelButton.setOnClickListener(v -> {
                // Cancel reuses showDeviceNotFound, which also dismisses and clears this dialog.
                showDeviceNotFound();
            });
            deviceListDialog.show();
            animImage.clearAnimation();
        }else {
            deviceAdapter.notifyDataSetChanged();
        }
    }

    private void showDeviceNotFound() {
        // Clearing the field makes the next showDeviceListDialog call build a new dialog rather
        // than refresh one that is gone.
        if (deviceListDialog != null) {
            deviceListDialog.dismiss();
            deviceListDialog = null;
        }
        // Skipped while finishing; otherwise it needs the views bound by searchDevices.
        if(!isFinishing() ){
            deviceNameText.setText(getResources().getString(R.string.hum_no_device_found));
            deviceNameText.setTextColor(Color.RED);
            researchIcon.setVisibility(View.VISIBLE);

            if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2) {
                researchIcon.setImageResource(R.drawable.hum_v2_instruction);
            }else if(DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER){
                researchIcon.setImageResource(R.drawable.ic_air_setup_done);
            }
            animImage.setVisibility(View.GONE);
            tryAgainText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops a second FirmwareUpgradeHelper from starting; it is reset only when the helper's
     * message is dismissed.
     */
    private boolean firmwareChecking = false;

    private void checkFirmwareVersion() {
        if (!firmwareChecking) {
            firmwareChecking = true;

            String fileName = null;
            int mustVersion = 0;
            // HUM1 and HUM2 each pair a bundled firmware file with a required version number; any
            // other type, such as an air purifier, passes a null file name and 0.
            if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2) {
                mustVersion = 20218;
                AppLog.debug(TAG, "Check FW version of hum 2");
                fileName = "fw/hum2_0013_02.02.18.bin";
            } else if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM1) {
                mustVersion = 10618;
                AppLog.debug(TAG, "Check FW version of hum 1");
                fileName = "fw/hum1_0008_01.06.18.bin";
            }
            // The anonymous subclass ties the helper to this activity: it reports liveness through
            // isFinishing, leaves the flow when its message is dismissed, and records the parsed
            // version for the fw_version extra.
            new FirmwareUpgradeHelper(this, fileName, mustVersion) {
                @Override
                public boolean isActivityAlive() {
                    return !isFinishing();
                }

                @Override
                public void onMessageDismissed() {
                    firmwareChecking = false;
                    onBackPressed();
                }

                @Override
                public void onVersionParsed(int version) {
                    super.onVersionParsed(version);
                    // Stored after the base handling so the intent built by the next button
                    // carries the parsed value.
                    firmwareVersion = version;
                }
            }.checkFirmware();
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 200 is forwarded, and only if a Bluetooth fragment has been shown.
        if(requestCode == 200 ){
            if(bluetoothFragment !=null){
                bluetoothFragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
