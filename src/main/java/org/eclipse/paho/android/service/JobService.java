package org.eclipse.paho.android.service;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class JobService extends JobIntentService {

    /**
     * Job ID used when enqueuing work for this service.
     */
    private static int JOB_ID = 1000;

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static Object enqueueWork(Context context, Intent work) {
        try {
            // Every call uses the fixed id 1000, since JobIntentService needs one id for all work
            // of a class.
            enqueueWork(context, JobService.class, JOB_ID, work);
        } catch (Exception e) {
            // Failures are only logged, and callers always get null back.
            Log.d(TAG, e.toString());
        }
        return null;
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        return;
    }

    private static final String TAG = "JobService";

}
