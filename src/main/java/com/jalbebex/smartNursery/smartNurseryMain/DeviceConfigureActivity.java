/*
 * Guides the user through adding a Wi-Fi setup device in one of two modes, projector or sensor.
 * The flow has these steps: an intro page, a list of device access points found by discovery,
 * joining the chosen one, picking a home router from the list the device reports, entering that
 * router's key, then waiting for cloud registration and naming the device. Each step swaps the
 * activity's content view. Discovery results and connect results arrive through the
 * DiscoveryCallback methods. onConnectResult registers with the device on a worker thread and
 * loads the router list. onDiscoveryFinished starts DeviceStatusTask, whose outcome reaches
 * handleMessage and selects the success or failure page. Fields such as registrationId, checkDone,
 * registrationStatus and isPaused are written and read across the UI thread, worker threads and
 * network callbacks. The activity holds a wake lock, may switch mobile data off, and undoes both
 * in onDestroy, where it also removes the temporary device networks.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.core.connectivityManager.WiFITransportMgr;
import com.jalbebex.framework.core.connectivityManager.ConnectivityDriver;
import com.jalbebex.framework.core.connectivityManager.camera.CameraRegistrar;
import com.jalbebex.framework.core.connectivityManager.camera.CameraWifiEntry;
import com.jalbebex.framework.core.connectivityManager.camera.WifiListEntry;
import com.jalbebex.framework.core.connectivityManager.camera.WifiListQueryTask;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.AuthTokenRequest;
import com.jalbebex.framework.api.request.DeviceNameRequest;
import com.jalbebex.framework.api.response.DataResponse;
import com.jalbebex.framework.api.response.DeviceStatusResponse;
import com.jalbebex.framework.provisioning.WifiConfig;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.framework.service.connectivity.ConnectivityService;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.smartNursery.adapter.AccessPointListAdapter;
import com.jalbebex.smartNursery.adapter.WifiListAdapter;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.thermometer.fragments.BluetoothEnableFragment;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.FirmwareUpgradeHelper;
import com.jalbebex.smartNursery.utils.NetworkConstants;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.SntpClient;
import com.jalbebex.smartnursery.R;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.format.DateTimeFormat;
import org.json.JSONObject;

/**
 * Acts as its own Handler.Callback, so the registration thread and DeviceStatusTask can both route
 * their two result codes to handleMessage. It is also the DiscoveryCallback registered in onResume
 * and again after a device row is tapped.
 */
