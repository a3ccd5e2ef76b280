/*
 * Requests the MQTT certificate bundle and broker host from the cloud service and hands the parsed
 * MqttConfig to the caller's listeners. The constructor builds one JSON Content-Type header map
 * that every fetchCertificates call reuses. Each request goes onto the queue held by
 * VolleyQueueManager, so results come back through the listener or error listener, not as a return
 * value.
 */
package com.jalbebex.framework.mqtt2;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.jalbebex.framework.net.GsonRequest;
import com.jalbebex.framework.net.VolleyQueueManager;
import com.jalbebex.framework.service.cloud.ServiceConfig;

import java.util.HashMap;
import java.util.Map;

public class CertificateFetcher {

    private final Gson gson = new Gson();
    private Context context;
    private VolleyQueueManager requestManager;
    private Map<String, String> headers;

    public CertificateFetcher(Context context) {
        this.context = context;
        requestManager = VolleyQueueManager.getInstance(context);
        headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
    }

    public void fetchCertificates(String stackId, Response.Listener<MqttConfig> listener, Response.ErrorListener errorListener) {
        String baseUrl = ServiceConfig.getBaseUrl();
        // With a null stackId the bare base URL is requested; otherwise stackId becomes the
        // api_key query value, inserted as is with no URL encoding.
        if (stackId != null) {
            baseUrl += String.format("/v1/users/certificates.json?api_key=%s", stackId);
        }

        // The header map is shared by every call, so any Content-Length entry is dropped before
        // the map is handed to the new request.
        headers.remove("Content-Length");
        GsonRequest<MqttConfig> request = new GsonRequest<>(
                baseUrl, MqttConfig.class, headers, listener, errorListener);

        RequestQueue requestQueue = requestManager.getRequestQueue();
        requestQueue.add(request);
    }

}
