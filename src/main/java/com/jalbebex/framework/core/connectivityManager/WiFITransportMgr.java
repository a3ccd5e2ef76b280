package com.jalbebex.framework.core.connectivityManager;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.logging.DeviceXmlCodec;
import com.jalbebex.framework.provisioning.WifiConfig;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.RemoteDevice;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;

public class WiFITransportMgr implements ConnectivityDriver {

    private static final String TAG = "WiFITransportMgr";
    /**
     * Lazily created by the synchronized getInstance, so every caller shares the scan, listener
     * and setup state below.
     */
    private static WiFITransportMgr instance;
    /**
     * Receives found devices, connect results and failure events; stopDiscovery sets it to null,
     * which is why every callback site checks for null first.
     */
    private DiscoveryCallback listener;
    /**
     * deviceConfig describes the device's own network (SSID, api key, API and MQTT URLs);
     * wifiConfig is the target network whose settings are sent to the device and which the phone
     * joins after the restart.
     */
    private WifiConfig deviceConfig, wifiConfig;
    /**
     * accessToken is sent with set_server_auth and falls back to deviceConfig.apiKey only while
     * unset; cameraIp is null until the device network is joined, and every command URL embeds it.
     */
    private String accessToken, cameraIp;
    // The device's HTTP port; the system property device.port points it at another port.
    private static final String DEVICE_PORT = System.getProperty("device.port", "80");
    /**
     * Obtained from the application context in the constructor and used for scans, network
     * configuration and DHCP info.
     */
    private WifiManager wifiManager = null;
    /**
     * Together with scanTimeout, decides in startWifiScan whether another scan is started or the
     * round is finished.
     */
    private long scanStartTime;
    /**
     * Both are built with the no-argument Handler constructor, so the first getInstance call must
     * run on a thread with a Looper; handler runs the connection-state polling and delayHandler
     * runs the delayed location check.
     */
    private Handler handler, delayHandler;
    /**
     * Kept in fields so a pending poll or location check can be removed before it runs or is
     * replaced.
     */
    private Runnable statusPollTask, discoveryTimeoutTask;
    /**
     * Sent as HTTP Basic credentials on every request made by HttpRequestTask.
     */
    private String username = "camera", password = "000000";
    private WifiBroadcastReceiver scanReceiver;
    /**
     * Milliseconds allowed for a scan round, measured from scanStartTime; zero makes the first
     * startWifiScan finish the round immediately.
     */
    private long scanTimeout = 0;
    /**
     * Once true, later scan-result broadcasts are ignored and updateDeviceList reports the
     * collected SSIDs instead of adding to them.
     */
    private boolean scanComplete = false;
    /**
     * Unique SSIDs merged across the scans of one round; it is cleared only when the list is
     * handed to a listener.
     */
    private List<String> foundSsids = new ArrayList<>();
    /**
     * Id of the network chosen by connectOpenNetwork, or -1; connectSecureNetwork uses a local of
     * the same name, so this field keeps the device network's id, which the receiver re-enables
     * when another SSID appears.
     */
    private int networkId = -1;

    /**
     * Records whether the requested Wi-Fi network became available and was bound as the process
     * default; setWifiForceEnabled(false) only unbinds when this is set.
     */
    private NetworkState networkState = new NetworkState();

    /**
     * Holds a ConnectivityManager.NetworkCallback, assigned only under the API 21 checks and cast
     * back where it is used.
     */
    private Object networkCallback = null;

    /**
     * Set when the device acknowledges set_api_url or set_mqtt_url and reset by applyConfig, so
     * the URLs are not sent again within one setup.
     */
    private boolean apiUrlSet = false;
    private boolean mqttUrlSet = false;

    /**
     * The network-state branch of the receiver starts the handshake only while this is NONE; HTTP
     * and parse failures put it back to NONE so a later broadcast can retry.
     */
    private SetupStep setupStep = SetupStep.NONE;

    private WiFITransportMgr() {
        wifiManager = (WifiManager) AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        handler = new Handler();
        delayHandler = new Handler();
    }

    public static synchronized WiFITransportMgr getInstance() {
        if (instance == null) {
            instance = new WiFITransportMgr();
        }
        return instance;
    }

