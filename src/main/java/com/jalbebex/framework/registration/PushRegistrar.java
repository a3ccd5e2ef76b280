/*
 * Sends the app's push-registration calls to the backend over Volley: registering the app,
 * registering a device's notification key, and unregistering it. Each public method builds a URL
 * from ServiceConfig's base URL with the API key in the query string. It then serializes the
 * request object to JSON with one shared Gson, sets headers on a shared map, and adds a
 * GsonRequest to the queue from VolleyQueueManager. Results reach the caller only through the
 * listeners, since the methods return nothing. Every caller shares the single instance and its
 * header map.
 */
package com.jalbebex.framework.registration;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.jalbebex.framework.registration.request.RegisterAppRequest;
import com.jalbebex.framework.registration.request.RegisterNotificationRequest;
import com.jalbebex.framework.registration.request.UnregisterRequest;
import com.jalbebex.framework.registration.response.RegisterAppResponse;
import com.jalbebex.framework.registration.response.StatusResponse;
import com.jalbebex.framework.net.GsonRequest;
import com.jalbebex.framework.net.VolleyQueueManager;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.logging.ErrorLogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PushRegistrar {

	/**
	 * Created lazily by getInstance, and held in a static field for the life of the process. The
	 * Context passed on that first call is the one kept, and contexts passed later are ignored.
	 */
	private static PushRegistrar instance;
	private Context context;
	private VolleyQueueManager requestQueueManager;
	/**
	 * One map is reused by every request. Content-Type stays fixed, while Content-Length is
	 * removed and reset on each call so that a length from an earlier body is not sent again.
	 */
	private Map<String, String> headers;
	private final Gson gson = new Gson();

	private PushRegistrar(Context context) {
		this.context = context;
		requestQueueManager = VolleyQueueManager.getInstance(this.context);
		headers = new HashMap<String,String>();
		headers.put("Content-Type", "application/json");
	}

	/**
	 * GetInstance of PushRegistrar singleton
	 * @param context To obtain VolleyQueueManager instance
	 * @return PushRegistrar instance
	 */
	public static synchronized PushRegistrar getInstance(Context context){
		if(instance == null){
			instance = new PushRegistrar(context);
		}
		return instance;
	}

	/**
	 * Register the app with the backend
	 * @param request RegisterAppRequest object
	 * @param listener Response Listener
	 * @param errorListener Error Listener
	 */
	public void register(RegisterAppRequest request, Response.Listener<RegisterAppResponse> listener, Response.ErrorListener errorListener){
		String json = null;
		// The key is read into the query string here, before it is cleared from the request below,
		// so the order of these two steps matters.
		String registerActionPath = ServiceConfig.getBaseUrl()+"/v1/apps/register.json?api_key="+request.getApiKey();
		try{
			// Clearing the key keeps it out of the JSON body, because Gson by default leaves out
			// null fields. The caller's request object is changed by this.
			request.setApiKey(null);
			json = gson.toJson(request);
		} catch (Exception e) {
			ErrorLogger.logError(e.getMessage());
		}
		// Removing the header first means that, if serialization failed and json is null, no
		// length from a previous call is left in the shared headers.
		headers.remove("Content-Length");
		try {
			if(json != null){
				// The length is in UTF-8 bytes, not characters: a body {"name":"é"} is 12
				// characters but 13 bytes.
				headers.put("Content-Length", "" + json.getBytes("UTF-8").length);
			}
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		GsonRequest<RegisterAppResponse> registerRequest = new GsonRequest<RegisterAppResponse>(Request.Method.POST, registerActionPath, json,
			RegisterAppResponse.class, headers, listener,errorListener);
		requestQueueManager.getRequestQueue().add(registerRequest);

	}

	/**
	 * Register device's push notification key(registrationId)
	 * @param request RegisterNotificationRequest object {@link RegisterNotificationRequest}
	 * @param listener Response Listener
	 * @param errorListener Error Listener
	 */
	public void registerNotifications(RegisterNotificationRequest request, Response.Listener<RegisterAppResponse> listener, Response.ErrorListener errorListener){

		String json = null;

		// The %d is filled in below with the notification id. For id 42 the path becomes
		// .../v1/apps/42/register_notifications.json?api_key= followed by the key.
		String registerActionPath = ServiceConfig.getBaseUrl()+"/v1/apps/%d/register_notifications.json?api_key="+request.getApiKey();
		request.setApiKey(null);
		if(request!=null){
			// Locale.US keeps the number in ASCII digits whatever the device locale is.
			registerActionPath = String.format(Locale.US, registerActionPath, request.getNotificationId());
		}
		// the api key is masked before logging
		AppLog.debug("URL_Notifi", registerActionPath.replaceAll("api_key=[^&]*", "api_key=***"));
		try{
			json = gson.toJson(request);
		} catch (Exception e) {
			ErrorLogger.logError(e.getMessage());
		}
		headers.remove("Content-Length");
		try {
			if(json != null){
				headers.put("Content-Length", "" + json.getBytes("UTF-8").length);
			}
		} catch (final UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		GsonRequest<RegisterAppResponse> registerRequest = new GsonRequest<RegisterAppResponse>(Request.Method.POST, registerActionPath, json,
			RegisterAppResponse.class, headers, listener,errorListener);
		requestQueueManager.getRequestQueue().add(registerRequest);
		
	}

	/**
	 * Un register device's push notitication key
	 * @param request UnregisterRequest object {@link UnregisterRequest}
	 * @param listener Response Listener
	 * @param errorListener Error Listener
	 */
	public void unregister(UnregisterRequest request, Response.Listener<StatusResponse> listener, Response.ErrorListener errorListener){

		String unregisterActionPath = ServiceConfig.getBaseUrl()+"/v1/apps/%d/unregister.json";
		if(request!=null){
			unregisterActionPath = String.format(Locale.US,unregisterActionPath, request.getAppId());
            unregisterActionPath = unregisterActionPath + String.format("?api_key=%s",request.getApiKey());
		}

		headers.remove("Content-Length");
		// A DELETE carries no body, so Content-Length was removed above and null is passed as the
		// body.
		GsonRequest<StatusResponse> unregisterRequest = new GsonRequest<StatusResponse>(Request.Method.DELETE, unregisterActionPath, null,
			StatusResponse.class, headers, listener,errorListener);
        // This sets a 10 s initial timeout, 3 retries and a backoff multiplier of 1. Volley adds
        // timeout times multiplier to the timeout after each failure, so the four attempts wait
        // 10, 20, 40 and 80 s.
        unregisterRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(10),3,1));
        requestQueueManager.getRequestQueue().add(unregisterRequest);
	}

}
