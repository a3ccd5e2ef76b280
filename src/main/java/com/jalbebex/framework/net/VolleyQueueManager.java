/*
 * Lazily creates and hands out one shared Volley request queue through a synchronized singleton.
 */
package com.jalbebex.framework.net;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue the API classes share.
 */
public class VolleyQueueManager {

    private static VolleyQueueManager instance;
    private final Context context;
    private RequestQueue requestQueue;

    private VolleyQueueManager(Context context) {
        // Keeping the application context stops the static instance from holding the caller's
        // context; only the first caller's context is ever used.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized VolleyQueueManager getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueueManager(context);
        }
        return instance;
    }

    public synchronized RequestQueue getRequestQueue() {
        // Created on the first request, so no queue exists until one is needed.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context);
        }
        return requestQueue;
    }
}
