/*
 * Turns the asynchronous Bluetooth profile-proxy request into one callback. requestA2dpProxy asks
 * the adapter for the A2DP proxy and passes this object as the service listener. When the system
 * connects the proxy, it is cast to BluetoothA2dp and handed to the stored A2dpConnectionListener,
 * if one was given.
 */
package com.jalbebex.framework.core.connectivityManager;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

public class A2dpServiceListener implements BluetoothProfile.ServiceListener {

	public interface A2dpConnectionListener {
		public void onA2dpConnected(BluetoothA2dp proxy);
	}

	private A2dpConnectionListener listener;

	public A2dpServiceListener(A2dpConnectionListener listener) {
		this.listener = listener;
	}

	public void requestA2dpProxy(Context context, BluetoothAdapter adapter) {
		adapter.getProfileProxy(context, this, BluetoothProfile.A2DP);
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy) {
		if (listener != null) {
			// The cast holds because requestA2dpProxy asks only for the A2DP profile.
			listener.onA2dpConnected((BluetoothA2dp) proxy);
		}
	}

	@Override
	public void onServiceDisconnected(int profile) {
	}
}
