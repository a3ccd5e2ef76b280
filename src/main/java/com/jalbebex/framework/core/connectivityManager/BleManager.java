/*
 * Runs Bluetooth Low Energy scanning and GATT access through a lazily created singleton.
 * discoverNearByDevices resolves the system adapter and scanner. startScanning then runs either
 * the legacy adapter scan (below API 21) or the BluetoothLeScanner scan, optionally with filters
 * and an auto-stop timer on the shared handler. Each scan result reaches the registered
 * DiscoveryCallback as a one-element list. connect binds BluetoothLeService and connects to the
 * stored address, and gattReceiver turns that service's broadcasts into connect events, a
 * per-service characteristic cache and device data. registerListener must run first, since
 * discovery throws when the listener is null.
 */
package com.jalbebex.framework.core.connectivityManager;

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
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.provisioning.WifiConfig;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback.ConnectEvent;
import com.jalbebex.framework.service.connectivity.RemoteDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BleManager implements ConnectivityDriver {

	/**
	 * Created on the first getInstance call, so scan state, listener and characteristic cache are
	 * shared by all callers in the process.
	 */
	private static BleManager instance = null;

	private final static String LOG_TAG = BleManager.class.getCanonicalName();
	private BluetoothManager bluetoothManager;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * True from startScanning until the timer or stopDiscovery clears it; onScanResult drops
	 * results while it is false, and unregisterListener uses it to decide whether to stop the
	 * scanner.
	 */
	private boolean scanning;
	/**
	 * Holds all delayed work (scan timeout, delayed stop); startScanning clears every pending
	 * message on it before scheduling its own.
	 */
	private Handler handler;
	private DiscoveryCallback listener;
	/**
	 * Overwritten by discoverNearByDevices with the caller's timeout; a value of 0 or less means
	 * no automatic stop is scheduled.
	 */
	private long scanPeriodMs = 10000;
	private UUID serviceUuids[];

	/**
	 * Null until the bound service connects and again after it disconnects; the read, write and
	 * notification methods call it directly.
	 */
	private BluetoothLeService leService;
	/**
	 * Address of the last connect request, kept so that serviceConnection can connect to it once
	 * binding completes.
	 */
	private String deviceAddress;
	/**
	 * One list per cached GATT service, in the order the services were reported;
	 * readCharacteristic relies on a list's position matching its service's position.
	 */
	private ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

	private final String nameKey = "NAME";
	private final String uuidKey = "UUID";

	private int minRssi = -6; // default value
	/**
	 * Last RSSI parsed from a data broadcast; it stays -1 until one arrives.
	 */
	private int rssi = -1;

	// Variables required for BLE Scanning for L
	private BluetoothLeScanner leScanner;
	/**
	 * Null means scan without filters; stopDiscovery sets it to null, so filters must be set again
	 * before the next filtered scan.
	 */
	private List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();
	private ScanCallback scanCallback;
	/**
	 * BLE Scanning below Lollipop
	 */
	private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			RemoteDevice deviceInfo = new RemoteDevice();
			deviceInfo.setDeviceName(device.getName());
			deviceInfo.setDeviceAddress(device.getAddress());
			// 1: BLE device
			deviceInfo.setDeviceType(1);

			List<RemoteDevice> devicesFound = new ArrayList<RemoteDevice>();
			devicesFound.add(deviceInfo);

			listener.onDevicesFound(devicesFound);
		}
	};

	private BleManager() {
		// The no-argument Handler binds to the looper of the thread that first calls getInstance,
		// so that thread needs a looper and all timers run on it.
		handler = new Handler();
	}

	public synchronized static BleManager getInstance() {
		if (instance == null) {
			instance = new BleManager();
		}
		return instance;
	}

	@Override
	public void discoverNearByDevices() throws CodedException {
		// A timeout of 0 starts a scan with no automatic stop; it runs until stopDiscovery or
		// unregisterListener.
		discoverNearByDevices(0);
	}

	@Override
	public void discoverNearByDevices(long timeout) throws CodedException {
		Log.d(LOG_TAG, "discoverNearByDevices()");
		// These checks run in this order: the first two failures throw with code 1, while missing
		// BLE hardware is reported through the listener and no scan starts.
		if (listener == null) {
			throw new CodedException(1, "BLE listener is null");
		}
		if (AppContext.getContext() == null) {
			throw new CodedException(1,
					"BaseContext is not initialized");
		}
		if (isBleSupported() == false) {
			Log.d(LOG_TAG, "BLE is not available in the device");
			listener.onConnectEvent(ConnectEvent.BLE_NOT_AVAILABLE, null);
		} else {
			// The manager, adapter, scanner and scan callback are each fetched once and reused by
			// later calls.
			if (bluetoothManager == null) {
				bluetoothManager = (BluetoothManager) AppContext.getContext()
						.getSystemService(Context.BLUETOOTH_SERVICE);
			}

			if (bluetoothAdapter == null) {
				bluetoothAdapter = bluetoothManager.getAdapter();
			}

			if (leScanner == null) {
				// Below Lollipop leScanner stays null, which makes isScanAvailable false and sends
				// scanning through the legacy adapter calls.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					leScanner = bluetoothAdapter.getBluetoothLeScanner();
				}
			}
			if (scanCallback == null) {
				createScanCallback();
			}
			// Disabled Bluetooth is reported but scanning still proceeds. The start calls in
			// startScanning check isBluetoothEnabled, so no scan begins, while the finish timer is
			// still scheduled for a positive timeout.
			if (isBluetoothEnabled() == false) {
				Log.d(LOG_TAG, "BT is not enabled");
				if (listener != null) {
					listener.onConnectEvent(ConnectEvent.BT_DISABLED,null);
				}
			}
			scanPeriodMs = timeout;
			startScanning();
		}
	}

	@Override
	public void discoverNearByDevices(long timeout,
			DeviceDiscoveryCallback callback) throws CodedException {
		// Delegates to the timeout-only overload, so results still go to the listener set by
		// registerListener.
		discoverNearByDevices(timeout);

	}

	@Override
	public void stopDiscovery() {
		/**
		 * Stop scanning, release references related to Scanning
		 */
		scanning = false;
        // The stop runs 100 ms later on the handler; if startScanning runs before then, its
        // removeCallbacksAndMessages cancels this pending stop. The finish timer from
        // startScanning is not removed here, so BLE_SCAN_FINISHED can still arrive when it
        // expires.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (null != bluetoothAdapter) {
                    if (Build.VERSION.SDK_INT < 21) {
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    } else if (null != leScanner) {
                        leScanner.stopScan(scanCallback);
                    }
                }
            }
        }, 100);

		scanFilters = null;
	}

	@Override
	public void registerListener(DiscoveryCallback listener) {
		this.listener = listener;
		// On API 33 and above the receiver is registered as not exported, so only broadcasts sent
		// within this app reach it.
		if (Build.VERSION.SDK_INT >= 33) {
			AppContext.getContext().registerReceiver(gattReceiver,
					buildGattIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			AppContext.getContext().registerReceiver(gattReceiver,
					buildGattIntentFilter());
		}
	}

	@Override
	public void unregisterListener() {
		this.listener = null;
		// Only an active scan is stopped, and it stops at once, unlike the delayed stop in
		// stopDiscovery.
		if (scanning) {
			stopScanning();
		}
	}

	@Override
	public void connect(RemoteDevice deviceInfo) {
		// The address is stored first so that, when binding is still needed, serviceConnection can
		// connect to it once the service is up.
		deviceAddress = deviceInfo.getDeviceAddress();
		if (leService != null) {
			leService.connect(deviceAddress);
		} else {
			bindLeService();
		}
	}

	public void disconnect(RemoteDevice deviceInfo) {
		if (leService != null) {
			leService.disconnect();
		}
	}

	@Override
	public void applyConfig(WifiConfig wifiConfig) {

	}

	@Override
	public void removeConfig(WifiConfig wifiConfig) {
	}

	@Override
	public void release() {

	}

	/**
	 * Reads the system feature flag through AppContext, so the context must be initialised;
	 * discoverNearByDevices checks that before calling this.
	 */
	private boolean isBleSupported() {
		return AppContext
				.getContext()
				.getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	private boolean isBluetoothEnabled() {
		boolean isBleEnabled = false;
		if (null != bluetoothAdapter) {
			Log.d(LOG_TAG, "Is BT enabled: " + bluetoothAdapter.isEnabled());
			isBleEnabled = bluetoothAdapter.isEnabled();
		}
		return isBleEnabled;
	}

	/**
	 * The legacy stop needs an enabled adapter; the Lollipop path uses isScanAvailable, which also
	 * needs a non-null scanner.
	 */
	private void stopScanning() {
		if (Build.VERSION.SDK_INT < 21) {

			if (bluetoothAdapter != null && isBluetoothEnabled()) {
				bluetoothAdapter.stopLeScan(leScanCallback);
			}
		}

		else {
			if (isScanAvailable()) {
				leScanner.stopScan(scanCallback);
			}
		}
	}

	private void startScanning() {
		// Filters are only logged here; whether they are applied is decided further down.
		if (scanFilters != null && Build.VERSION.SDK_INT >= 21) {
			AppLog.debug(LOG_TAG, "Start print filter...");
			for (ScanFilter filter : scanFilters) {
				AppLog.debug(LOG_TAG, "Filter : " + filter.toString());
			}
			AppLog.debug(LOG_TAG, "End print filter...");
		}
		// Timers and delayed stops left from earlier scans are dropped, and any earlier scan is
		// stopped before this one starts.
		handler.removeCallbacksAndMessages(null);
		stopScanning();
		// For example, a timeout of 10000 schedules the runnable below 10 s from now to clear
		// scanning, stop the scanner and report BLE_SCAN_FINISHED; a timeout of 0 schedules
		// nothing.
		if (scanPeriodMs > 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scanning = false;
					stopScanning();
					if (listener != null) {
						listener.onConnectEvent(ConnectEvent.BLE_SCAN_FINISHED,null);
					}
				}
			}, scanPeriodMs);
		}
		// Set before starting so the first results are not dropped by the scanning check in
		// onScanResult.
		scanning = true;
		if (Build.VERSION.SDK_INT < 21) {
			if (bluetoothAdapter != null && isBluetoothEnabled())
				bluetoothAdapter.startLeScan(leScanCallback);
		} else {
			if (scanFilters == null) {
				if (isScanAvailable()) {
					leScanner.startScan(scanCallback);
				}
			} else {
				// Filtered scans use low-latency mode; unfiltered scans use the scanner's default
				// settings.
				ScanSettings scanSettings = new ScanSettings.Builder()
						.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
						.build();
				if (isScanAvailable()) {
					leScanner.startScan(scanFilters, scanSettings, scanCallback);
				}
			}
		}
	}

	private boolean isScanAvailable() {
		// True only when a Lollipop scanner was obtained and the adapter reports enabled.
		return null != leScanner && true == isBluetoothEnabled() ? true : false;
	}

	/**
	 * Takes effect at the next startScanning; the list reference itself is kept.
	 */
	public void setScanFilters(List<ScanFilter> filters) {
		this.scanFilters = filters;
	}

	public void setServiceUuids(UUID[] uuids) {
		this.serviceUuids = uuids;
	}

	/**
	 * Below Lollipop scanCallback stays null and the legacy leScanCallback is used instead.
	 */
	private void createScanCallback() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					// Results that arrive after scanning was cleared, for example during the 100
					// ms delayed stop, are dropped.
					if (scanning) {
						if (listener != null) {
							RemoteDevice deviceInfo = new RemoteDevice();
							if (Build.VERSION.SDK_INT >= 21) {
								deviceInfo.setDeviceName(result.getDevice()
										.getName());
								deviceInfo.setDeviceAddress(result.getDevice()
										.getAddress());
								deviceInfo
										.setDeviceType(1);

								List<RemoteDevice> devicesFound = new ArrayList<RemoteDevice>();
								devicesFound.add(deviceInfo);

								listener.onDevicesFound(devicesFound);
							}
						}
					}
				}

				@Override
				public void onBatchScanResults(List<ScanResult> results) {
				}

				@Override
				public void onScanFailed(int errorCode) {
					// Any scan failure code is logged and reported to the listener as
					// BLE_CONNECT_FAILURE.
					if (listener != null) {
						AppLog.debug(LOG_TAG, "Scan Failed Code: " + errorCode);
						listener.onConnectEvent(ConnectEvent.BLE_CONNECT_FAILURE,null);
					}
				}
			};
		}
	}

	private void bindLeService() {
		Intent gattServiceIntent = new Intent(AppContext.getContext(),
				BluetoothLeService.class);
		// BIND_AUTO_CREATE starts the service if needed; the binding result arrives asynchronously
		// in serviceConnection.
		AppContext.getContext().bindService(gattServiceIntent,
				serviceConnection, AppContext.getContext().BIND_AUTO_CREATE);
	}

	// Code to manage Service lifecycle.
	private final ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			leService = ((BluetoothLeService.LocalBinder) service).getService();
			// When initialisation fails, the stored address is not connected and nothing is
			// reported to the listener.
			if (!leService.initialize()) {
				Log.e(LOG_TAG, "Unable to initialize Bluetooth");
			} else {
				if (deviceAddress != null) {
					leService.connect(deviceAddress);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Clearing the reference sends the next connect call back through bindLeService.
			leService = null;
		}
	};

	private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The device extra may be missing, in which case the listener receives a null device.
			BluetoothDevice btDevice = intent
					.getParcelableExtra("com.example.bluetooth.le.EXTRA_DEVICE");
			RemoteDevice deviceInfo = null;
			if (btDevice != null) {
				deviceInfo = new RemoteDevice();
				deviceInfo.setDeviceAddress(btDevice.getAddress());
				deviceInfo.setDeviceName(btDevice.getName());
				deviceInfo.setDeviceType(1);
			}

			// Without a listener every broadcast is ignored, including the services-discovered
			// one, so the characteristic cache is not refreshed.
			if (listener != null) {
				if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
					listener.onConnectEvent(ConnectEvent.BLE_CONNECT_SUCCESS, deviceInfo);
				} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED"
						.equals(action)) {
					listener.onConnectEvent(ConnectEvent.BLE_CONNECT_FAILURE, deviceInfo);
				} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
						.equals(action)) {
					// Cache the supported services and characteristics.
					cacheGattServices(leService.getSupportedGattServices());
					// The cache has been rebuilt before listeners are told services are available,
					// so they can call the read, write or notification methods from this callback.
					listener.onConnectEvent(ConnectEvent.BLE_GATT_SERVICES_AVAILABLE,
							deviceInfo);
				} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE"
						.equals(action)) {
					if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA_RSSI")) {
						String rssiStr = intent
								.getStringExtra("com.example.bluetooth.le.EXTRA_DATA_RSSI");
						// The RSSI arrives as a string; a non-numeric value makes Integer.valueOf
						// throw NumberFormatException.
						rssi = Integer.valueOf(rssiStr);
					}
					if (intent.hasExtra("com.example.bluetooth.le.EXTRA_DATA")) {
						byte[] data = intent
								.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");

						String uuid = intent
								.getStringExtra("com.example.bluetooth.le.EXTRA_UUID");
						// Only the first dash-separated group of the characteristic UUID is passed
						// on; for example, 1234abcd-0000-1000-8000-00805f9b34fb yields 1234abcd.
						String[] uuidDivided = uuid.split("-");

						listener.onDeviceData(uuidDivided[0], data, deviceInfo);
					}
				}
			}
		}
	};

	private static IntentFilter buildGattIntentFilter() {
		// Lists the actions gattReceiver distinguishes; registerListener builds a new filter from
		// it on each registration.
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.example.bluetooth.le.EXTRA_DATA");
		intentFilter.addAction("com.example.bluetooth.le.EXTRA_UUID");
		return intentFilter;
	}

	// Iterates through the supported GATT services and caches the
	// characteristics of each one.
	private void cacheGattServices(List<BluetoothGattService> gattServices) {
		// A null list leaves the previous cache in place.
		if (gattServices == null)
			return;
		ArrayList<HashMap<String, String>> gattServiceData = new ArrayList<HashMap<String, String>>();
		ArrayList<ArrayList<HashMap<String, String>>> gattCharacteristicData = new ArrayList<ArrayList<HashMap<String, String>>>();
		// The cache is replaced, not appended to, so characteristics from an earlier connection
		// are dropped.
		characteristicLists = new ArrayList<ArrayList<BluetoothGattCharacteristic>>();

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {

			// Creates a new HashMap to store the service and its
			// characteristics
			HashMap<String, String> currentServiceData = new HashMap<String, String>();
			currentServiceData.put(nameKey, GattUuidNames.getName(gattService
					.getUuid()));
			currentServiceData.put(uuidKey, gattService.getUuid().toString());
			gattServiceData.add(currentServiceData);

			ArrayList<HashMap<String, String>> gattCharacteristicGroupData = new ArrayList<HashMap<String, String>>();
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			ArrayList<BluetoothGattCharacteristic> charas = new ArrayList<BluetoothGattCharacteristic>();

			// Loops through available Characteristics.
			for (int i = 0; i < gattCharacteristics.size(); i++) {
				BluetoothGattCharacteristic gattCharacteristic = gattCharacteristics
						.get(i);
				charas.add(gattCharacteristic);
				HashMap<String, String> currentCharaData = new HashMap<String, String>();
				currentCharaData.put(nameKey,
						GattUuidNames.getName(gattCharacteristic.getUuid()));
				currentCharaData.put(uuidKey, gattCharacteristic.getUuid()
						.toString());
				gattCharacteristicGroupData.add(currentCharaData);
			}
			// Added once per service, even when the service has no characteristics, so each list's
			// index matches its service's position.
			characteristicLists.add(charas);
			gattCharacteristicData.add(gattCharacteristicGroupData);
		}
	}

	public void setCharacteristicNotification(String uuid, boolean enabled,
			boolean notifyChange) {
		// Searches every cached service and acts on the first characteristic whose UUID string
		// equals the argument; if none matches, nothing happens and nothing is logged.
		for (int i = 0; i < characteristicLists.size(); i++) {
			ArrayList<BluetoothGattCharacteristic> chara = characteristicLists
					.get(i);
			for (BluetoothGattCharacteristic mycharacteristic : chara) {
				if (mycharacteristic.getUuid().toString().equals(uuid)) {
					leService.setCharacteristicNotification(mycharacteristic,
							enabled, notifyChange);
					return;
				}
			}
		}
	}

	public void readCharacteristic(String uuid, String uuidchar) {

		if (characteristicLists != null
				&& leService.getSupportedGattServices() != null) {
			// The index advances for each service until the one whose UUID equals uuid, and then
			// picks the cached characteristic list at the same position.
			int gattServiceIndex = -1;
			for (BluetoothGattService ser : leService.getSupportedGattServices()) {
				gattServiceIndex++;
				if (uuid.equals(ser.getUuid().toString())) {
					break;
				}
			}

			// Stays -1 only when the service list is empty.
			if (gattServiceIndex != -1) {
				BluetoothGattCharacteristic gattCharacteristic = null;
				ArrayList<BluetoothGattCharacteristic> chara = characteristicLists
						.get(gattServiceIndex);
				for (BluetoothGattCharacteristic mycharacteristic : chara) {
					if (mycharacteristic.getUuid().toString()
							.equals(uuidchar)) {
						gattCharacteristic = mycharacteristic;
						break;
					}
				}
				// A missing characteristic is only logged, and no read is issued.
				if (gattCharacteristic == null) {
					Log.e(LOG_TAG, "char not found!");
				} else {
					leService.readCharacteristic(gattCharacteristic);
				}
			}
		}
	}

	public void writeCharacteristic(String uuidchar, byte[] chardata) {
		BluetoothGattCharacteristic gattCharacteristic = null;
		// All cached services are searched; the first characteristic with a matching UUID wins.
		for (ArrayList<BluetoothGattCharacteristic> chara : characteristicLists) {
			for (BluetoothGattCharacteristic mycharacteristic : chara) {
				Log.d(LOG_TAG, "  writeCharacteristic  uuid: " + uuidchar
						+ " characteristic.getUuid(): "
						+ mycharacteristic.getUuid());
				if (mycharacteristic.getUuid().toString().equals(uuidchar)) {
					gattCharacteristic = mycharacteristic;
					break;
				}
			}
			if (gattCharacteristic != null) {
				break;
			}
		}
		if (gattCharacteristic == null) {
			Log.e(LOG_TAG, "char not found!");
		} else {
			// The value is stored on the cached characteristic object before the service is asked
			// to write it.
			gattCharacteristic.setValue(chardata);
			leService.writeCharacteristic(gattCharacteristic);
		}
	}

	public void closeGatt() {
		if (leService != null) {
			leService.close();
		}
	}
}
