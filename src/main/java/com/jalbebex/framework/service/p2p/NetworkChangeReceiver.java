/*
 * Turns connectivity broadcasts and the camera-list broadcast into calls on a NetworkListener. For
 * a connectivity change it reads the mobile and Wi-Fi NetworkInfo. When neither interface is
 * connected or connecting it reports a full disconnect. Otherwise it reports a completed change
 * only once one interface has settled as connected, and any other action passes through with no
 * effect.
 */
package com.jalbebex.framework.service.p2p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * May be null; every callback below is guarded, so a receiver built with null only logs.
     */
    private NetworkListener listener;

    public NetworkChangeReceiver(NetworkListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo.State mobileState = mobileInfo != null ? mobileInfo.getState() : null;
            NetworkInfo.State wifiState = wifiInfo != null ? wifiInfo.getState() : null;
            Log.d("mbp", "wifi state: " + wifiState + ", mobile state: " + mobileState);
            // A link that is still connecting counts as active here, so a network that is coming
            // up never triggers the disconnect report.
            if (!isNetworkActive(wifiInfo) && !isNetworkActive(mobileInfo)) {
                // All interfaces are disconnected
                Log.d("mbp", "All network interfaces are disconnected");
                if (listener != null) {
                    listener.onAllNetworksDisconnected();
                }
            } else {
                if (wifiInfo != null) {
                    if (mobileInfo != null) {
                        // Fires only when exactly one interface is fully connected and the other
                        // is neither connected nor connecting: Wi-Fi connected with mobile
                        // disconnected fires, but Wi-Fi connected while mobile is still connecting
                        // waits for a later broadcast.
                        if (wifiInfo.isConnected() && !mobileInfo.isConnectedOrConnecting() ||
                                !wifiInfo.isConnectedOrConnecting() && mobileInfo.isConnected()) {
                            if (listener != null) {
                                listener.onNetworkChangeCompleted();
                            }
                        }
                    } else {
                        // Mobile info is null
                        if (wifiInfo.isConnected()) {
                            Log.d("mbp", "WiFi is connected, mobile info is null");
                            if (listener != null) {
                                listener.onNetworkChangeCompleted();
                            }
                        }
                    }
                } else {
                    // WiFi info is null
                    if (mobileInfo != null) {
                        // With only one interface known, a merely connecting state does not fire;
                        // only a connected one does, here and in the Wi-Fi-only branch above.
                        if (mobileInfo.isConnected()) {
                            Log.d("mbp", "WiFi info is null, mobile network is connected");
                            if (listener != null) {
                                listener.onNetworkChangeCompleted();
                            }
                        }
                    } else {
                        Log.d("mbp", "WiFi info is null, mobile network info is null");
                    }
                }
            }
        } else if (action.equals("P2pManager_action_camera_list_changed")) {
            Log.d("mbp", "Received: P2pManagerLite.ACTION_CAMERA_LIST_CHANGED");
            if (listener != null) {
                listener.onCameraListChanged();
            }
        }
    }

    private boolean isNetworkActive(NetworkInfo info) {
        return info != null && info.isConnectedOrConnecting();
    }
}