    /**
     * Works in two modes chosen by scanComplete. While scanning, it merges the SSIDs of a
     * scan-results broadcast into foundSsids. Once the round is complete, it wraps each SSID as a
     * RemoteDevice of type 2 whose address is the SSID and hands the list to the listener. For
     * example, scans returning A,B and then B,C report A, B and C once each.
     */
    private void updateDeviceList(String action) {
        AppLog.debug(TAG, "updateWifiDeviceList: scan completed: " + scanComplete);

        if (scanComplete) {
            AppLog.debug(TAG, "Scan completed");
            List<RemoteDevice> hubbleList = new ArrayList<>();
            for (String ssid : foundSsids) {
                RemoteDevice remoteDevice = new RemoteDevice();
                remoteDevice.setDeviceAddress(ssid);
                remoteDevice.setDeviceType(2);
                hubbleList.add(remoteDevice);

            }
            if (null != listener) {
                // Cleared before delivery so the next round starts empty; without a listener the
                // SSIDs are kept and reported with the next completed round.
                foundSsids.clear();
                listener.onDevicesFound(hubbleList);
            }

        } else {
            AppLog.debug(TAG, "Scan is in progress");
            // Only the scan-results broadcast has fresh results to read; calls with a null action
            // add nothing.
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
                List<ScanResult> accessPoints = wifiManager.getScanResults();
                for (int i = 0; i < accessPoints.size(); i++) {
                    ScanResult accessPoint = accessPoints.get(i);
                    // The contains check keeps each SSID once, even when several access points
                    // broadcast the same name.
                    if (!foundSsids.contains(accessPoint.SSID)) {
                        foundSsids.add(accessPoint.SSID);
                        AppLog.debug(TAG, "Add accessPoint: " + accessPoint.SSID);
                    }
                }
            }
        }
    }

    /**
     * Reuses a saved configuration whose SSID matches exactly, else adds and saves an open one,
     * then on API 21+ requests a Wi-Fi network and switches the phone to the chosen id. The SSID
     * must be in the quoted form WifiConfiguration stores, as connect supplies it.
     */
    void connectOpenNetwork(String ssid) {
        boolean configExists = false;

        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if(list != null)
        {
            for(WifiConfiguration i : list) {
                if(i.SSID != null && i.SSID.equals(ssid)) {
                    networkId = i.networkId;
                    AppLog.debug(TAG, "Configuration already added to wifi: ssid: " + ssid + ", " );
                    configExists = true;
                    break;
                }
            }
        }
        else
        {
            // getConfiguredNetworks returns null while Wi-Fi is off, so nothing can match and a
            // new configuration is added below.
            AppLog.debug(TAG, "Wifi is disable!");
        }

        if(!configExists)
        {
            AppLog.debug(TAG, "Adding the new configuration to wifi");
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.SSID = ssid;
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            wifiConfiguration.allowedAuthAlgorithms.clear();
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            // The id returned here, -1 if adding failed, goes into the field that the receiver
            // later uses to re-enable this network.
            networkId = wifiManager.addNetwork(wifiConfiguration);
            wifiManager.saveConfiguration();
        }

        if(Build.VERSION.SDK_INT >= 21) {
            // When the requested network becomes available, binding it as the process default
            // routes this process's sockets, including the device HTTP commands, over that Wi-Fi.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onAvailable(Network network) {
                    AppLog.info(TAG, "Wifi network request, onAvailable called");
                    ConnectivityManager.setProcessDefaultNetwork(network);
                    networkState.connected = true;
                }
            };

            setWifiForceEnabled(true);
        }

        // Dropping the current link, then enabling this id with disableOthers set, leaves it as
        // the only enabled network for reconnect to join.
        wifiManager.disconnect();
        AppLog.debug(TAG, "Network ID:" + networkId);
        AppLog.debug(TAG, "Wifi enable: " + wifiManager.enableNetwork(networkId, true));
        wifiManager.reconnect();
    }

    /**
     * A mutable holder, so the anonymous network callbacks can record that the network became
     * available.
     */
    private class NetworkState {
        boolean connected;
    }

    /**
     * Does nothing below API 21. With true, it requests a Wi-Fi network and uses the current
     * networkCallback for the answer. With false, and only after that callback has fired, it
     * unregisters the callback and clears the process default network.
     */
    private void setWifiForceEnabled(boolean isForceEnabled) {
        if(Build.VERSION.SDK_INT >= 21)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            if(isForceEnabled)
            {
                AppLog.info(TAG, "Using Android Lollipop or higher, force enable Wifi interface");
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
                connectivityManager.requestNetwork(builder.build(), (ConnectivityManager.NetworkCallback) networkCallback);
            }
            else
            {
                if(networkState.connected)
                {
                    AppLog.info(TAG, "Using Android Lollipop or higher, force disable Wifi interface" );

                    connectivityManager.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) networkCallback);
                    ConnectivityManager.setProcessDefaultNetwork(null);

                    networkState.connected = false;
                }
            }
        }
    }

    /**
     * Joins the target network: a saved configuration with the same SSID is reused, else one is
     * built from wifiConfig's security type. Like connectOpenNetwork, it requests the Wi-Fi
     * network on API 21+ and switches to the id. wifiConfig must be set whenever no matching
     * configuration exists.
     */
    private void connectSecureNetwork(String ssid) {
        boolean configExists = false;
        // This local hides the field, so joining the target network leaves the stored
        // device-network id unchanged.
        int networkId = -1;
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if(list != null)
        {
            for( WifiConfiguration i : list ) {
                if(i.SSID != null && i.SSID.equals(ssid)) {
                    networkId = i.networkId;
                    configExists = true;
                    break;
                }
            }
        }
        else
        {
            AppLog.debug(TAG, "Wifi is disable!");
        }

        if(!configExists) {
            AppLog.debug(TAG, "Adding new wifi config for home AP");
            // A security type other than WEP, WPA or OPEN adds a configuration with only the SSID
            // set.
            WifiConfiguration wifiConfiguration = new WifiConfiguration();
            wifiConfiguration.SSID = ssid;

            if(wifiConfig.getSecurityType() == WifiConfig.SecurityType.WEP)
            {
                // Quoting marks the key as an ASCII passphrase; WifiConfiguration reads unquoted
                // key strings as hex.
                wifiConfiguration.wepKeys[0] = "\"" + wifiConfig.getPassword() + "\"";
                wifiConfiguration.wepTxKeyIndex = 0;
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            }
            else if(wifiConfig.getSecurityType() == WifiConfig.SecurityType.WPA)
            {
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfiguration.preSharedKey = "\"" + wifiConfig.getPassword() + "\"" ;
            }
            else if(wifiConfig.getSecurityType() == WifiConfig.SecurityType.OPEN)
            {
                wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfiguration.allowedAuthAlgorithms.clear();
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

            }

            // Unlike connectOpenNetwork, the new configuration is added without calling
            // saveConfiguration.
            networkId = wifiManager.addNetwork(wifiConfiguration);
        }

        if(Build.VERSION.SDK_INT >= 21) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public void onAvailable(Network network) {
                    AppLog.info(TAG, "Wifi network request, onAvailable called");
                    ConnectivityManager.setProcessDefaultNetwork(network);
                    networkState.connected = true;
                }
            };

            setWifiForceEnabled(true);
        }

        wifiManager.disconnect();

        AppLog.debug(TAG, "Network ID:" + networkId);
        AppLog.debug(TAG, "Wifi enable: " + wifiManager.enableNetwork(networkId, true));
        wifiManager.reconnect();
    }

    /**
     * The SSID only decides whether to act: if it is among the saved configurations, the phone
     * drops whatever network it is connected to, and the configuration itself is kept.
     */
    private void disconnectFromSsid(String ssid) {
        boolean configExists = false;
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        if(list != null)
        {
            for (WifiConfiguration i : list)
            {
                if (i.SSID != null && i.SSID.equals(ssid))
                {
                    configExists = true;
                    break;
                }
            }
        }
        else
        {
            AppLog.debug(TAG, "Wifi is disable!");
        }

        if(configExists)
        {
            wifiManager.disconnect();
        }
    }

    /**
     * The timeout is not used; the device is asked for its get_rt_list, and an XML reply is parsed
     * into devices in onPostExecute's default branch.
     */
    public void refreshDeviceList(long timeout) {
        requestRtList();
    }

    /**
     * @param timeout Discovery timeout
     */
    @Override
    public void discoverNearByDevices(long timeout) {

        // Resets the round, registers the receiver and starts the first scan; each later scan is
        // started from the scan-results broadcast until the timeout has passed.
        AppLog.debug(TAG,"discoverNearByDevices()");

        scanTimeout = timeout;
        scanStartTime = System.currentTimeMillis();
        scanComplete = false;
        registerScanReceiver();
        startWifiScan();
    }

    /**
     * @param timeout Discovery timeout
     * @param callback Discovery callback
     */
    @Override
    public void discoverNearByDevices(long timeout, final DeviceDiscoveryCallback callback) {
        // Scans as the single-argument version does; with a callback it also schedules a location
        // check, replacing any check still pending.
        discoverNearByDevices(timeout);

        // Starting test for GPS feature
        if (null != callback) {
            delayHandler.removeCallbacks(discoveryTimeoutTask);
            discoveryTimeoutTask = new Runnable() {
                @Override
                public void run() {
                    checkGpsEnabled(callback);
                }
            };
            // The check runs at twice the scan timeout, e.g. 20000 ms for a 10000 ms scan, and
            // only acts if the round has still not finished by then.
            delayHandler.postDelayed(discoveryTimeoutTask, timeout * 2);
        }
    }

    /**
     * Method defined in ConnectivityDriver interface
     * Use this method only when callback not required
     */
    @Override
    public void discoverNearByDevices() {
        // Scans for 10 seconds with no location check.
        discoverNearByDevices(10000);
    }

    /**
     * Elapsed time is checked only here, at start and after each scan-results broadcast. With a
     * 10000 ms timeout, a broadcast at 10500 ms finishes the round; if broadcasts stop coming,
     * only checkGpsEnabled can finish it.
     */
    private void startWifiScan() {
        if (!scanComplete && (System.currentTimeMillis() - scanStartTime) < scanTimeout) {
            wifiManager.startScan();
        } else {
            scanComplete = true;
            updateDeviceList(null);
        }
    }

    /**
     * Acts only when the round has not finished: it forces completion, delivers the SSIDs found so
     * far, and on API 23+ tells the callback when the GPS provider is off.
     */
    @Override
    public void checkGpsEnabled(DeviceDiscoveryCallback callback) {

        // Check if discovery was completed, if not do as below
        if (!scanComplete) {
            markScanCompleted();
            updateDeviceList(null);
            LocationManager lm = (LocationManager)AppContext.getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean gpsEnabled = false;
            if (lm != null) {
                try {
                    // isProviderEnabled can throw; the error is logged and gpsEnabled stays false,
                    // so a failed check counts as disabled.
                    gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                } catch (Exception exp) {
                    AppLog.debug(TAG, exp.getMessage());
                }
            }else{
                // If LocationManager getting as null, don't assume that location is enabled.
                gpsEnabled = false;
            }

            // If Build version is 23 (Marshmallow) or above
            if ((Build.VERSION.SDK_INT >= 23) && !gpsEnabled && (null != callback)) {
                callback.onLocationServiceDisabled();
            }
        }
    }

    /**
     * Mark that the scan has completed
     */
    @Override
    public void markScanCompleted() {
        // Only sets the flag; later scan results are ignored, and nothing is delivered until
        // updateDeviceList runs.
        scanComplete = true;
    }

    /**
     * Makes an instance of {@link WifiBroadcastReceiver} to receive the wifi scan responses
     * @param listener The discovery listener
     */
    @Override
    public void registerListener(DiscoveryCallback listener) {
        // A new receiver is created here but only registered by registerScanReceiver, which
        // discovery and applyConfig call.
        this.listener = listener;
        scanReceiver = new WifiBroadcastReceiver();
    }

    /**
     * Registers the broadcast receiver for wifi scan results and network state changes
     */
    private void registerScanReceiver() {
        // stopDiscovery sets the receiver to null, so a new one is made when the next round or
        // setup starts.
        if (scanReceiver == null) {
            scanReceiver = new WifiBroadcastReceiver();
        }
        IntentFilter intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered on the application context for both scan results and network state, so one
        // receiver serves both discovery and the setup handshake.
        AppContext.getContext().registerReceiver(scanReceiver, intentFilter);
    }

    /**
     * Discovery listener should be made null and the scan receiver unregistered
     */
    @Override
    public void stopDiscovery() {
        // With no listener, later device responses and scan results produce no callbacks, though
        // HTTP tasks already started still run.
        listener = null;
        unregisterScanReceiver();
    }

    /**
     * Same as stopDiscovery: the listener is dropped and the scan receiver unregistered
     */
    @Override
    public void unregisterListener() {
        stopDiscovery();
    }

    /**
     * Method to unregister scan receiver
     */
    private void unregisterScanReceiver() {
        if (scanReceiver != null) {
            try {
                // Throws IllegalArgumentException when the receiver was never registered, for
                // example one made by registerListener alone; it is caught and printed.
                AppContext.getContext().unregisterReceiver(scanReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        // Set to null in every case, so the next registration starts with a new receiver.
        scanReceiver = null;
    }

    /**
     * Connects to the access point of the given device
     *
     * @param device The remote device which contains the ssid of the device to connect to
     */
    @Override
    public void connect(RemoteDevice device) {
        // Scan results give the SSID without quotes, while saved configurations store it quoted,
        // so quotes are added before matching.
        connectOpenNetwork("\"" + device.getDeviceAddress() + "\"");
    }

    /**
     * Resets the setup state and connects to the camera's access point
     *
     * @param deviceConfig The device config which contains the credentials which has to be sent to
     *                     the camera
     */
    @Override
    public void applyConfig(WifiConfig deviceConfig) {
        // Starts a new setup: the URL flags and step are reset, the device config is stored and
        // the phone joins the device network. The rest of the handshake starts when the receiver
        // sees that SSID.
        AppLog.debug(TAG, "Configuring the device: " + deviceConfig.getSsid());

        apiUrlSet = false;
        mqttUrlSet = false;
        setupStep = SetupStep.NONE;

        this.deviceConfig = deviceConfig;

        // A token given through setAccessToken takes priority and, once set, is kept across later
        // applyConfig calls.
        if(accessToken == null)
        {
            accessToken = deviceConfig.apiKey;
        }

        // The join is heard by the receiver, which stopping the discovery unregistered.
        registerScanReceiver();
        connectOpenNetwork(deviceConfig.getSsid());
    }

    /**
     * Sends the wifi configuration to the camera
     *
     * @param wifiConfig The wifi configuration which we want to pass to the camera
     */
    @Override
    public void authorizeDevice(WifiConfig wifiConfig) {
        // Stores the target network, which is both encoded for the device and joined after the
        // restart, and resends any API or MQTT URL the device has not acknowledged. It then sends
        // the wireless settings; cameraIp must already be resolved.
        AppLog.debug(TAG, "Authorizing the device");

        this.wifiConfig = wifiConfig;

        if(deviceConfig != null) {
            if(!apiUrlSet) {
                setApiUrl(deviceConfig.getApiUrl());
            }
            if(!mqttUrlSet) {
                setMqttUrl(deviceConfig.getMqttUrl());
            }
        }
        sendWifiConfig();
    }

    private void sendServerAuth() {
        // A "set_server_auth: 0" reply moves setupStep to SEND_WIFI_INFO and reports SUCCESS; this
        // request allows 30 seconds rather than the 5 or 10 used elsewhere.
        final String serverAuthPrefix = "http://" + cameraIp + ":" + DEVICE_PORT + "/?action=command&command=set_server_auth&value=";
        final String timezoneConst = "timezone=";
        String timezoneParam = timezoneConst+getTimezoneOffset();

        final String url = serverAuthPrefix + accessToken + "&" +timezoneParam;

        (new HttpRequestTask()).execute(url, 30000);
    }

    /**
     * The calendar's GMT zone does not affect SimpleDateFormat, which formats "Z" in the default
     * zone, so the phone's local offset is produced. For example, "+0530" becomes "+05:30" and
     * then "+05.30", and "-0800" becomes "-08.00".
     */
    private String getTimezoneOffset() {
        Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        String offset = new SimpleDateFormat("Z").format(mCalendar.getTime());
        offset = offset.substring(0, 3) + ":" + offset.substring(3, 5);
        offset = offset.replace(":", ".");
        return offset;
    }

    private void requestRtList() {
        // The reply is handled by onPostExecute's default branch, which parses XML into devices
        // for the listener.
        final String queryRtList = "http://" + cameraIp + ":" + DEVICE_PORT + "/?action=command&command=get_rt_list";
        (new HttpRequestTask()).execute(queryRtList, 10000);
    }

    private void sendWifiConfig() {
        // wifiConfig must be set here, since toString and the encoder are called on it; a
        // "setup_wireless_save: 0" reply leads to restartSystem.
        AppLog.debug(TAG, "Send wifi config: " + wifiConfig.toString());
        final String setupWirelessPrefix = "http://" + cameraIp + ":" + DEVICE_PORT + "/?action=command&command=setup_wireless_save&setup=";
        final String setupWirelessParam = DeviceXmlCodec.encodeDeviceConfig(wifiConfig);
        final String setupWireless = setupWirelessPrefix + setupWirelessParam;

        if (setupWireless != null) {
            (new HttpRequestTask()).execute(setupWireless, 10000);
        }
    }

    private void queryWifiConnectionState() {
        // A SCANNING reply schedules this query again after one second, and a CONNECTED reply
        // removes the pending one.
        final String queryWifiConnectionState = "http://" + cameraIp + ":" + DEVICE_PORT + "/?action=command&command=get_wifi_connection_state";
        (new HttpRequestTask()).execute(queryWifiConnectionState, 5000);
    }

    public void setApiUrl(String apiUrl) {
        // Null or blank URLs are skipped, so the matching flag stays false and the next setup step
        // tries again.
        if(apiUrl != null && apiUrl.trim().length() > 0) {
            String SETAPIURL = "http://" + cameraIp + ":" + DEVICE_PORT + "/?action=command&command=set_api_url&value=" + apiUrl;
            (new HttpRequestTask()).execute(SETAPIURL, 5000);
        }
    }

    public void setMqttUrl(String mqttUrl) {
        if(mqttUrl != null && mqttUrl.trim().length() > 0) {
            String SETMQTTURL = "http://" + cameraIp + ":" + DEVICE_PORT + "/?action=command&command=set_mqtt_url&value=" + mqttUrl;
            (new HttpRequestTask()).execute(SETMQTTURL, 5000);
        }
    }

    private void restartSystem() {
        // A "restart_system: 0" reply makes the phone leave the device network and join the target
        // network.
        String RESTART_SYSTEM = "http://" + cameraIp + ":" + DEVICE_PORT + "/?action=command&command=restart_system";

        (new HttpRequestTask()).execute(RESTART_SYSTEM, 5000);
    }

    private String intToIpAddress(int i) {
        BigInteger big = BigInteger.valueOf(i);

        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            big = BigInteger.valueOf(Integer.reverseBytes(i));
        }

        byte[] byteAddr = big.toByteArray();

        String addrStr = null;

        try {
            InetAddress addr = InetAddress.getByAddress(byteAddr);

            addrStr = addr.getHostAddress();
        } catch (UnknownHostException e) {
            AppLog.error(TAG, "Unable to get host address.");
        }

        return addrStr;
    }

    /**
     * Runs one device command: params[0] is the URL and params[1] the timeout in milliseconds. The
     * reply body comes back as a string, and onPostExecute turns it into the next setup step.
     */
    private class HttpRequestTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            HttpURLConnection httpConnection = null;
            DataInputStream dataInputStream;
            URL url;
            StringBuilder sb = new StringBuilder();


            String urlString = params[0].toString();
            // The timeout arrives boxed, so it is parsed from its string form.
            int timeout = Integer.valueOf(params[1].toString());

            String credentials = String.format("%s:%s", username, password);
            try {
                url = new URL(urlString);
                // Mask parameter values that may carry tokens or wifi credentials
                Log.d(TAG, " " + urlString.replaceAll("(value|setup)=[^&]*", "$1=***"));
                httpConnection = (HttpURLConnection) url.openConnection();
                // NO_WRAP keeps the encoded credentials on one line, as a header value needs.
                httpConnection.addRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
                httpConnection.setConnectTimeout(timeout);
                httpConnection.setReadTimeout(timeout);
            } catch (IOException e) {
                // If the URL or connection fails here, httpConnection stays null, the response
                // code stays 0 and an empty string is returned without a failure event.
                AppLog.error(TAG, "IOException: " + Log.getStackTraceString(e));
            }

            try {
                int responseCode = 0;

                if (httpConnection != null) {
                    responseCode = httpConnection.getResponseCode();
                }

                // Any status other than 200 also yields an empty string, which no case in
                // onPostExecute matches.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    dataInputStream = new DataInputStream(new BufferedInputStream(httpConnection.getInputStream()));

                    // The first line goes in without a leading newline; for an empty body readLine
                    // returns null, which is appended as the text "null".
                    sb.append(dataInputStream.readLine());
                    String line;

                    while ((line = dataInputStream.readLine()) != null) {
                        sb.append("\n" + line);
                    }
                }
            } catch (Exception e) {
                AppLog.error(TAG, "Exception: " + Log.getStackTraceString(e));
                // This failure path runs on the background thread, so the listener's failure event
                // is delivered off the main thread, unlike the events fired from onPostExecute.
                setupStep = SetupStep.NONE;
                if(listener != null) {
                    listener.onConnectEvent(DiscoveryCallback.ConnectEvent.WIFI_CONNECT_FAILURE, null);
                }
            } finally {
                if (httpConnection != null) {
                    httpConnection.disconnect();
                }
            }

            // Never null: an empty builder gives an empty string.
            return sb.toString();
        }

        @Override
        protected void onPostExecute(Object result) {
            String deviceResponse = (String) result;

            AppLog.debug(TAG, "Device response: " + deviceResponse);

            if (deviceResponse != null) {
                switch (deviceResponse) {
                    case "set_server_auth: 0":
                        AppLog.debug(TAG, "Sending Access token info success");
                        setupStep = SetupStep.SEND_WIFI_INFO;

                        if (listener != null) {
                            listener.onConnectResult(DiscoveryCallback.ConnectResult.SUCCESS);
                        }

                        break;
                    case "setup_wireless_save: 0":
                        AppLog.debug(TAG, "Sending wifi config info success");
                        setupStep = SetupStep.DEVICE_REGISTRATION_INFO;

                        restartSystem();

                        break;
                    case "set_api_url: 0":
                        AppLog.debug(TAG, "set_api_url success");
                        apiUrlSet = true;

                        break;
                    case "set_mqtt_url: 0":
                        AppLog.debug(TAG, "set_mqtt_url success");
                        mqttUrlSet = true;

                        break;
                    case "restart_system: 0":
                        AppLog.debug(TAG, "Device restart success " + wifiConfig.getSsid());

                        // Uses both configs without null checks, relying on applyConfig and
                        // authorizeDevice having set them earlier in the chain.
                        disconnectFromSsid(deviceConfig.getSsid());
                        connectSecureNetwork("\"" + wifiConfig.getSsid() + "\"");

                        if(listener != null)
                        {
                            listener.onDiscoveryFinished();
                        }
                        break;
                    case "get_wifi_connection_state: SCANNING":
                        AppLog.debug(TAG, "Device scanning for wifi");

                        // A new runnable is made for each SCANNING reply, and the field keeps only
                        // the latest, so CONNECTED removes only the one still pending.
                        statusPollTask = new Runnable() {
                            @Override
                            public void run() {
                                queryWifiConnectionState();
                            }
                        };

                        handler.postDelayed(statusPollTask, 1000);

                        break;
                    case "get_wifi_connection_state: CONNECTED":
                        AppLog.debug(TAG, "Connected to wifi");

                        if (statusPollTask != null) {
                            handler.removeCallbacks(statusPollTask);
                        }

                        break;
                    default:

                        // Replies that are XML, such as get_rt_list, are parsed into devices; any
                        // other unmatched reply, including the empty string from a failed request,
                        // is ignored.
                        if (deviceResponse.startsWith("<?xml version=\"1.0\"")) {
                            InputStream is = DeviceXmlCodec.toInputStream(deviceResponse);
                            // A null stream is treated like a parse failure: the step returns to
                            // NONE and a failure event is sent.
                            if (is == null) {
                                setupStep = SetupStep.NONE;
                                if(listener != null) {
                                    listener.onConnectEvent(DiscoveryCallback.ConnectEvent.WIFI_CONNECT_FAILURE, null);
                                }
                                AppLog.warn(TAG, "Input stream null, set wifi status: WIFI_CONNECT_FAILURE");
                            } else {
                                try {
                                    if (listener != null) {
                                        listener.onDevicesFound(DeviceXmlCodec.parseDevices(is));
                                    }
                                } catch (XmlPullParserException e) {
                                    AppLog.error(TAG, "XmlPullParserException: " + e.toString());
                                    e.printStackTrace();
                                    setupStep = SetupStep.NONE;
                                    if(listener != null) {
                                        listener.onConnectEvent(DiscoveryCallback.ConnectEvent.WIFI_CONNECT_FAILURE, null);
                                    }
                                } catch (IOException e) {
                                    AppLog.error(TAG, "IOException: " + e.toString());
                                    e.printStackTrace();
                                    setupStep = SetupStep.NONE;
                                    if(listener != null)
                                    {
                                        listener.onConnectEvent(DiscoveryCallback.ConnectEvent.WIFI_CONNECT_FAILURE, null);
                                    }
                                }
                            }
                        }
                }
            }
        }
    }

    /**
     * Sets the token for the next set_server_auth; applyConfig only fills it from the api key
     * while it is null.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public void switchToDeviceNetwork() {
        if(deviceConfig != null) {
            AppLog.debug(TAG, "disconnect " + deviceConfig.getSsid());
            disconnectFromSsid(deviceConfig.getSsid());
        }
        else
        {
            AppLog.error(TAG, "device configuration is Null");
        }

        if(wifiConfig != null) {
            AppLog.debug(TAG, "connect to " + wifiConfig.getSsid());
            connectSecureNetwork("\"" + wifiConfig.getSsid() + "\"");
        }
        else
        {
            AppLog.error(TAG, "wifi configuration is Null");
        }
    }

    /**
     * Handles scan results for discovery and network-state changes for the setup handshake; one
     * registration carries both actions.
     */
    public class WifiBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            AppLog.debug(TAG, "onReceive: Action=" + action);

            switch (action) {
                case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                    // Ignored after the round finishes; otherwise SSIDs are merged and the next
                    // scan is started, or the round ends if the timeout has passed.
                    if (!scanComplete) {
                        updateDeviceList(action);
                        startWifiScan();
                    }

                    break;
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    if(intent.hasExtra(WifiManager.EXTRA_NETWORK_INFO))
                    {
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        // Gated on NONE so the handshake starts once per join; after the restart
                        // the step is DEVICE_REGISTRATION_INFO, so joining the target network
                        // neither restarts it nor re-enables the device network.
                        if (setupStep == SetupStep.NONE && networkInfo != null) {
                            AppLog.debug(TAG, "Network info: " + networkInfo.isConnected() + ", currentStep: "
                                    + String.valueOf(setupStep));

                            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                            if(wifiInfo != null) {
                                AppLog.debug(TAG, "SSID: " + wifiInfo.getSSID());
                                // getSSID returns the name in quotes, so deviceConfig's SSID must
                                // be stored in that same quoted form for this match to succeed.
                                if ((deviceConfig != null) && (wifiInfo.getSSID().equals(deviceConfig.getSsid()))) {
                                    AppLog.debug(TAG, "connected wifi info:" + wifiInfo.getSSID());
                                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                                    // The DHCP server address of the device's network is taken as
                                    // the device's own IP.
                                    int ipAddress = dhcpInfo.serverAddress;
                                    AppLog.debug(TAG, "IP Address:" + ipAddress);
                                    cameraIp = intToIpAddress(ipAddress);
                                    AppLog.debug(TAG, "Camera Ip address: " + cameraIp);
                                    // A local Handler on the receiver's thread delays the first
                                    // commands by one second after the join broadcast.
                                    final Handler handler = new Handler();

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The step changes before any request is sent, so
                                            // further broadcasts during the handshake skip the
                                            // NONE branch.
                                            setupStep = SetupStep.SEND_ACCESS_TOKEN;

                                            if(deviceConfig != null) {
                                                if(!apiUrlSet) {
                                                    setApiUrl(deviceConfig.getApiUrl());
                                                }
                                                if(!mqttUrlSet) {
                                                    setMqttUrl(deviceConfig.getMqttUrl());
                                                }
                                            }
                                            sendServerAuth();
                                        }
                                    }, 1000);
                                } else if(networkId != -1) {
                                    // When another SSID shows up during setup, the device
                                    // network's stored id is enabled again with disableOthers,
                                    // steering the phone back to it.
                                    wifiManager.enableNetwork(networkId, true);
                                }
                            }
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Setup progress: NONE until the device network is joined, SEND_ACCESS_TOKEN while server auth
     * is pending, SEND_WIFI_INFO after its ack, and DEVICE_REGISTRATION_INFO after the wireless
     * settings are saved. applyConfig or any failure returns it to NONE.
     */
    private enum SetupStep {
        NONE,
        SEND_ACCESS_TOKEN,
        SEND_WIFI_INFO,
        DEVICE_REGISTRATION_INFO
    }
}
