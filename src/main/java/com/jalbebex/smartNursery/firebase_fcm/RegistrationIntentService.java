/*
 * Registers this install for push notifications with two server calls run from a JobIntentService.
 * The first creates an app profile from the app info in the intent and the stored api key. The
 * second attaches the FCM token to the app id that comes back. Results go out as local broadcasts:
 * registrationComplete carrying the app id, or registrationFailed. appInfo and apiKey are set in
 * onHandleWork and read later by the Volley callbacks.
 */
package com.jalbebex.smartNursery.firebase_fcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.registration.PushRegistrar;
import com.jalbebex.framework.registration.request.RegisterAppRequest;
import com.jalbebex.framework.registration.request.RegisterNotificationRequest;
import com.jalbebex.framework.registration.response.RegisterAppResponse;
import com.jalbebex.framework.service.notification.AppInfo;

public class RegistrationIntentService extends JobIntentService {
    private static final String[] topics = {"global"};
    /**
     * Fixed job id passed to enqueueWork; JobIntentService expects the same id for every enqueue
     * of this service class.
     */
    private static int jobId = 1000;

    /**
     * Queues the intent for onHandleWork on a background thread; any exception from enqueueWork is
     * only logged and the work is dropped.
     */
    public static void startRegistration(Context context, Intent intent) {
        try {
            RegistrationIntentService.enqueueWork(context, RegistrationIntentService.class, jobId, intent);
        }catch (Exception e){
            AppLog.debug("FCM",e.toString());
        }
    }

    private AppInfo appInfo;
    private String apiKey;


    /**
     * Reads the app info and the token from the intent and registers the app profile with them.
     */
    @Override
    protected void onHandleWork(Intent intent) {

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        try {

            // appInfo and apiKey are kept in fields because the response listeners of both
            // requests read them after this method has returned.
            appInfo = intent.getParcelableExtra("gcm_mananger_app_info");
            String token = intent.getStringExtra("Token");
            apiKey = sharedPreferences.getString("api_key", null);
            Log.d("FCM", token);

            // Only starts the first request; the second one is sent from its success callback.
            registerAppProfile(token);

            // Set as soon as the request is handed to PushRegistrar, before any server reply, so
            // true means the chain started, not that it succeeded.
            sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();

        } catch (Exception e) {
            Log.d("FCM", "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
        }
    }

    /**
     * This function is send registration app profile to server
     */
    private void registerAppProfile(final String token) {
        Log.i("FCM", "Send register app profile to server");
        // The account's api key goes first: the app name was sent in its place, so the cloud refused
        // the key, and the body fields were one place along.
        RegisterAppRequest request = new RegisterAppRequest(apiKey, appInfo.getAppName(), appInfo.getDeviceId(), appInfo.getOsVersion());
        PushRegistrar.getInstance(this).register(request,
                new Response.Listener<RegisterAppResponse>() {
                    @Override
                    public void onResponse(RegisterAppResponse response) {
                        // On success the app id from the response feeds the second request. A
                        // non-success reply logs the response data as JSON and broadcasts
                        // registrationFailed, so the token is never attached.
                        if (response.isSuccess()) {
                            int appId = response.getData().getAppId();
                            registerGcmId(appId, token);
                        } else {
                            Log.e("FCM", new Gson().toJson(response.getData()));
                            Intent intent = new Intent("registrationFailed");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Intent intent = new Intent("registrationFailed");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                });
    }

    /**
     * This function is add GCM registration id to app profile one server
     */
    private void registerGcmId(final int appId, String deviceId) {
        // The FCM token arrives here as deviceId, while the device id sent with it comes from
        // appInfo.
        Log.i("FCM", "Add gcm registration id to app profile one server");
        // The account's api key, not the app name.
        RegisterNotificationRequest request = new RegisterNotificationRequest(apiKey, appId, "gcm", deviceId, appInfo.getDeviceId());
        PushRegistrar.getInstance(getApplicationContext()).registerNotifications(request,
                new Response.Listener<RegisterAppResponse>() {
                    @Override
                    public void onResponse(RegisterAppResponse response) {
                        Log.i("FCM", "Add gcm registration id to app profile http code: " + response.getStatus());
                        if (response.isSuccess()) {
                            // Uses the same gcm_mananger_app_id key that
                            // UnregistrationIntentService reads for the app id to remove.
                            Intent intent = new Intent("registrationComplete");
                            intent.putExtra("gcm_mananger_app_id", appId);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }else {
                            Log.e("FCM", "Add gcm registration id to app profile failed");
                            Intent intent = new Intent("registrationFailed");
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("FCM", error.toString());
                        Intent intent = new Intent("registrationFailed");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    }
                });
    }
}
