/*
 * Runs BLE scanning, connection and GATT traffic for a thermometer as one shared instance.
 * discoverNearByDevices prepares the adapter and scanner, and startLeScan then runs an Android LE
 * scan, optionally ended by a timer, passing each result to the registered DiscoveryCallback as a
 * one-device list. connect binds ThermoBluetoothLeService when it is not yet bound and connects to
 * the stored address once the service has initialized. The service's GATT broadcasts come back
 * through a receiver that registerListener installs, which turns them into connect events and data
 * callbacks. Discovered characteristics are cached per service so setCharacteristicNotify and
 * readCharacteristic can find them by UUID string.
 */
package com.jalbebex.framework.core.connectivityManager.thermo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.provisioning.WifiConfig;
import com.jalbebex.framework.core.connectivityManager.BleManager;
import com.jalbebex.framework.core.connectivityManager.ConnectivityDriver;
import com.jalbebex.framework.core.connectivityManager.GattUuidNames;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback.ConnectEvent;
import com.jalbebex.framework.service.connectivity.RemoteDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Reached only through getInstance, so the scan, bind and broadcast callbacks below all share the
 * fields of one object.
 */
public class ThermoBleManager implements ConnectivityDriver {
    private static final String logTag = BleManager.class.getCanonicalName();

    /**
     * Created lazily under the class lock on the first getInstance call.
     */
    private static ThermoBleManager sInstance;

    /**
     * Set true by startLeScan and cleared by stopDiscovery or the scan timeout; onScanResult drops
     * results while it is false.
     */
    private boolean scanning;

    /**
     * Fetched lazily from bluetoothManager on the first discovery and reused after that, like
     * bluetoothManager and leScanner.
     */
    private BluetoothAdapter bluetoothAdapter;

    private BluetoothManager bluetoothManager;

    /**
     * Set by registerListener and nulled by unregisterListener; each callback that reports to it
     * checks for null first.
     */
    private DiscoveryCallback listener;

    /**
     * A no-argument Handler uses the Looper of the thread that creates it, so the scan timeout and
     * the delayed stop run on the thread that first called getInstance.
     */
    private Handler handler;

    /**
     * Milliseconds; replaced by every discoverNearByDevices(long) call.
     */
    private long scanPeriod = 10000;

    /**
     * Built once by createScanCallback and only on API 21 and later; older devices use
     * leScanCallback.
     */
    private ScanCallback scanCallback;

    /**
     * An empty filter list puts no restriction on which advertisers are reported.
     */
    private List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

    /**
     * Null until onServiceConnected runs, and nulled again by onServiceDisconnected or close;
     * readCharacteristic, disconnectAddress and the services-discovered branch use it without a
     * null check, so they need a bound service.
     */
    private ThermoBluetoothLeService service;

    private BluetoothLeScanner leScanner;

    /**
     * Kept so a restarted scan can cancel the timer left by the previous one.
     */
    private Runnable scanTimeout;

    /**
     * One inner list per GATT service, in the order getServices returned them; readCharacteristic
     * relies on that order to turn a service position into an index here.
     */
    private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicsByService =
            new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

    /**
     * Map keys for the name and UUID entries built in cacheServices.
     */
    private final String LIST_NAME = "NAME";
    private final String LIST_UUID = "UUID";

    /**
     * Receives the bound service in onServiceConnected and handles notification setup and
     * descriptor-write completion.
     */
    private ThermoDataHandler dataHandler;

    /**
     * The Handler is created here, so the first getInstance call must come from a thread that has
     * a Looper.
     */
    private ThermoBleManager() {
        handler = new Handler();
        dataHandler = ThermoDataHandler.getInstance();
    }

    public static synchronized ThermoBleManager getInstance() {
        if (sInstance == null) {
            sInstance = new ThermoBleManager();
        }
        return sInstance;
    }

    @Override
    public void applyConfig(WifiConfig wifiState) {

    }

    private boolean receiverRegistered;

