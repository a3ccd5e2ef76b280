/*
 * Answers whether the phone has a connected network by asking the system connectivity service for
 * its active network. The static check takes any context; the instance check uses the application
 * context from AppContext.
 */
package com.jalbebex.smartNursery.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jalbebex.framework.app.AppContext;

/**
 * Whether the phone has an active, connected network.
 */
public class NetworkUtils {

    private static NetworkUtils instance;

    private NetworkUtils() {
    }

    public static synchronized NetworkUtils getInstance() {
        if (instance == null) {
            instance = new NetworkUtils();
        }
        return instance;
    }

    public static boolean isNetworkAvailable(Context context) {
        // A missing context or connectivity service reads as offline rather than failing.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // The active network is null when there is no default network, and a network can exist
        // while still connecting, so both checks must pass for true.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isConnected() {
        return isNetworkAvailable(AppContext.getContext());
    }
}
