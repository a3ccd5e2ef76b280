/*
 * Handles classic Bluetooth discovery and bonding through a process-wide singleton built on the
 * default adapter. registerListener stores the DiscoveryCallback and registers discoveryReceiver;
 * this must happen before discoverNearByDevices, which throws on a null listener. Discovery runs
 * through startScan, and the receiver reports each unbonded found device as a one-element list of
 * type 0, then a finish event. connect cancels discovery and starts bonding. When the bond
 * completes, the receiver reports success and, for one specific device name, requests an A2DP
 * proxy whose callback connects the bonded device through a connect method found by reflection.
 */
package com.jalbebex.framework.core.connectivityManager;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.provisioning.WifiConfig;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback.ConnectEvent;
import com.jalbebex.framework.service.connectivity.RemoteDevice;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This class works as a Bluetooth adapter which has methods and variables to
 * work with bluetooth devices. Also it has a discoveryReceiver which listens to
 * bluetooth events.
 */
public class ClassicBtManager implements A2dpServiceListener.A2dpConnectionListener,
		ConnectivityDriver {

	private static final String LOG_TAG = ClassicBtManager.class
			.getCanonicalName();

	private static ClassicBtManager instance = null;
	private BluetoothAdapter bluetoothAdapter;
	private DiscoveryCallback listener;
	private List<RemoteDevice> foundDevices = new ArrayList<RemoteDevice>();
	/**
	 * Set from every bond-state broadcast, so onA2dpConnected connects the device from the most
	 * recent one.
	 */
	private BluetoothDevice bondingDevice;

	/**
	 * Returns the ClassicBtManager instance, creating it on first use.
	 * 
	 * @return current ClassicBtManager instance
	 */
	public static synchronized ClassicBtManager getInstance() {
		if (instance == null) {
			instance = new ClassicBtManager();
		}
		return instance;
	}

	private ClassicBtManager() {
		// The default adapter is null on hardware without Bluetooth; checkAvailability reports
		// that as 0, and discoverNearByDevices stops there.
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * This method checks if Bluetooth is enabled.
	 * 
	 * @return returns enabled state
	 */
	public boolean isBluetoothEnabled() {
		boolean isBluetoothEnabled = false;
		if (bluetoothAdapter != null) {
			Log.d(LOG_TAG, "Is BT enabled: " + bluetoothAdapter.isEnabled());
			isBluetoothEnabled = bluetoothAdapter.isEnabled();
		}

		return isBluetoothEnabled;
	}

	/**
	 * Check whether BT is available or not. If bluetooth adapter is not null
	 * returns 1, otherwise 0
	 * 
	 * @return availability of bluetooth
	 */
	public int checkAvailability() {
		Log.d(LOG_TAG, "BT Availability" + (bluetoothAdapter != null ? 1 : 0));
		return bluetoothAdapter == null ? 0 : 1;
	}

	/**
	 * This is registered broadcast receiver for Bluetooth. Broadcast receiver,
	 * according to received intent, informs listeners.
	 */
	private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				Log.d(LOG_TAG, "BT device discovery started");
			}
			// Each found device is forwarded at once without de-duplication; no list is
			// accumulated across broadcasts.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice btDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// if device already has been paired do not add to list
				if (btDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
					Log.d(LOG_TAG, "Device Name: " + btDevice.getName());
					RemoteDevice rdevice = new RemoteDevice();
					rdevice.setDeviceName(btDevice.getName());
					rdevice.setDeviceAddress(btDevice.getAddress());
					// 0: classic Bluetooth device
					rdevice.setDeviceType(0);

					if (listener != null) {
						List<RemoteDevice> rdevices = new ArrayList<RemoteDevice>();
						rdevices.add(rdevice);
						listener.onDevicesFound(rdevices);
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				Log.d(LOG_TAG, "BT discovery finished");
				if (listener != null) {
					listener.onConnectEvent(ConnectEvent.BT_SCAN_FINISHED,null);
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED
					.equals(action)) {
				bondingDevice = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only the transition to BOND_BONDED produces events; the bonding and unbonded
				// states, including a failed bond, are ignored.
				if (bondingDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
					// STATE_CONNECTED is the default when the extra is absent, since this branch
					// runs only once bonding has completed.
					int connectionState = intent.getIntExtra(
							BluetoothAdapter.EXTRA_STATE,
							BluetoothAdapter.STATE_CONNECTED);
					final RemoteDevice rdevice = new RemoteDevice();
					rdevice.setDeviceName(bondingDevice.getName());
					rdevice.setDeviceAddress(bondingDevice.getAddress());
					rdevice.setDeviceType(0);

					// The A2DP proxy is requested only for a device with this exact name; the
					// reply arrives in onA2dpConnected.
					if ("Moto Surround".equals(bondingDevice.getName())) {
						A2dpServiceListener a2dpListener = new A2dpServiceListener(
								ClassicBtManager.this);
						a2dpListener.requestA2dpProxy(context, bluetoothAdapter);
					}

					// Only ERROR and STATE_CONNECTED are mapped, so any other state value sends no
					// event.
					switch (connectionState) {
					case BluetoothAdapter.ERROR:
						if (listener != null) {
							listener.onConnectEvent(ConnectEvent.BT_CONNECT_FAILURE,null);
						}
						break;
					case BluetoothAdapter.STATE_CONNECTED:
						Log.d(LOG_TAG,
								"BT Connection success, Device: "
										+ rdevice.getDeviceName());
						if (listener != null) {
							listener.onConnectEvent(ConnectEvent.BT_CONNECT_SUCCESS,
									rdevice);
						}

						break;
					}
				}
			}
		}
	};

	/**
	 * Register receiver and actions
	 * 
	 * @param context
	 *            application context to use for register
	 */
	public void registerDiscoveryReceiver(Context context) {
		// register receiver for BT discovery, connection state changed
		Log.d(LOG_TAG, " Register receiver for BT discovery and state changes");
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// Each call registers the same receiver again; registerListener and unregisterListener
		// both pass AppContext.getContext(), so registration and removal use the same context.
		context.registerReceiver(discoveryReceiver, filter);
	}

	/**
	 * Unregister receiver to stop listening to bluetooth events
	 * 
	 * @param context
	 *            context, used to unregister broadcast receiver
	 */
	public void unregisterDiscoveryReceiver(Context context) {
		Log.d(LOG_TAG, "Unregister receiver");
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered
		// with this context, so calling this without a prior registration fails.
		context.unregisterReceiver(discoveryReceiver);
	}

	/**
	 * Start bluetooth scan
	 */
	public void startScan() {
		Log.d(LOG_TAG, "Start scan");
		// A running discovery is cancelled first so that startDiscovery begins a new inquiry; the
		// adapter must be non-null, which discoverNearByDevices checks before calling this.
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}

		bluetoothAdapter.startDiscovery();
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

	@Override
	public void discoverNearByDevices(long timeout) throws CodedException {
		// The checks run in order: a missing listener throws with code 1, a missing adapter or
		// disabled Bluetooth is reported through the listener, and only then does discovery start.
		Log.d(LOG_TAG, "discoverNearByDevices()");
		if (listener == null) {
			throw new CodedException(1,
					"BT listener is null");
		} else if (checkAvailability() == 0) {
			Log.d(LOG_TAG, "BT is not available in the device");
			listener.onConnectEvent(ConnectEvent.BT_NOT_AVAILABLE, null);
		} else if (!isBluetoothEnabled()) {
			Log.d(LOG_TAG, "BT is not enabled");
			listener.onConnectEvent(ConnectEvent.BT_DISABLED, null);
		} else {
			startScan();
		}
	}

	@Override
	public void discoverNearByDevices(long timeout,
			DeviceDiscoveryCallback callback) throws CodedException {
		discoverNearByDevices(timeout);
	}

	@Override
	public void discoverNearByDevices() throws CodedException {
		discoverNearByDevices(0);
	}

	@Override
	public void stopDiscovery() {
	}

	@Override
	public void registerListener(DiscoveryCallback listener) {
		// The listener is set before the receiver is registered, so broadcasts that arrive right
		// after registration are delivered.
		this.listener = listener;
		registerDiscoveryReceiver(AppContext.getContext());
	}

	@Override
	public void unregisterListener() {
		this.listener = null;
		unregisterDiscoveryReceiver(AppContext.getContext());
	}

	@Override
	public void connect(RemoteDevice deviceInfo) {
		Log.d(LOG_TAG, "Connect to device");
		// Discovery is cancelled because an ongoing inquiry slows connections; getRemoteDevice
		// throws IllegalArgumentException for a malformed address.
		bluetoothAdapter.cancelDiscovery();
		BluetoothDevice btDevice = bluetoothAdapter
				.getRemoteDevice(deviceInfo.getDeviceAddress());
		// Bonding is asynchronous; its outcome reaches discoveryReceiver as
		// ACTION_BOND_STATE_CHANGED, which sends BT_CONNECT_SUCCESS once bonded.
		btDevice.createBond();
	}

	@Override
	public void onA2dpConnected(BluetoothA2dp bluetoothA2dp) {
		// When the method is absent or no bonding device was recorded, nothing is done.
		Method connect = findConnectMethod();

		if (connect != null && bondingDevice != null) {
			try {
				// setAccessible lets the method be invoked regardless of its declared access.
				connect.setAccessible(true);
				connect.invoke(bluetoothA2dp, bondingDevice);
			} catch (InvocationTargetException e) {
				Log.e(LOG_TAG,
						"Unable to invoke connect(BluetoothDevice) method on proxy. "
								+ e.toString());
			} catch (IllegalAccessException e) {
				Log.e(LOG_TAG, "Illegal Access! " + e.toString());
			}
		}

	}

	/**
	 * Looks up connect(BluetoothDevice) by reflection on BluetoothA2dp, and returns null with a
	 * log entry when the method is not declared there.
	 */
	private Method findConnectMethod() {

		Method connect = null;
		try {
			connect = BluetoothA2dp.class.getDeclaredMethod("connect",
					BluetoothDevice.class);
		} catch (NoSuchMethodException e) {
			Log.e(LOG_TAG,
					"Unable to find connect(BluetoothDevice) method"
							+ " in BluetoothA2dp proxy.");
		}
		return connect;
	}
}