    @Override
    public void registerListener(DiscoveryCallback listener) {
        // The listener is replaced on each call, even when the receiver is already registered.
        this.listener = listener;
        // Registered once: a second registration would deliver every GATT broadcast, and save
        // each measurement from it, once more.
        if (receiverRegistered) {
            return;
        }
        receiverRegistered = true;
        // From API 33 a runtime receiver must declare its export state; RECEIVER_NOT_EXPORTED
        // limits it to broadcasts sent from inside this app.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            AppContext.getContext().registerReceiver(mGattUpdateReceiver, createGattIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            AppContext.getContext().registerReceiver(mGattUpdateReceiver, createGattIntentFilter());
        }
    }

    @Override
    public void removeConfig(WifiConfig wifiState) {

    }

    @Override
    public void release() {

    }

    @Override
    public void unregisterListener() {
        // The GATT receiver stays registered, but every branch of onReceive checks listener, so no
        // events are delivered after this.
        listener = null;
        if (scanning) {
            stopLeScanIfRunning();
        }
    }

    private String deviceAddress;

    @Override
    public void connect(RemoteDevice remoteDevice) {
        // Stored first so that, if the service still has to be bound, onServiceConnected can
        // connect to it once initialize succeeds.
        deviceAddress = remoteDevice.getDeviceAddress();
        if(service != null){
            service.connect(deviceAddress);
        }else {
            bindToService();
        }
    }

    /**
     * Disconnects by handing the device's address to connectAddress; a null device does nothing.
     */
    public void disconnectDevice(RemoteDevice remoteDevice) {
        if (remoteDevice != null) {
            connectAddress(remoteDevice.getDeviceAddress());
        }
    }

    /**
     * Despite its name this calls service.disconnect for the given address, and does nothing while
     * the service is unbound.
     */
    public void connectAddress(String deviceAddress) {
        if (service != null) {
            service.disconnect(deviceAddress);
        }
    }

    public void disconnect() {
        if (service != null) {
            service.disconnect();
        }
    }

    @Override
    public void discoverNearByDevices() throws CodedException {
        // A period of 0 posts no timer, so this scan runs until stopDiscovery or
        // unregisterListener stops it.
        discoverNearByDevices(0);
    }

    @Override
    public void discoverNearByDevices(long scanPeriodMs) throws CodedException {
        Log.d(logTag, "discoverNearByDevices()");

        /**
         * Checking the Listener
         */
        if (listener == null) {
            // Throw an exception to up the application that it should instantiates the object before start
            // device discovery.
            throw new CodedException(1, "BLE listener is null");
        }

        // Throw an exception for up the application to disable the BLE button
        if (AppContext.getContext() == null) {
            throw new CodedException(1, "BaseContext is not initialized");
        }

        // Without the BLE system feature the listener gets BLE_NOT_AVAILABLE and no scanner,
        // callback or timer is set up.
        if (!isBleSupported()) {
            Log.d(logTag, "BLE is not available in the device");
            listener.onConnectEvent(ConnectEvent.BLE_NOT_AVAILABLE, null);
        } else {
            if (bluetoothManager == null) {
                bluetoothManager = (BluetoothManager) AppContext
                        .getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            }

            if (bluetoothAdapter == null) {
                bluetoothAdapter = bluetoothManager.getAdapter();
            }

            if (leScanner == null) {
                // The LeScanner API exists only from API 21; below that leScanner stays null and
                // startLeScan uses the adapter's older startLeScan call.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                }
            }

            if (scanCallback == null) {
                createScanCallback();
            }

            // Scanning still proceeds after BT_DISABLED: startLeScan sets scanning and posts the
            // timer, but canScan keeps the scanner from starting, so the timer later reports
            // BLE_SCAN_FINISHED anyway.
            if (!isBluetoothEnabled()) {
                Log.d(logTag, "BT is not enabled");
                if (listener != null) {
                    listener.onConnectEvent(ConnectEvent.BT_DISABLED, null);
                }
            }

            // A period of zero or less means no timer, so the scan runs until stopDiscovery or
            // unregisterListener.
            scanPeriod = scanPeriodMs;

            startLeScan();
        }
    }

    @Override
    public void discoverNearByDevices(long scanPeriodMs, DeviceDiscoveryCallback callback) throws CodedException {
        // The callback argument is not used; results still go to the listener set by
        // registerListener.
        discoverNearByDevices(scanPeriodMs);
    }

    @Override
    public void stopDiscovery() {
        // Cleared at once so onScanResult drops results that arrive during the 100 ms before the
        // scanner is actually stopped.
        scanning = false;

        // The stop is posted to the handler thread 100 ms later rather than run on the caller's
        // thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopLeScanIfRunning();
            }
        }, 100);

        // From now on startLeScan takes its unfiltered branch for every later scan.
        scanFilters = null;
    }

    private boolean isBleSupported() {
        return AppContext.getContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private boolean isBluetoothEnabled() {
        boolean isBTenabled = false;

        // With no adapter yet, as before the first discovery, Bluetooth counts as disabled.
        if (bluetoothAdapter != null) {
            Log.d(logTag, "Is BT enabled: " + bluetoothAdapter.isEnabled());
            isBTenabled = bluetoothAdapter.isEnabled();
        }

        return isBTenabled;
    }

    private void stopLeScanIfRunning() {
        // Stops through the same API that startLeScan used at this SDK level, with the matching
        // callback object.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (isBluetoothEnabled()) {
                bluetoothAdapter.stopLeScan(leScanCallback);
            }
        } else {
            if (canScan()) {
                leScanner.stopScan(scanCallback);
            }
        }
    }

    private void startLeScan() {
        // With a 10000 ms period, restarting 4 s into a scan removes the old timer here, so
        // BLE_SCAN_FINISHED comes 10 s after the restart rather than 6 s.
        if (scanTimeout != null) {
            handler.removeCallbacks(scanTimeout);
        }
        if (scanPeriod > 0) {
            // Stops scanning after the pre-defined scan period.
            handler.postDelayed(scanTimeout = new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    stopLeScanIfRunning();

                    // Notify the listener only if it's not null
                    if (listener != null) {
                        listener.onConnectEvent(ConnectEvent.BLE_SCAN_FINISHED, null);
                    }
                }
            }, scanPeriod);
        }

        // Set before the scanner starts so the first results are not dropped by onScanResult.
        scanning = true;

        // Below API 21 only the adapter's legacy scan exists, and its callback does not check the
        // scanning flag.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (bluetoothAdapter != null && isBluetoothEnabled()) {
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        } else {
            // scanFilters starts as an empty list, so scans take the filtered, low-latency branch
            // until stopDiscovery sets it to null; after that every scan uses the plain startScan.
            if (scanFilters == null) {
                if (canScan()) {
                    leScanner.startScan(scanCallback);
                }
            } else {
                ScanSettings settings = new ScanSettings.Builder().
                        setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                if (canScan()) {
                    leScanner.startScan(scanFilters, settings, scanCallback);
                }
            }
        }
    }

    /**
     * Both the scanner object and an enabled adapter are needed before starting or stopping an API
     * 21 scan.
     */
    private boolean canScan() {
        return leScanner != null && isBluetoothEnabled();
    }

    private void createScanCallback() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // Results that arrive after the scan was stopped are ignored
                    if (!scanning) {
                        return;
                    }

                    if (listener == null) {
                        return;
                    }

                    // Each result becomes its own RemoteDevice with the name, address and RSSI
                    // from the scan record, reported as a one-element list, so the listener sees
                    // the same device again on every advertisement.
                    RemoteDevice device = new RemoteDevice();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        if (result.getDevice().getName() != null) {
                        }

                        device.setDeviceName(result.getDevice().getName());
                        device.setDeviceAddress(result.getDevice().getAddress());
                        device.setDeviceType(1);
                        device.setRssi(result.getRssi());

                        List<RemoteDevice> discoveredDevices = new ArrayList<RemoteDevice>();
                        discoveredDevices.add(device);

                        listener.onDevicesFound(discoveredDevices);
                    }
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                }

                @Override
                public void onScanFailed(int errorCode) {
                    if (listener != null) {
                        // Any scan error code is logged and reported to the listener as
                        // BLE_CONNECT_FAILURE.
                        AppLog.debug(logTag, "Scan Failed Code: " + errorCode);
                        listener.onConnectEvent(ConnectEvent.BLE_CONNECT_FAILURE, null);
                    }
                }
            };
        }
    }

    /**
     * Legacy scan callback for devices below API 21; it builds the same one-device list as
     * onScanResult.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            String name = device.getName();
            if(name != null){
            }

            RemoteDevice remoteDevice = new RemoteDevice();
            remoteDevice.setDeviceName(device.getName());
            remoteDevice.setDeviceAddress(device.getAddress());
            remoteDevice.setDeviceType(1);
            remoteDevice.setRssi(rssi);

            List<RemoteDevice> devices = new ArrayList<>();
            devices.add(remoteDevice);

            // Reads listener once so the null check and the call see the same value even if
            // unregisterListener runs in between.
            DiscoveryCallback currentListener = listener;
            if (currentListener != null) {
                currentListener.onDevicesFound(devices);
            }
        }
    };

    /**
     * BIND_AUTO_CREATE starts the service if it is not running; the result arrives later in
     * serviceConnection.
     */
    private void bindToService() {
        Intent serverIntent = new Intent(AppContext.getContext(), ThermoBluetoothLeService.class);
        AppContext.getContext().bindService(serverIntent, serviceConnection, AppContext.getContext().BIND_AUTO_CREATE);
    }

    // Connection to the thermometer BLE service.
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the service's local binder, which works only when the service
            // runs in this app's process.
            ThermoBleManager.this.service = ((ThermoBluetoothLeService.LocalBinder) service).getService();
            dataHandler.setService(ThermoBleManager.this.service);

            // A connect is attempted only after initialize succeeds and a previous connect call
            // stored an address.
            if (!ThermoBleManager.this.service.initialize()) {
                Log.e(logTag, "Unable to initialize Bluetooth");
            } else if(deviceAddress != null) {
                ThermoBleManager.this.service.connect(deviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Nulling the field makes the next connect call bind again.
            service = null;
        }
    };

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // The device extra may be missing, in which case events are reported with a null
            // RemoteDevice.
            final BluetoothDevice btDevice = intent.getParcelableExtra("com.jalbebex.framework.core.le.EXTRA_DEVICE");

            RemoteDevice device = null;
            if(btDevice != null){
                device = new RemoteDevice();
                device.setDeviceAddress(btDevice.getAddress());
                device.setDeviceName(btDevice.getName());
                device.setDeviceType(1);

            }


            // Every event, including the descriptor-write one for dataHandler, is dropped while no
            // listener is registered.
            if (listener != null) {
                if ("com.jalbebex.framework.core.le.ACTION_GATT_CONNECTED".equals(action)) {
                    listener.onConnectEvent(ConnectEvent.BLE_CONNECT_SUCCESS, device);
                } else if ("com.jalbebex.framework.core.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                    listener.onConnectEvent(ConnectEvent.BLE_CONNECT_FAILURE, device);
                } else if ("com.jalbebex.framework.core.le.ACTION_GATT_SERVICES_DISCOVERED"
                        .equals(action)) {
                    // Needs both a bound service and the device extra; the services returned are
                    // cached before the listener hears they are available, so its handler can
                    // already look characteristics up.
                    List<BluetoothGattService> servicesList = service.getServices(btDevice.getAddress());
                    cacheServices(servicesList);
                    listener.onConnectEvent(ConnectEvent.BLE_GATT_SERVICES_AVAILABLE, device);
                } else if ("com.jalbebex.framework.core.le.ACTION_DATA_AVAILABLE".equals(action)) {
                    if (intent.hasExtra("com.jalbebex.framework.core.le.EXTRA_DATA")) {
                        byte[] dataByte = intent.getByteArrayExtra("com.jalbebex.framework.core.le.EXTRA_DATA");
                        // Only the UUID part before the first dash is passed as the data key, for
                        // example 0000abcd-0000-1000-8000-00805f9b34fb gives 0000abcd.
                        String[] uuid = (intent.getStringExtra("com.jalbebex.framework.core.le.EXTRA_UUID"))
                                .split("-");
                        listener.onDeviceData(uuid[0], dataByte, device);
                    }else if(intent.hasExtra("com.jalbebex.framework.core.le.EXTRA_DATA_RSSI")){
                        byte[] rssiByte = intent.getByteArrayExtra("com.jalbebex.framework.core.le.EXTRA_DATA_RSSI");
                        // RSSI readings arrive under a separate extra and are reported with the
                        // fixed key rssi.
                        listener.onDeviceData("rssi", rssiByte, device);
                    }
                } else if ("com.jalbebex.framework.core.le.ACTION_GATT_DESCRIPTOR_WRITE".equals(action)){
                    // Tells dataHandler that a descriptor write finished.
                    dataHandler.onDescriptorWrite();
                }
            }
        }
    };

    /**
     * Contains the five action strings that onReceive branches on.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalbebex.framework.core.le.ACTION_GATT_CONNECTED");
        filter.addAction("com.jalbebex.framework.core.le.ACTION_GATT_DISCONNECTED");
        filter.addAction("com.jalbebex.framework.core.le.ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("com.jalbebex.framework.core.le.ACTION_DATA_AVAILABLE");
        filter.addAction("com.jalbebex.framework.core.le.ACTION_GATT_DESCRIPTOR_WRITE");
        filter.addAction("com.jalbebex.framework.core.le.EXTRA_DATA");
        filter.addAction("com.jalbebex.framework.core.le.EXTRA_UUID");
        filter.addAction("com.jalbebex.framework.core.le.EXTRA_DATA_RSSI");

        return filter;
    }

    private void cacheServices(List<BluetoothGattService> gattServicesList) {

        // A null list leaves the previous cache in place.
        if (gattServicesList != null) {
            ArrayList<HashMap<String, String>> gattServices = new ArrayList<HashMap<String, String>>();
            ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicsList = new ArrayList<ArrayList<HashMap<String, String>>>();
            // The cache is replaced, not appended to, so it only ever holds the services of the
            // latest discovery.
            characteristicsByService = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

            for (BluetoothGattService gattService : gattServicesList) {
                HashMap<String, String> currentServiceData = new HashMap<String, String>();
                currentServiceData.put(LIST_NAME, GattUuidNames.getName(gattService.getUuid()));
                currentServiceData.put(LIST_UUID, gattService.getUuid().toString());
                gattServices.add(currentServiceData);

                ArrayList<HashMap<String, String>> gattCharacteristics = new ArrayList<HashMap<String, String>>();
                List<BluetoothGattCharacteristic> gattCharacteristicsByService = gattService
                        .getCharacteristics();
                ArrayList<BluetoothGattCharacteristic> charaOfService = new ArrayList<BluetoothGattCharacteristic>();

                for (int i = 0; i < gattCharacteristicsByService.size(); i++) {
                    BluetoothGattCharacteristic gattCharacteristic = gattCharacteristicsByService.get(i);
                    charaOfService.add(gattCharacteristic);
                    HashMap<String, String> currentCharaData = new HashMap<String, String>();
                    currentCharaData.put(LIST_NAME, GattUuidNames.getName(gattCharacteristicsByService
                            .get(i).getUuid()));
                    currentCharaData.put(LIST_UUID, gattCharacteristicsByService.get(i).getUuid()
                            .toString());
                    gattCharacteristics.add(currentCharaData);
                }
                // Added once per service, even with no characteristics, so positions here stay
                // aligned with the service list.
                characteristicsByService.add(charaOfService);
                gattCharacteristicsList.add(gattCharacteristics);
            }
        }
    }

    public void setCharacteristicNotify(String service_uuid, String char_uuid, boolean isEnabled, boolean isRssi) {
        BluetoothGattCharacteristic ch = null;

        // Searches every cached service and stops at the first characteristic whose UUID string
        // equals char_uuid; UUID.toString yields lowercase hex, so the argument must be lowercase
        // too.
        for (int i = 0; i < characteristicsByService.size(); i++) {
            for (BluetoothGattCharacteristic characteristic : characteristicsByService.get(i)) {
                if(characteristic.getUuid().toString().equals(char_uuid)){
                    ch = characteristic;
                    break;
                }
            }if(ch != null){
                break;
            }
        }

        // An unknown characteristic is ignored without any callback; service_uuid plays no part in
        // the lookup and is only passed on.
        if (ch == null) {
            return;
        }

        dataHandler.setCharacteristicNotify(service_uuid, ch, isEnabled, isRssi);
    }

    public void readCharacteristic(String btDeviceAddress, String serviceUuid, String characteristicUuid) {
        // Fetches the live service list from the bound service and matches it against the cache by
        // position.
        if ((characteristicsByService != null) && (service.getServices(btDeviceAddress) != null)) {
            int i = -1;
            for (BluetoothGattService req_service : service.getServices(btDeviceAddress)) {
                i++;
                if (serviceUuid.equals(req_service.getUuid().toString()))
                    break;
            }
            // i is -1 only when the service list is empty; otherwise it holds the position where
            // the loop stopped, used as the index into characteristicsByService.
            if (i != -1) {
                BluetoothGattCharacteristic ch = null;
                for (BluetoothGattCharacteristic characteristic : characteristicsByService.get(i)) {
                    if(characteristic.getUuid().toString().equals(characteristicUuid)){
                        ch = characteristic;
                        break;
                    }
                }

                if (ch == null) {
                    Log.e(logTag, "char not found!");
                    return;
                }

                // The read result comes back as an ACTION_DATA_AVAILABLE broadcast handled by
                // mGattUpdateReceiver.
                service.readCharacteristic(btDeviceAddress,ch);
            }
        }
    }

    /**
     * Requires a bound service; it closes the connection for that address only.
     */
    public void disconnectAddress(String btDeviceAddress){
        service.close(btDeviceAddress);
    }

    /**
     * Closes the service, drops the reference and unbinds, so a later connect binds again from
     * scratch.
     */
    public void close(){
        if(service != null){
            service.close();
            service = null;
            AppContext.getContext().unbindService(serviceConnection);
        }
    }

}
