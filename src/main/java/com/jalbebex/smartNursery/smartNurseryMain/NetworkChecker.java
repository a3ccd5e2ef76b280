/*
 * Wraps NetworkUtils.isNetworkAvailable for a context given once at construction, so callers need
 * not pass it each time.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.content.Context;

import com.jalbebex.smartNursery.utils.NetworkUtils;

/**
 * Network check bound to one context (login and sign-up screens).
 */
public class NetworkChecker {

    private final Context context;

    public NetworkChecker(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(context);
    }

    /**
     * Same check as isNetworkAvailable; both return the same result.
     */
    public boolean isConnected() {
        return NetworkUtils.isNetworkAvailable(context);
    }
}