public class DeviceConfigureActivity extends BaseActivity
        implements android.os.Handler.Callback, DiscoveryCallback, BluetoothEnableFragment.BluetoothEnableCallback{

    private static final String TAG = "DeviceConfigureActivity";
    /**
     * Compared with the "mode_device" intent extra. With any value other than these two, the intro
     * and success pages keep their layout defaults and filterDevices accepts no device.
     */
    private static final String MODE_PROJECTOR = "mode_projector";
    private static final String MODE_SENSOR = "mode_sensor";
    /**
     * Joda pattern with a literal T and Z, parsed in UTC by DeviceStatusTask to turn the server's
     * registration_at string into epoch milliseconds.
     */
    private static final String REGISTRATION_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    /**
     * Upper bound for the online-check loop in DeviceStatusTask. countOnline starts at 1 and the
     * loop runs while it is below 25, so at most 24 passes. A match sets it straight to 25 to
     * leave the loop.
     */
    private static final int RETRY_CHECK_ONLINE = 25;
    private WifiConfiguration wifiConfig;
    private ListView deviceListView;
    private RelativeLayout deviceListLayout;
    private RelativeLayout deviceNotFoundLayout;
    private TextView tryAgainView;
    private TextView cancelNotFoundView;
    private AccessPointListAdapter deviceListAdapter;

    /**
     * Set when the user taps a row in the discovered-device list. Its address is the SSID joined
     * and the label shown on the connected page.
     */
    private RemoteDevice selectedDevice;

    private WifiManager wifiManager;
    private SharedPreferenceManager preferences;
    /**
     * Read once in onCreate; an empty string if the preference is absent. Used for the transport
     * manager, status checks and the own-devices URL.
     */
    private String apiKey;
    /**
     * Quoted form as returned by WifiInfo.getSSID. Only the unquoted copy in preferences is read
     * back by removeTemporaryNetworks.
     */
    private String homeSsid;

    private View.OnClickListener backClickListener;

    private long startTime = -1;
    /**
     * Built by selectWifi from the tapped router entry. The dialogs fill in the password and then
     * send the whole object to the device.
     */
    private WifiConfig wifiCredentials;
    private String setupMode;

    /**
     * Partial wake lock, not reference-counted, so the single release in onDestroy frees it
     * however often it was acquired.
     */
    protected PowerManager.WakeLock wakeLock = null;
    /**
     * The same list instance is handed to the adapter. filterDevices appends into this field, so
     * clearing and refilling it changes what the list view shows after notifyDataSetChanged.
     */
    private List<RemoteDevice> foundDevices;

    private AtomicBoolean activeFlag = new AtomicBoolean(false);
    /**
     * While true, an empty router list makes loadRouterList retry after 3 seconds. It is set false
     * after the first non-empty list, so a later rescan that comes back empty does not retry.
     */
    private boolean retryEnabled = true;
    /**
     * Replaced by the loadRouterList worker thread and read on the UI thread by showWifiList,
     * which copies the filtered entries into its own list.
     */
    private ArrayList<CameraWifiEntry> cameraWifiList;

    private long lastRouterListTime = 0;

    /**
     * -1 means no router chosen. Reset each time showWifiList builds the page, then set to the
     * tapped row.
     */
    private int selectedWifiPosition;
    private boolean pendingFlag = false;
    /**
     * Held as Object and cast where used. It is only created on Lollipop and later, where its
     * onAvailable binds the whole process to the delivered network.
     */
    private Object networkCallback = null;
    /**
     * When true, forceWifiNetwork(false) unregisters the callback and clears the process default
     * network. Below Lollipop it starts true, but forceWifiNetwork does nothing on those versions.
     */
    private boolean wifiNetworkBound;

    /**
     * Recorded only if some network was connected at creation. When true, onDestroy switches
     * mobile data back on.
     */
    private boolean mobileDataWasEnabled = false;
    private Object boundNetwork;

    /**
     * Written by the registration thread in onConnectResult and null until CameraRegistrar returns
     * a value. Used for the rename request, the status polls, the own-devices lookup and the
     * analytics event choice.
     */
    private String registrationId;
    /**
     * Set to "Done" or "Failed" by the status response listener. It stays null when no decisive
     * status arrives before polling stops.
     */
    private String registrationStatus;
    /**
     * Result of DeviceStatusTask: true only when the own-devices list shows this registration
     * within 15 minutes of the current time.
     */
    private boolean deviceOnline;
    /**
     * Current time used for the 15-minute comparison: NTP-derived when the time request succeeds,
     * otherwise the device clock.
     */
    private long currentTimeMillis;
    /**
     * Format string completed with String.format using the API key; the base URL is taken from
     * ServiceConfig when the activity is constructed.
     */
    private String ownDevicesUrl = ServiceConfig.getBaseUrl() + "/v1/devices/own.json?api_key=%s";
    private String deviceUid;
    /**
     * Count returned by countPrefixMatches on the device list once the device is seen online. A
     * value of 2 or more sets the "add_second_device" flag on the success page.
     */
    private int deviceCount;
    /**
     * Created by discoveryCallback. onActivityResult forwards request code 200 to it.
     */
    private BluetoothEnableFragment bluetoothFragment;

    /**
     * Baseline name: the device address shown on the connected page. If the success-page name
     * equals it after trimming, no rename request is sent.
     */
    private String selectedDeviceName = "";
    /**
     * Set by the status response listener and read by the DeviceStatusTask loop, which stops
     * polling once it becomes true.
     */
    private boolean checkDone = false;
    /**
     * Starts true and onResume sets it false. A non-failure onConnectResult proceeds only while it
     * is false and sets it back to true, so a repeated success callback is ignored until the next
     * onResume. onPause does not change it.
     */
    private boolean isPaused = true;
    /**
     * Set by a status code of 1. It makes the failure page append the registration id to the
     * not-in-master-list message.
     */
    private boolean notInMasterList = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation(TAG, "onCreate");

        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        // Setup mode is switched on here and off in onDestroy. Both calls are skipped when no
        // session manager instance exists.
        if(MqttSessionManager.getInstance() != null){
            MqttSessionManager.getInstance().setSetupMode(true);
        }

        // Only shows a dialog when Wi-Fi is off. The rest of onCreate continues while the dialog
        // is open, and its cancel button finishes the activity.
        checkWifiEnabled();
        acquireWakeLock();

        preferences = SharedPreferenceManager.getInstance(getApplicationContext());
        apiKey = preferences.getString("api_key", "");

        backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onBackPressed();
            }
        };

        // The transport manager gets the API key before any device traffic starts.
        WiFITransportMgr.getInstance().setAccessToken(apiKey);

        wifiManager = (WifiManager) AppContext.getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);

        // setupMode stays null when the intent carries no extras. Otherwise it is the
        // "mode_device" string, null if that key is missing.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setupMode = extras.getString("mode_device", null);
        }

        // Mobile data is turned off only if a network is connected and mobile data is on. The
        // prior state is remembered so onDestroy can restore it.
        if (CommonUtils.getInstance().isNetworkConnected(getApplicationContext())) {
            mobileDataWasEnabled = CommonUtils.getInstance()
                    .isMobileDataEnabled(getApplicationContext());
            AppLog.debug(TAG, "Prepare to setup, isMobileNetworkEnabled? " + mobileDataWasEnabled);

            if (mobileDataWasEnabled) {
                AppLog.debug(TAG, "Temporarily disable mobile data.");
                CommonUtils.getInstance().setMobileDataEnabled(getApplicationContext(), false);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wifiNetworkBound = false; // lolipop enable bind Wifi
            // On M and later, onAvailable uses bindProcessToNetwork; on Lollipop it uses the
            // static setProcessDefaultNetwork. Either way the process's sockets then default to
            // the delivered network, and boundNetwork and wifiNetworkBound record that.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onAvailable(Network network) {
                    AppLog.info(TAG, "Wifi network request, onAvailable called");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext()
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        cm.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }

                    boundNetwork = network;
                    wifiNetworkBound = true;
                }
            };
        } else {
            wifiNetworkBound = true; // by default with Android < Lolipop, always using Wifi
        }

        // Captures the home network before the phone joins a device access point. getSSID returns
        // the name in quotes, so it is unquoted before being stored for removeTemporaryNetworks.
        WifiManager _wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (_wifiManager.getConnectionInfo() != null && _wifiManager.getConnectionInfo().getSSID() != null) {
            homeSsid = _wifiManager.getConnectionInfo().getSSID();
            AppLog.debug(TAG, "Home wifi SSID: " + homeSsid);

            preferences.putString("string_home_wifi_ssid",
                    CommonUtils.getInstance().unquote(homeSsid));
        }

        showIntroPage();

    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        // Paired with the unregister in onPause, so discovery events reach this activity only
        // while it is in the foreground.
        ConnectivityService.getInstance2().registerDiscoveryCallback(ConnectionType.WI_FI_HUBBLE, this);

    }

    /**
     * Looks up the not-found overlay views and wires their buttons. It is called each time the
     * overlay is shown, so the listeners are reattached to the current layout's views.
     */
    private void bindNotFoundViews() {
        deviceNotFoundLayout = findViewById(R.id.layout_device_not_found);
        tryAgainView = findViewById(R.id.tv_try_again);
        cancelNotFoundView = findViewById(R.id.tv_cancel_not_found);

        cancelNotFoundView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tryAgainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Try again hides the overlay and restarts a 10,000 ms discovery with the same
                // location-prompt callback used on the search page. A CodedException is only
                // printed.
                deviceNotFoundLayout.setVisibility(View.GONE);
                try {
                    Log.i(TAG, "restart discovery devices");
                    ConnectivityService.getInstance2().findNearbyDevices2(ConnectionType.WI_FI_HUBBLE, 10000L, discoveryCallback);
                } catch (CodedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Teardown runs in this order: stop discovery, broadcast, remove temporary networks,
        // release the Wi-Fi binding, restore mobile data, leave MQTT setup mode, release the wake
        // lock, then super.onDestroy.
        AppLog.logNavigation(TAG, "onDestroy");
        try {
            ConnectivityService.getInstance2().stopDiscoveryProcess2(ConnectionType.WI_FI_HUBBLE);
        }catch (Exception e){
            e.printStackTrace();
        }
        Intent intent = new Intent();
        intent.setAction("com.msc3.SingleCamConfigureActivity.ACTION_TURN_OFF_WIFI_NOTIF");
        intent.putExtra("wifi_notif_bool_value", true);
        sendBroadcast(intent);
        // Deletes the saved device access-point networks and, if needed, re-enables the home or
        // saved network.
        removeTemporaryNetworks();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            forceWifiNetwork(false);
        }

        if (mobileDataWasEnabled) {
            AppLog.debug(TAG, "Restore mobile data state.");
            CommonUtils.getInstance().setMobileDataEnabled(getApplicationContext(), true);
        }

        if(MqttSessionManager.getInstance() != null){
            MqttSessionManager.getInstance().setSetupMode(false);
        }
        // isHeld guards against releasing a lock that was never acquired or is already released.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super finishes the activity. The right-side transition mirrors the left-side one set in
        // onCreate.
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the register in onResume.
        ConnectivityService.getInstance2().unRegisterDiscoveryCallback(ConnectionType.WI_FI_HUBBLE);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 4369: { // auto configuration succeeded
                AppLog.debug(TAG, "Receive msg MSG_AUTO_CONF_SUCCESS");
                showSuccessPage();
            }
            break;

            case 8738: { // auto configuration failed
                AppLog.debug(TAG, "Receive msg MSG_AUTO_CONF_FAILED");
                showConnectFailPage();
            }
            break;
        }

        return false;
    }

    private void showIntroPage() {
        // Each page method replaces the content view and finds its views again, so view references
        // from an earlier page are not reused.
        setContentView(R.layout.setup_device_intro);
        TextView tv_next = (TextView) findViewById(R.id.tv_next);
        View header = findViewById(R.id.header_setup);
        ImageButton img_back = (ImageButton) header.findViewById(R.id.img_back);

        TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(backClickListener);

        TextView tv_cancel_header = (TextView) header.findViewById(R.id.tv_cancel_header);
        // The header cancel button is wired only when it exists in this header and is currently
        // visible.
        if(tv_cancel_header != null && tv_cancel_header.isShown()) {
            //cancel of header is available
            tv_cancel_header.setOnClickListener(backClickListener);
        }

        TextView tv_intro = (TextView) findViewById(R.id.tv_intro);
        ImageView img_intro = (ImageView) findViewById(R.id.img_intro);

        // Chooses the illustration and intro text for the current mode; any other mode keeps the
        // layout defaults.
        if (setupMode.equals(MODE_SENSOR)) {
            img_intro.setImageResource(R.drawable.setup_sensor);
            tv_intro.setText(getString(R.string.setup_intro_sensor));
        } else if (setupMode.equals(MODE_PROJECTOR)) {
            img_intro.setImageResource(R.drawable.projector_step);
            tv_intro.setText(getString(R.string.setup_intro));
        }

        img_back.setOnClickListener(backClickListener);

        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showSearchPage();

            }
        });

        // Overwrites the stored home SSID with the network connected at the time the intro page is
        // shown.
        WifiManager _wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (_wifiManager.getConnectionInfo() != null && _wifiManager.getConnectionInfo().getSSID() != null) {
            String ssid = _wifiManager.getConnectionInfo().getSSID();
            AppLog.debug(TAG, "Home wifi SSID: " + ssid);

            preferences.putString("string_home_wifi_ssid",
                    CommonUtils.getInstance().unquote(ssid));
        }
    }

    private void showSearchPage() {
        // Starts the rotating progress image. It runs until the discovery result changes the page
        // or shows the not-found overlay.
        setContentView(R.layout.setup_device_search_device);
        ImageView imageView = (ImageView) (findViewById(R.id.img_prg_search_device));
        Animation animationRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_rotate);
        imageView.startAnimation(animationRotate);

        deviceListLayout = findViewById(R.id.layout_list_device);
        deviceListView = findViewById(R.id.list_device);
        TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        View header = findViewById(R.id.header_setup);
        ImageButton img_back = (ImageButton) header.findViewById(R.id.img_back);

        tv_cancel.setOnClickListener(backClickListener);
        img_back.setOnClickListener(backClickListener);

        // A fresh list and adapter are created each time this page opens. updateDeviceList later
        // refills the same list instance.
        foundDevices = new ArrayList<RemoteDevice>();
        deviceListAdapter = new AccessPointListAdapter(this, foundDevices);
        deviceListView.setAdapter(deviceListAdapter);
        deviceListView.setOnItemClickListener(ssidClickListener);

        try {
            Log.i(TAG, "Start discovery devices");
            // Discovery runs for 10,000 ms. The driver invokes discoveryCallback to ask for
            // location to be enabled; results and the finish event come through this activity's
            // DiscoveryCallback methods.
            ConnectivityService.getInstance2().findNearbyDevices2(ConnectionType.WI_FI_HUBBLE, 10000L, discoveryCallback);
        } catch (CodedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reached from loadRouterList(false) once the joined device has returned a non-empty router
     * list. Next leads to the router picker.
     */
    private void showConnectedPage() {

        setContentView(R.layout.setup_device_connected_to_device);

        TextView tv_name_device = (TextView) findViewById(R.id.tv_name_device);
        TextView tv_next = (TextView) findViewById(R.id.tv_next);
        TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);

        View header = findViewById(R.id.header_setup);
        ImageButton img_back = (ImageButton) header.findViewById(R.id.img_back);

        if (selectedDevice != null) {
            // The device address is both the label shown here and the baseline name compared
            // against on the success page.
            tv_name_device.setText(selectedDevice.getDeviceAddress());

            selectedDeviceName = selectedDevice.getDeviceAddress();
        }
        img_back.setOnClickListener(backClickListener);

        tv_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                goToWifiList();
            }
        });

        tv_cancel.setOnClickListener(backClickListener);

        // Only acts in projector mode.
        checkProjectorFirmware();
    }

    private void checkProjectorFirmware() {
        FirmwareUpgradeHelper firmwareUpgradeHelper;

        if (MODE_PROJECTOR.equals(setupMode)) {
            AppLog.debug(TAG, "Check FW version of projector");
            // The helper receives a bundled firmware asset path and an integer argument.
            // isActivityAlive reports false once the activity is finishing, and dismissing the
            // helper's message backs out of setup.
            firmwareUpgradeHelper = new FirmwareUpgradeHelper(this, "fw/dm_0005_01.06.12.bin", 10612) {
                @Override
                public boolean isActivityAlive() {
                    return !(isFinishing());
                }

                @Override
                public void onMessageDismissed() {
                    onBackPressed();
                }
            };

            firmwareUpgradeHelper.checkFirmware();
        }
    }

    /**
     * true asks ConnectivityManager for a Wi-Fi transport network and delivers it to
     * networkCallback. false undoes that only when a network was bound. Does nothing below
     * Lollipop.
     */
    private void forceWifiNetwork(boolean enabled) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (enabled) {
                AppLog.info(TAG, "Using Android Lollipop or higher, force enable Wifi interface");
                NetworkRequest.Builder builder = new NetworkRequest.Builder();

                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                connectivityManager.requestNetwork(builder.build(), (ConnectivityManager.NetworkCallback) networkCallback);
            } else {
                if (true == wifiNetworkBound) {
                    AppLog.info(TAG, "Using Android Lollipop or higher, force disable Wifi interface");

                    connectivityManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback)networkCallback);
                    // Passing null restores the system's default routing for the whole process.
                    ConnectivityManager.setProcessDefaultNetwork(null);
                    wifiNetworkBound = false;
                }
            }
        }
    }

    /**
     * Diagnostic only, at error level. It is used on the connect-failure page and when
     * DeviceStatusTask ends without the device online, to record which SSID the phone was on.
     */
    public void logWifiState() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (activeNetwork != null) {
            if (true == activeNetwork.isConnected()) {
                WifiManager _wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = _wifiManager.getConnectionInfo();

                if (wifiInfo != null) {
                    AppLog.error(TAG, "Current SSID: %s", wifiInfo.getSSID());
                } else {
                    AppLog.error(TAG, "Current connection information is null");
                }
            } else {
                AppLog.error(TAG, "Network is not connected now");
            }

        } else {
            AppLog.error(TAG, "Network information is null now");
        }
    }

    private void showConnectFailPage() {

        setContentView(R.layout.setup_device_connected_to_device_fail);

        logWifiState();

        TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        View header = findViewById(R.id.header_setup);

        tv_cancel.setOnClickListener(backClickListener);

        // When the status check reported code 1, the message names the registration id that was
        // rejected; otherwise a generic connection-failure text is shown.
        TextView tv_des_fail = (TextView) findViewById(R.id.tv_fail_des);
        if (notInMasterList) {
            tv_des_fail.setText(getString(R.string.connected_to_device_fail_device_not_in_master_list) + " " + registrationId);
        } else {
            tv_des_fail.setText(getString(R.string.connected_to_device_fail));
        }
    }

    /**
     * A WifiListQueryTask asks the device at NetworkConstants host and port for its visible
     * routers on the thread pool. A plain thread then waits for the answer so the UI thread never
     * blocks. toWifiList picks the page shown on success: the router list, or the connected page.
     */
    private void loadRouterList(final boolean toWifiList) {
        final WifiListQueryTask queryTask = new WifiListQueryTask(getApplicationContext());
        queryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, NetworkConstants.host, NetworkConstants.port);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Maintain Wi-Fi entry list currently on screen

                try {
                    // The old entries are emptied before waiting. If the wait then throws, the
                    // field keeps that emptied list instead of stale routers.
                    if (cameraWifiList != null) {
                        cameraWifiList.clear();
                    }

                    // Blocks this worker for up to 30,000 ms. A timeout, interruption or task
                    // failure lands in the catch below, which only logs it: no retry and no page
                    // change.
                    cameraWifiList = (ArrayList<CameraWifiEntry>) queryTask.get(30000L, TimeUnit.MILLISECONDS);
                    if ((cameraWifiList != null) && (!cameraWifiList.isEmpty())) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AppLog.debug(TAG,"Show router list from camera");
                                lastRouterListTime = System.currentTimeMillis();

                                if(toWifiList) {
                                    showWifiList();
                                }
                                else {
                                    showConnectedPage();
                                }
                            }
                        });

                        // Set after the UI switch is posted, so from now on an empty answer ends
                        // the loop instead of retrying.
                        retryEnabled = false;
                    } else {
                        AppLog.debug(TAG, "WiFi list is null");
                        if (retryEnabled) {
                            try {
                                // After a 3 second pause the retry is posted to the UI thread.
                                // Each retry starts a new query task and a new waiting thread.
                                Thread.sleep(3000);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadRouterList(toWifiList);
                                }
                            });
                        }
                    }
                } catch (ExecutionException | InterruptedException | TimeoutException e) {
                    AppLog.error(TAG, Log.getStackTraceString(e));
                }
            }
        }).start();
    }

    private void goToWifiList() {
        showWifiList();
    }

    /**
     * Builds the router picker from cameraWifiList. It is reached either from the connected page's
     * Next button or from a rescan that returns a non-empty list.
     */
    private void showWifiList() {
        setContentView(R.layout.setup_device_list_wifi_from_device);
        View header = findViewById(R.id.header_setup);
        assert header != null;
        ImageButton img_back = (ImageButton) header.findViewById(R.id.img_back);
        final ListView wifiListView = (ListView) findViewById(R.id.list_wifi);
        TextView wifi_search = (TextView) findViewById(R.id.tv_search);
        final ImageView progressView = (ImageView)findViewById(R.id.prg_search);
        // Rescan shows the spinner, hides the list and reloads with toWifiList true. Because
        // retryEnabled is false after the first success, an empty rescan leaves the spinner
        // showing.
        wifi_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // scan wifi again
                progressView.setVisibility(View.VISIBLE);
                wifiListView.setVisibility(View.GONE);
                loadRouterList(true);
            }
        });

        img_back.setOnClickListener(backClickListener);

        ArrayList<WifiListEntry> outWifiList = new ArrayList<>();
        CameraWifiEntry cameraEntry;

        if(cameraWifiList != null) {
            for (int i = 0; i < cameraWifiList.size(); i++) {
                WifiListEntry entry;

                cameraEntry = cameraWifiList.get(i);
                AppLog.debug(TAG, "CameraWifiEntry, ssid: " + cameraEntry.getSsid() + ", ssid_no_quote: " + cameraEntry.getSsidNoQuote());

                // skip empty SSIDs and those starting with "Camera"
                if (cameraEntry.getSsidNoQuote() == null) {
                    continue;
                }
                if (cameraEntry.getSsidNoQuote().isEmpty()) {
                    continue;
                }
                if (cameraEntry.getSsidNoQuote().startsWith("Camera")) {
                    continue;
                }

                // Each kept router is copied with its security string, signal level and RSSI and
                // marked as saved before it reaches the adapter.
                entry = new WifiListEntry(cameraEntry.getSsidNoQuote(), cameraEntry.getSecurity(), cameraEntry.getSignalLevel());
                entry.setRssi(cameraEntry.getRssi());

                entry.setSaved(true);

                outWifiList.add(entry);
            }
        }

        final WifiListAdapter wifiAdapter = new WifiListAdapter(this, outWifiList);
        // Single choice mode plus setSelectedPosition lets the adapter highlight one router at a
        // time.
        wifiListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        wifiListView.setAdapter(wifiAdapter);

        selectedWifiPosition = -1;
        wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                selectedWifiPosition = position;

                int pos = wifiListView.getFirstVisiblePosition();
                int pos2 = wifiListView.getLastVisiblePosition();

                wifiAdapter.setSelectedPosition(selectedWifiPosition);

                // List children are indexed from the first visible row. With row 3 first on screen
                // and row 5 tapped, the child is getChildAt(2). A null child means the row is off
                // screen and the tap is ignored.
                View v = wifiListView.getChildAt(position - pos);
                if (null != v) {
                    WifiListEntry entry = (WifiListEntry) wifiListView.getItemAtPosition(position);
                    selectWifi(entry);
                }
            }
        });
    }

    /**
     * Maps the security string by prefix: "WPA..." to WPA, "WEP..." to WEP, anything else to OPEN.
     * A key dialog follows only for a security string equal to "WEP", ignoring case, or starting
     * with "WPA". For example "WPA2-PSK" gets type WPA and the connect dialog, while an open
     * network gets no dialog and nothing is sent.
     */
    private void selectWifi(WifiListEntry wifiEntry) {
        wifiCredentials = new WifiConfig();

        wifiCredentials.setSsid(wifiEntry.ssid);

        if (wifiEntry.security.startsWith("WPA")) {
            wifiCredentials.setSecurity(WifiConfig.SecurityType.WPA);
        } else if (wifiEntry.security.startsWith("WEP")) {
            wifiCredentials.setSecurity(WifiConfig.SecurityType.WEP);
        } else {
            wifiCredentials.setSecurity(WifiConfig.SecurityType.OPEN);
        }

        if (wifiEntry.security.equalsIgnoreCase("WEP")) {

            if (createWepConnectDialog() != null && !createWepConnectDialog().isShowing()) {
                createWepConnectDialog().show();
            }

        } else if (wifiEntry.security.startsWith("WPA")) {

            if (createWepConnectDialog() != null && !createWepConnectDialog().isShowing()) {
                createConnectWifiDialog().show();
            }

        }

    }

    /**
     * Dialog for a WPA key. The SSID shown comes from wifiCredentials; pressing Done or submit
     * sends the credentials to the device and moves to the connecting page.
     */
    private Dialog createConnectWifiDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_connect_to_wifi);
        dialog.setCancelable(true);

        String wifiName = "";
        if (null != wifiConfig) {
            wifiName = wifiConfig.SSID.substring(1, wifiConfig.SSID.length() - 1);
        }

        wifiName = wifiCredentials.getSsid();
        AppLog.debug(TAG, "SSID displayed: " + wifiName);

        TextView tv_ssid = (TextView) dialog.findViewById(R.id.tv_ssid);
        tv_ssid.setText(wifiName);

        final EditText key = (EditText) dialog.findViewById(R.id.text_key);
        String savedSsid = preferences.getString("string_SavedSsid", null);
        String savedPass = preferences.getString("string_SavedSsidPass", null);
        // The stored password is prefilled only when wifiConfig is set and the saved SSID matches
        // its unquoted SSID, ignoring case.
        if (wifiConfig != null && savedSsid != null
                && savedSsid.equalsIgnoreCase(CommonUtils.getInstance().unquote(wifiConfig.SSID))) {
            key.setText(savedPass);
        }

        key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done the field is masked and the keyboard hidden. A non-empty key is sent and
                // the connecting page shown, and the dialog closes either way. Returning false
                // leaves the keyboard's default handling in place.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    v.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());

                    CommonUtils.getInstance().hideKeyboard(getApplicationContext(), getCurrentFocus());
                    EditText text = (EditText) dialog.findViewById(R.id.text_key);
                    if (text != null) {
                        String key = text.getText().toString();
                        if (!key.isEmpty()) {
                            wifiCredentials.setPassword(key);
                            ConnectivityService.getInstance2().sendWifiCredentials(ConnectionType.WI_FI_HUBBLE, wifiCredentials);

                            showConnectingPage();
                        }
                        dialog.cancel();
                    }

                }

                return false;
            }
        });

        CheckBox visibleCheckBox = (CheckBox) dialog.findViewById(R.id.checkBoxIsKeyVisible);
        // Switches between visible and masked password input. After each switch the cursor is put
        // back at the end of the text so typing continues where it left off.
        visibleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {

                    key.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    key.setSelection(key.getText().length());
                } else {

                    key.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    key.setSelection(key.getText().length());
                }
            }
        });

        TextView tv_submit = (TextView) dialog.findViewById(R.id.tv_submit);
        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                CommonUtils.getInstance().hideKeyboard(getApplicationContext(),
                        getCurrentFocus());
            }
        });
        // Unlike the Done path, submit sends the key even when it is empty. The dialog is
        // cancelled before the connecting page replaces the content.
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText text = (EditText) dialog.findViewById(R.id.text_key);
                if (text != null) {
                    String key = text.getText().toString();

                    CommonUtils.getInstance().hideKeyboard(getApplicationContext(), getCurrentFocus());
                    wifiCredentials.setPassword(key);
                    ConnectivityService.getInstance2().sendWifiCredentials(ConnectionType.WI_FI_HUBBLE, wifiCredentials);
                    dialog.cancel();
                    showConnectingPage();
                }
            }

        });
        return dialog;
    }

    /**
     * Uses the same layout and flow as the WPA dialog. Here the entered text is sent as the WEP
     * key, and the Done path also checks the key for null before checking that it is non-empty.
     */
    private Dialog createWepConnectDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_connect_to_wifi);

        dialog.setCancelable(true);

        String wifiName = "";
        if (null != wifiConfig) {
            wifiName = wifiConfig.SSID.substring(1, wifiConfig.SSID.length() - 1);
        }

        wifiName = wifiCredentials.getSsid();

        TextView tv_ssid = (TextView) dialog.findViewById(R.id.tv_ssid);
        tv_ssid.setText(wifiName);

        final EditText key = (EditText) dialog.findViewById(R.id.text_key);
        String savedSsid = preferences.getString("string_SavedSsid", null);
        String savedPass = preferences.getString("string_SavedSsidPass", null);

        CheckBox visibleCheckBox = (CheckBox) dialog
                .findViewById(R.id.checkBoxIsKeyVisible);
        visibleCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        if (isChecked) {

                            key.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                            key.setSelection(key.getText().length());
                        } else {

                            key.setInputType(InputType.TYPE_CLASS_TEXT
                                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            key.setSelection(key.getText().length());
                        }
                    }
                });

        // Same prefill rule as the WPA dialog: only when wifiConfig is set and its unquoted SSID
        // matches the saved one.
        if (wifiConfig != null && savedSsid != null
                && savedSsid.equalsIgnoreCase(CommonUtils.getInstance().unquote(wifiConfig.SSID))) {
            key.setText(savedPass);
        }

        key.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    v.setTransformationMethod(PasswordTransformationMethod
                            .getInstance());

                    CommonUtils.getInstance().hideKeyboard(getApplicationContext(), getCurrentFocus());
                    EditText text = (EditText) dialog.findViewById(R.id.text_key);
                    if (text != null) {
                        String key = text.getText().toString();
                        if (key != null && !key.isEmpty()) {
                            wifiCredentials.setPassword(key);
                            ConnectivityService.getInstance2().sendWifiCredentials(ConnectionType.WI_FI_HUBBLE, wifiCredentials);

                            showConnectingPage();
                        }
                        dialog.cancel();
                    }

                }
                return false;
            }
        });

        TextView tv_submit = (TextView) dialog.findViewById(R.id.tv_submit);
        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                CommonUtils.getInstance().hideKeyboard(getApplicationContext(),
                        getCurrentFocus());
            }
        });
        // The keyboard is hidden before the key is read. An empty key is still sent here, as in
        // the WPA submit path.
        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.getInstance().hideKeyboard(getApplicationContext(),
                        getCurrentFocus());
                EditText text = (EditText) dialog.findViewById(R.id.text_key);
                if (text != null) {
                    String wepKey = text.getText().toString();
                    wifiCredentials.setPassword(wepKey);
                    ConnectivityService.getInstance2().sendWifiCredentials(ConnectionType.WI_FI_HUBBLE, wifiCredentials);

                    dialog.cancel();
                    showConnectingPage();
                }

            }
        });
        return dialog;
    }

    /**
     * Reached through handleMessage once DeviceStatusTask has found the device online. The user
     * can keep the suggested name or rename the device before setup finishes.
     */
    private void showSuccessPage() {

        setContentView(R.layout.setup_device_success);

        TextView tv_get_started = (TextView) findViewById(R.id.tv_get_started);
        ImageView img_device = (ImageView) findViewById(R.id.img_device);
        TextView tv_des = (TextView) findViewById(R.id.tv_des);

        final EditText edt_name = (EditText) findViewById(R.id.edt_name);
        final RelativeLayout loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);

        // Mode decides the picture, the description and the prefilled name. Sensor mode also calls
        // addDoorSensor(1) on the shared preference manager.
        if (setupMode.equals(MODE_SENSOR)) {
            img_device.setImageResource(R.drawable.open_sensor_temp);
            tv_des.setText(getString(R.string.setup_success_opensensor));
            edt_name.setText(getString(R.string.my_sensor));
            edt_name.setHint(getString(R.string.my_sensor_hint));

            SharedPreferenceManager.getInstance().addDoorSensor(1);
        } else if (setupMode.equals(MODE_PROJECTOR)) {
            img_device.setImageResource(R.drawable.projector_dashboard);
            tv_des.setText(getString(R.string.setup_success_des));
            edt_name.setText("DreamMachine");
            edt_name.setHint(getString(R.string.dream_machine));
        }

        // Records that a device was added. The second flag is set only when DeviceStatusTask
        // counted 2 or more matching devices.
        SharedPreferenceManager.getInstance().putBoolean2("add_device_success", true);
        if (deviceCount >= 2) {
            SharedPreferenceManager.getInstance().putBoolean2("add_second_device", true);
        }

        // An unchanged name (equal to selectedDeviceName after trimming) finishes at once.
        // Otherwise the trimmed name must be 3 to 12 characters and pass isValidName: "Ab" is
        // rejected by length, a valid 7-character name is sent. The rename uses registrationId,
        // and both the success and error replies end with finishSetupAndNotify, so a failed rename
        // still completes setup.
        tv_get_started.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (edt_name.getText().toString().trim().equals(selectedDeviceName)) {
                    finishSetupAndNotify();
                    return;
                } else {
                    String nameLeft = edt_name.getText().toString().trim();
                    if (nameLeft.length() < 3 || nameLeft.length() > 12) {
                        try {
                            Toast.makeText(getApplicationContext(), getString(R.string.device_name_3_12),
                                    Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                        return;
                    }
                    if (CommonUtils.getInstance().isValidName(nameLeft)) {
                        CommonUtils.getInstance().hideKeyboard(getApplicationContext(),
                                getCurrentFocus());
                        loadingLayout.setVisibility(View.VISIBLE);
                        String apiKey = SharedPreferenceManager.getInstance().getString("api_key", "");
                        DeviceNameRequest nameRequest = new DeviceNameRequest(apiKey, registrationId);
                        nameRequest.setName("" + edt_name.getText().toString().trim());

                        DeviceManager.getInstance(getApplicationContext()).updateBasicInfo(nameRequest,
                                new Response.Listener<DataResponse>() {

                                    @Override
                                    public void onResponse(DataResponse arg0) {
                                        loadingLayout.setVisibility(View.GONE);
                                        // A null reply or a reply without a name is treated as a
                                        // rename failure, but the toast is the only difference
                                        // from success.
                                        if (arg0 == null || arg0.getData().getName() == null) {
                                            try {
                                                Toast.makeText(getApplicationContext(),
                                                        getString(R.string.change_name_error),
                                                        Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        } else {
                                            try {
                                                Toast.makeText(getApplicationContext(),
                                                        AppContext.getContext().getResources()
                                                                .getString(R.string.ready_to_use),
                                                        Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        finishSetupAndNotify();
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError arg0) {
                                        try {
                                            loadingLayout.setVisibility(View.GONE);
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.change_name_error),
                                                    Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        finishSetupAndNotify();
                                    }
                                });

                    } else {
                        try {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.wrong_name_format), Toast.LENGTH_SHORT)
                                    .show();
                        } catch (Exception e) {
                        }
                    }

                }

            }
        });

        // Done on the keyboard repeats the Get started checks. Returning true after a validation
        // toast marks the action as handled. If showing the toast throws, false is returned
        // instead.
        edt_name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String nameLeft = edt_name.getText().toString().trim();
                    if (nameLeft.equals(selectedDeviceName)) {
                        CommonUtils.getInstance().hideKeyboard(getApplicationContext(),
                                getCurrentFocus());
                        finishSetupAndNotify();
                        return false;
                    } else if (nameLeft.length() < 3 || nameLeft.length() > 12) {
                        try {
                            Toast.makeText(getApplicationContext(), getString(R.string.device_name_3_12),
                                    Toast.LENGTH_SHORT).show();
                            return true;
                        } catch (Exception e) {
                        }
                        return false;
                    }
                    if (CommonUtils.getInstance().isValidName(nameLeft)) {
                        CommonUtils.getInstance().hideKeyboard(getApplicationContext(),
                                getCurrentFocus());
                        loadingLayout.setVisibility(View.VISIBLE);
                        String apiKey = SharedPreferenceManager.getInstance().getString(
                                "api_key", "");
                        DeviceNameRequest nameRequest = new DeviceNameRequest(apiKey, registrationId);
                        nameRequest.setName("" + edt_name.getText().toString().trim());

                        DeviceManager.getInstance(getApplicationContext()).updateBasicInfo(nameRequest,
                                new Response.Listener<DataResponse>() {

                                    @Override
                                    public void onResponse(DataResponse arg0) {
                                        loadingLayout.setVisibility(View.GONE);
                                        if (arg0 == null || arg0.getData().getName() == null) {
                                            try {
                                                Toast.makeText(getApplicationContext(),
                                                        getString(R.string.change_name_error),
                                                        Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                        } else {
                                            try {
                                                Toast.makeText(getApplicationContext(),
                                                        AppContext.getContext().getResources()
                                                                .getString(R.string.ready_to_use),
                                                        Toast.LENGTH_SHORT).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        finishSetupAndNotify();
                                    }
                                }, new Response.ErrorListener() {

                                    @Override
                                    public void onErrorResponse(VolleyError arg0) {
                                        try {
                                            loadingLayout.setVisibility(View.GONE);
                                            Toast.makeText(getApplicationContext(),
                                                    getString(R.string.change_name_error),
                                                    Toast.LENGTH_SHORT).show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        finishSetupAndNotify();
                                    }
                                });
                    } else {
                        try {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.wrong_name_format), Toast.LENGTH_SHORT)
                                    .show();
                            return true;
                        } catch (Exception e) {
                        }
                        return false;
                    }
                }
                return false;
            }
        });

        // Fires on every edit while the text is 12 characters or longer, so typing a 13th
        // character shows the toast again. Input is not blocked; the 3 to 12 check on submit
        // rejects the longer name.
        edt_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                int profileNameLength = edt_name.getText().toString().length();
                if (profileNameLength >= 12) {
                    Toast.makeText(DeviceConfigureActivity.this,
                            R.string.profile_name_max_characters, Toast.LENGTH_SHORT)
                            .show();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Every exit from the success page ends here, whatever the rename outcome. The event is posted
     * before finish so subscribers hear of the new device before this activity goes away.
     */
    private void finishSetupAndNotify() {
        // Send notification that device was added
        org.greenrobot.eventbus.EventBus.getDefault().post(new com.jalbebex.smartNursery.event.Response(true));
        finish();
    }

    /**
     * Shown right after the router credentials are sent. It stays until DeviceStatusTask's result
     * reaches handleMessage; only the header back button is wired.
     */
    private void showConnectingPage() {

        setContentView(R.layout.setup_device_connecting_to_wifi);

        ImageView imageView = (ImageView) (findViewById(R.id.img_prg_search_device));
        Animation animationRotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_rotate);
        imageView.startAnimation(animationRotate);

        View header = findViewById(R.id.header_setup);
        ImageButton img_back = (ImageButton) header.findViewById(R.id.img_back);

        img_back.setOnClickListener(backClickListener);

    }

    /**
     * Works in three steps. First it deletes saved Wi-Fi configurations whose SSID, quoted or not,
     * starts with one of two device prefixes, and persists the change. Then it returns if the
     * phone is already on the home or saved network. Otherwise it re-enables one of them.
     * Comparisons try both the quoted and the unquoted form because configuration SSIDs usually
     * carry quotes.
     */
    private void removeTemporaryNetworks() {

        WifiManager _wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String homeSsid = preferences.getString("string_home_wifi_ssid", null);
        String savedSsid = preferences.getString("string_SavedSsid", null);

        List<WifiConfiguration> configs = _wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (config != null && config.SSID != null
                        && ((config.SSID.startsWith("DreamMachine") ||
                                config.SSID.startsWith("OpenSensor-")) ||
                        CommonUtils.getInstance().unquote(config.SSID).startsWith("DreamMachine")||
                        CommonUtils.getInstance().unquote(config.SSID).startsWith("OpenSensor-"))) {
                    _wifiManager.removeNetwork(config.networkId);
                    AppLog.debug(TAG, "Remove SSID: " + config.SSID);
                }
            }

            // The removals are persisted with saveConfiguration. The result is only logged.
            boolean savedConfig =  _wifiManager.saveConfiguration();
            AppLog.debug(TAG, "Save wifi configuration? " + savedConfig);
        }

        String curSsid = null;
        if (_wifiManager.getConnectionInfo() != null && _wifiManager.getConnectionInfo().getSSID() != null) {
            curSsid = _wifiManager.getConnectionInfo().getSSID();
        }

        // Being on any of the three device access-point prefixes counts as not connected, so the
        // reconnect logic below still runs.
        if (curSsid != null && (curSsid.startsWith("DreamMachine") ||
                curSsid.startsWith("CARE") ||
                curSsid.startsWith("OpenSensor-"))) {
            curSsid = null;
        }

        // already back on the home or saved network
        if ((curSsid != null) && (curSsid.equalsIgnoreCase(CommonUtils.getInstance().quote(homeSsid)) ||
                curSsid.equalsIgnoreCase(CommonUtils.getInstance().quote(savedSsid)) ||
                curSsid.equalsIgnoreCase(homeSsid) || curSsid.equalsIgnoreCase(savedSsid))) {
            // Already on the home or saved network, quoted or unquoted, so no network is enabled.
            return;
        }

        if (configs != null) {
            // If the home SSID is unknown or is itself a device access point, the saved SSID is
            // used instead. enableNetwork with true disables the other networks so the phone moves
            // over, and the loop stops at the first match.
            if ((homeSsid == null) || (homeSsid.startsWith("DreamMachine") ||
                    (homeSsid.startsWith("CARE") ||
                            homeSsid.startsWith("OpenSensor-")))) {
                for (WifiConfiguration config : configs) {
                    if (config != null && config.SSID != null
                            && (config.SSID.equalsIgnoreCase(CommonUtils.getInstance().quote(savedSsid)) ||
                            config.SSID.equalsIgnoreCase(savedSsid))) {
                        _wifiManager.enableNetwork(config.networkId, true);
                        AppLog.debug(TAG, "Reconnect to WiFi: " + config.SSID);
                        break;
                    }
                }
            } else {
                for (WifiConfiguration config : configs) {
                    if (config != null && config.SSID != null
                            && (config.SSID.equalsIgnoreCase(CommonUtils.getInstance().quote(homeSsid)) ||
                            config.SSID.equalsIgnoreCase(homeSsid))) {
                        _wifiManager.enableNetwork(config.networkId, true);
                        AppLog.debug(TAG, "Reconnect to WiFi: " + config.SSID);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A tap shows the row's spinner and removes the click listener so only one device can be
     * chosen. It then stops discovery and asks the service to join the device, wrapping the
     * address in quotes as the SSID. The outcome arrives in onConnectResult.
     */
    private AdapterView.OnItemClickListener ssidClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
            // Guards against the invalid position -1 before indexing foundDevices.
            if (position != -1) {
                Log.d(TAG, "click on ssid");

                ImageView progressBar = (ImageView) view
                        .findViewById(R.id.prg_device);
                progressBar.setVisibility(View.VISIBLE);
                deviceListView.setOnItemClickListener(null);
                ConnectivityService.getInstance2().stopDiscoveryProcess2(ConnectionType.WI_FI_HUBBLE);
                // Stopping discovery dropped this listener; registered again to hear the join.
                ConnectivityService.getInstance2().registerDiscoveryCallback(ConnectionType.WI_FI_HUBBLE, DeviceConfigureActivity.this);
                selectedDevice = foundDevices.get(position);
                WifiConfig wifiConfig = new WifiConfig();
                wifiConfig.setSsid("\"" + selectedDevice.getDeviceAddress() + "\"");
                ConnectivityService.getInstance2().connectDevice(ConnectionType.WI_FI_HUBBLE, wifiConfig);
            }

        }
    };

    /**
     * Clears foundDevices and lets filterDevices refill that same list, so the adapter built on it
     * sees the new contents. No matching device, or no list view because the search page was never
     * shown, brings up the not-found overlay instead.
     */
    private void updateDeviceList(List<RemoteDevice> remoteDevices, String connectionName) {
        if (foundDevices != null) {
            foundDevices.clear();
        } else {
            foundDevices = new ArrayList<RemoteDevice>();
        }

        foundDevices = filterDevices(remoteDevices);

        if (foundDevices == null || foundDevices.size() == 0) {
            bindNotFoundViews();
            deviceNotFoundLayout.setVisibility(View.VISIBLE);
            return;
        }

        if (deviceListAdapter == null) {
            deviceListAdapter = new AccessPointListAdapter(this, foundDevices);
        }

        if (deviceListView == null) {
            bindNotFoundViews();
            deviceNotFoundLayout.setVisibility(View.VISIBLE);
            return;
        }

        if (deviceListView.getAdapter() == null) {
            deviceListView.setAdapter(deviceListAdapter);
        }

        // Needed because the adapter holds the same list object that was modified in place.
        deviceListAdapter.notifyDataSetChanged();


    }

    /**
     * Projector mode keeps addresses starting with either of its two prefixes, sensor mode those
     * with the sensor prefix; devices with a null address are skipped. Matches are appended to the
     * foundDevices field, which must be non-null, and that same list is returned. The list section
     * is hidden when nothing matched.
     */
    private List filterDevices(List<RemoteDevice> devices) {
        /*
         * Filter devices by address prefix for the current setup mode
         */
        if (null != devices) {
            for (RemoteDevice device : devices) {
                if (setupMode.equals(MODE_PROJECTOR)) {
                    if ((null != device.getDeviceAddress()) &&
                            (device.getDeviceAddress().startsWith("DreamMachine") ||
                                    (device.getDeviceAddress().startsWith("CARE")))) {
                        AppLog.info(TAG, "Projector found: address %s, name %s ", device.getDeviceAddress(), device.getDeviceName());
                        foundDevices.add(device);
                    }
                } else if (setupMode.equals(MODE_SENSOR)) {
                    if ((null != device.getDeviceAddress()) &&
                            device.getDeviceAddress().startsWith("OpenSensor-")) {
                        AppLog.info(TAG, "Alert Sensor found: address %s, name %s ", device.getDeviceAddress(), device.getDeviceName());
                        foundDevices.add(device);
                    }
                }
            }
        }

        if (deviceListLayout != null) {
            if (foundDevices.size() == 0) {
                deviceListLayout.setVisibility(View.GONE);
            } else {
                deviceListLayout.setVisibility(View.VISIBLE);
            }
        }

        return foundDevices;
    }

    /**
     * A partial wake lock keeps the CPU running through the long registration polling.
     * FLAG_KEEP_SCREEN_ON keeps the screen lit while this window is shown. The lock is not
     * reference-counted, so one release ends it.
     */
    private void acquireWakeLock() {
        final PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);

        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TURN ON Because of error");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        if (getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Wi-Fi that is enabled or enabling passes without a prompt. Otherwise a non-cancelable dialog
     * offers to turn it on or to quit setup, and its message is wrapped in HTML to show black
     * text.
     */
    public void checkWifiEnabled() {

        WifiManager _wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (_wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED
                || _wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
            Log.e(TAG, "check wifi : On");
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    R.style.style_dialog_checl_wifi));
            Spanned message = Html
                    .fromHtml("<medium><font color='black'>"
                            + getResources().getString(
                            R.string.enable_wifi_des) + "</font></medium>");
            builder.setTitle(getResources().getString(R.string.enable_wifi))
                    .setMessage(message)
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setPositiveButton(getResources().getString(R.string.turn_on), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            enableWifi();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

    }

    private void enableWifi() {
        WifiManager _wifiManager = (WifiManager) getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // The returned success value is ignored. On Android 10 and later, apps that are not system
        // apps cannot switch Wi-Fi on this way.
        _wifiManager.setWifiEnabled(true);
    }

    @Override
    public void onConnectEvent(ConnectEvent event, RemoteDevice remoteDevice) {

    }

    @Override
    public void onDevicesFound(List<RemoteDevice> remoteDevices) {
        Log.e(TAG, "on device found " + remoteDevices);
        if (remoteDevices != null && remoteDevices.size() != 0) {
            updateDeviceList(remoteDevices, "wifi");
        }
        else {
            bindNotFoundViews();
            deviceNotFoundLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onConnectResult(final ConnectResult connectResult) {
        AppLog.info(TAG, "onconfig status %s", connectResult.name());
        if (connectResult == ConnectResult.FAILURE) {
            notInMasterList = false;
            showConnectFailPage();
        } else {
            if (!isPaused) {
                isPaused = true;
            } else {
                return;
            }
            new  Thread(new Runnable() {
                @Override
                public void run() {
                    // i-- > 0 runs the body for i = 10 down to 1, so at most 10 registration
                    // attempts. A ConnectException counts as a failed attempt and the loop goes
                    // on.
                    int i = 10;
                    while ((i-- > 0)) {
                        try {
                            registrationId = CameraRegistrar.register(NetworkConstants.host,
                                    NetworkConstants.port,
                                    "camera",
                                    "000000");
                            if (registrationId == null) {
                                AppLog.debug(TAG, "retry get Registrationid");
                            } else {
                                break;
                            }
                        } catch (ConnectException e) {
                            e.printStackTrace();
                        }
                    }
                    if (registrationId == null) {
                        // this worker thread has no Looper, post the failure to the main thread
                        Handler handler = new Handler(Looper.getMainLooper(), DeviceConfigureActivity.this);
                        handler.obtainMessage(8738).sendToTarget();
                    }

                }
            }).start();
            // Runs in parallel with the registration thread, so the connected page can appear
            // before or after registrationId is set.
            loadRouterList(false);
        }

    }

    @Override
    public void onDeviceData(String s, Object data, RemoteDevice remoteDevice) {

    }

    @Override
    public void onDiscoveryFinished() {
       new DeviceStatusTask(new Handler(this)).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 is the request code whose results belong to the location/Bluetooth enable fragment;
        // other codes are not forwarded.
        if (requestCode == 200) {
            if (bluetoothFragment != null) {
                bluetoothFragment.onActivityResult(requestCode,resultCode,data);
            }
        }
    }

    @Override
    public void onBluetoothEnabled() {

    }

    @Override
    public void onLocationEnabled() {
        if (tryAgainView != null) {
            tryAgainView.performClick();
        }
    }

    /**
     * Invoked by the discovery driver. It shows a full-screen location-enable fragment tagged with
     * its class's simple name; the fragment reports back through onLocationEnabled and
     * onActivityResult.
     */
    private ConnectivityDriver.DeviceDiscoveryCallback discoveryCallback = () -> {
        bluetoothFragment = BluetoothEnableFragment.newLocationInstance(true);
        bluetoothFragment.setStyle(0, R.style.Dialog_FullScreen); // STYLE_NORMAL
        bluetoothFragment.show(getSupportFragmentManager(), bluetoothFragment.getClass().getSimpleName());
    };

    /**
     * Runs in two phases on a background thread. First it polls the registration status every 5
     * seconds. If the status is "Done", it then fetches the account's device list until this
     * registration shows a registration_at time close to now. The boolean result selects the
     * success or failure message in onPostExecute.
     */
    public class DeviceStatusTask extends AsyncTask<Boolean, Void, Boolean> {

        private Handler progressHandler;

        public DeviceStatusTask(Handler handler) {
            progressHandler = handler;
        }

        @Override
        protected Boolean doInBackground(Boolean... booleans) {

            // The loop stops after the sleep once count reaches 30, so up to 31 status requests
            // spread over about 155 seconds of sleeping.
            int count = 0;
            int totalCount = 30;

            while (true) {

                try {
                    AppLog.debug(TAG, "check status device count: " + count + ", regId: " + registrationId);

                    // registrationId is read afresh on each iteration, so the polls pick up the
                    // value once the registration thread stores it.
                    AuthTokenRequest authTokenRequest = new AuthTokenRequest(apiKey, registrationId);

                    // checkStatus is asynchronous. Its reply updates the shared flags later, and
                    // the loop notices them only after the following sleep.
                    DeviceManager.getInstance(getApplicationContext()).checkStatus(authTokenRequest,
                            new Response.Listener<DeviceStatusResponse>() {
                                @Override
                                public void onResponse(DeviceStatusResponse deviceStatusResponse) {
                                    int statusCode = deviceStatusResponse.getStatus();
                                    AppLog.debug(TAG, "check status response: " + statusCode);

                                    // Codes 0, 2, 3, 4 and 5 mean registration done. Code 1 means
                                    // the device was rejected and sets the not-in-master-list
                                    // text. Any other code keeps polling.
                                    switch (statusCode) {
                                        case 0:
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                            registrationStatus = "Done";
                                            checkDone = true;

                                            break;
                                        case 1:
                                            registrationStatus = "Failed";
                                            checkDone = true;
                                            notInMasterList = true;
                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError arg0) {
                                    AppLog.debug(TAG, "check device status failed %s", arg0.getMessage());
                                    arg0.printStackTrace();
                                }
                            });
                } catch (Exception e) {
                    AppLog.error(TAG, Log.getStackTraceString(e));
                }

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    AppLog.error(TAG, Log.getStackTraceString(e));
                }

                // The exit check comes after the sleep, so even a decisive reply costs the full 5
                // seconds before this loop ends.
                if (count >= totalCount || checkDone || isCancelled()) {
                    break;
                }
                count++;
            }

            AppLog.debug(TAG, "check status response: " + registrationStatus);

            if (registrationStatus != null && registrationStatus.equalsIgnoreCase("done")) {
                int countOnline = 1;
                do {
                    AppLog.debug(TAG, "try to check online : " + countOnline);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        AppLog.error(TAG, Log.getStackTraceString(e));
                    }

                    AppLog.debug(TAG, "Start check device online or not");

                    // Asks a public NTP pool server for the time with a 15,000 ms timeout. A
                    // failure or exception falls back to the device clock.
                    SntpClient client = new SntpClient();
                    try {
                        if (client.requestTime("0.us.pool.ntp.org", 15000)) {
                            // Current time is the NTP time plus the time elapsed since it was
                            // sampled. If NTP gave T when elapsedRealtime was R and the clock now
                            // reads E, the result is T + (E - R).
                            currentTimeMillis = (client.getNtpTime() + SystemClock.elapsedRealtime() - client.getNtpTimeReference());
                            AppLog.debug("DeviceConfig","currentTimeCheck : " +currentTimeMillis);
                        } else {
                            currentTimeMillis = System.currentTimeMillis();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.error(TAG, "Ex: " + Log.getStackTraceString(e));
                        currentTimeMillis = System.currentTimeMillis();
                    }

                    deviceUid = CommonUtils.getInstance().extractDeviceId(registrationId);

                    try {
                        // The RequestFuture serves as both the success and the error listener, and
                        // get() blocks this background thread until Volley finishes. Each attempt
                        // times out after 15,000 ms, and retry allows two retries before the third
                        // failure is rethrown as an ExecutionException. A new request queue is
                        // created on every pass.
                        RequestFuture<JSONObject> future = RequestFuture.newFuture();

                        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                                String.format(ownDevicesUrl, apiKey), null, future, future);

                        request.setRetryPolicy(new RetryPolicy() {
                            private int retryCount = 0;

                            @Override
                            public int getCurrentTimeout() {
                                return 15000;
                            }

                            @Override
                            public int getCurrentRetryCount() {
                                return 2;
                            }

                            @Override
                            public void retry(VolleyError error) throws VolleyError {
                                if (++retryCount > 2) {
                                    throw error;
                                }
                            }
                        });
                        Volley.newRequestQueue(getApplicationContext()).add(request);
                        JSONObject object = future.get();
                        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting().create();
                        AppLog.error(TAG, "Device list response ");
                        AppLog.error(TAG, gson.toJson(object));
                        // Check registration_at with current time server
                        String registrationAt = CommonUtils.getInstance().findRegistrationAt(object, registrationId);
                        if (registrationAt == null) {
                            countOnline++;
                            deviceOnline = false;
                            continue;
                        } else {
                            long currentTime = currentTimeMillis;
                            long registrationAtDate = DateTimeFormat.forPattern(REGISTRATION_FORMAT)
                                    .withZoneUTC().parseMillis(registrationAt);
                            AppLog.debug(TAG, "Registration at date : " + registrationAt + " - registrationAt milis : " + registrationAtDate + " - current time mili : " + currentTime + " - current time date : " + DateFormat.format("dd/MM/yyyy hh:mm:ss",currentTime).toString());

                            // The limit is 15 * 60 * 1000 = 900,000 ms and the absolute value is
                            // compared, so timestamps ahead of or behind now both count. For
                            // example, current time 1,000,000 and registration 400,000 give a
                            // difference of 600,000, which passes.
                            long timeDiff = currentTime - registrationAtDate;

                            long timeLimit = 15 * 60 * 1000;

                            if (Math.abs(timeDiff) < timeLimit) {
                                countOnline = RETRY_CHECK_ONLINE; //stop loop

                                deviceOnline = true;
                                deviceCount = CommonUtils.getInstance().countPrefixMatches(object);
                            } else {
                                countOnline++;
                                deviceOnline = false;

                                AppLog.error(TAG, "Add device registration id: %s failed, registration_at is greater than now (15 mins): " + timeDiff + " ms", registrationId);
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        countOnline++;
                        deviceOnline = false;
                        continue;
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                        countOnline++;
                        deviceOnline = false;
                        continue;
                    }
                } while (countOnline < RETRY_CHECK_ONLINE);
            } else if (registrationStatus != null && registrationStatus.equalsIgnoreCase("failed")) {
                AppLog.error(TAG, "Device was not added to MASTER DB: %s", registrationId);
            }

            // The analytics events are sent with an empty parameter set.
            EventParams params = new EventParams();

            Log.e(TAG, "Device online status: " + deviceOnline);
            if (!deviceOnline) {
                Log.e(TAG, "Add device has failed");
                logWifiState();

                // Registration ids with this prefix are logged under the DM event names, and all
                // others under the Sensor names. registrationId stays null when registration
                // with the device failed (it was dereferenced here).
                if (registrationId != null && registrationId.startsWith("070005")) {
                    AnalyticsTracker.getInstance().logEvent("DM_add_device_has_failed", "DM_add_device_has_failed", params);
                } else {
                    AnalyticsTracker.getInstance().logEvent("Sensor_add_device_has_failed", "Sensor_add_device_has_failed", params);

                }

            } else {
                // On success the event name is chosen by the same registration id prefix as in the
                // failure branch.
                if (registrationId.startsWith("070005")) {
                    AnalyticsTracker.getInstance().logEvent("DM_add_device_has_succeed", "DM_add_device_has_succeed", params);
                } else {
                    AnalyticsTracker.getInstance().logEvent("Sensor_add_device_has_succeed", "Sensor_add_device_has_succeed", params);
                }
            }
            return deviceOnline;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                progressHandler.dispatchMessage(Message.obtain(progressHandler, 4369));
            } else {
                progressHandler.dispatchMessage(Message.obtain(progressHandler, 8738));
            }
        }
    }
}
