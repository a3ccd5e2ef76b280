/*
 * Removes this install's push registration on the server from a JobIntentService, using the app id
 * and access token carried in the intent. The outcome is only logged, and nothing is broadcast
 * back.
 */
package com.jalbebex.smartNursery.firebase_fcm;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.registration.PushRegistrar;
import com.jalbebex.framework.registration.request.UnregisterRequest;
import com.jalbebex.framework.registration.response.StatusResponse;

public class UnregistrationIntentService extends JobIntentService {

    private static final String logTag = UnregistrationIntentService.class.getSimpleName();
    /**
     * Job id kept apart from the 1000 used by RegistrationIntentService.
     */
    private static int jobId = 10000;

    /**
     * Queues the intent for onHandleWork; an exception from enqueueWork is logged and the
     * unregistration is dropped.
     */
    public static void startUnregistration(Context context, Intent intent) {
        try {
            UnregistrationIntentService.enqueueWork(context, UnregistrationIntentService.class, jobId, intent);
        }catch (Exception e){
            AppLog.debug(logTag,e.toString());
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Log.i(logTag, "Unregister called");

        if (intent != null) {
            int appId = intent.getIntExtra("gcm_mananger_app_id", -1);
            String token = intent.getStringExtra("gcm_mananger_access_token");

            // -1 is the default when the intent has no gcm_mananger_app_id extra, and then no
            // request is sent. The token is not checked and may be passed on as null.
            if (appId != -1) {
                UnregisterRequest request = new UnregisterRequest(token, appId);
                PushRegistrar.getInstance(this).unregister(request,
                        new Response.Listener<StatusResponse>() {
                            @Override
                            public void onResponse(StatusResponse response) {
                                // A reply that is not a success is ignored without logging.
                                if (response.isSuccess()) {
                                    Log.i(logTag, "Unregister gcm ok");
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e(logTag, "Unregister gcm error");
                                error.printStackTrace();
                            }
                        });
            }
        }
    }
}
