package com.jalbebex.framework.service.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.jalbebex.framework.app.AppContext;

/**
 * A singleton class which collects all runtime events and delivered to server.
 * This also initialize Firebase Analytics and helps to submit events as per defined policy and rules.
 */
public class AnalyticsTracker {

    private static AnalyticsTracker instance = null;
    private FirebaseAnalytics firebaseAnalytics;

    private AnalyticsTracker() {
        initialize(AppContext.getContext());
    }

    /**
     * Lazily creates the single instance. Synchronization keeps concurrent first calls from
     * building two trackers, and construction reads AppContext.getContext().
     */
    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new AnalyticsTracker();
        }
        return instance;
    }

    /**
     * Used to initialize analytics context from given application context
     *
     * @param context Application context
     */
    private void initialize(Context context) {
        // Obtain the FirebaseAnalytics instance.
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Collection is switched on explicitly on every start of the tracker.
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);
        // 20 * 1000 = 20,000 ms, so sessions shorter than 20 seconds are not counted.
        firebaseAnalytics.setMinimumSessionDuration(20 * 1000); //in millisec
        // 1000 * 60 * 30 = 1,800,000 ms, so a session ends after 30 minutes of inactivity.
        firebaseAnalytics.setSessionTimeoutDuration((1000 * 60 * 30)); //in millisec
    }

    /**
     * To track user's login event.
     *
     * @param status Success or Failure
     */
    public void logLogin(LoginStatus status) {

        Bundle bundle = new Bundle();
        // Any status other than LOGIN_STATUS_SUCCESS, including null, is logged as "FAILURE".
        if (status == LoginStatus.LOGIN_STATUS_SUCCESS)
            bundle.putString(FirebaseAnalytics.Event.LOGIN, "Success");
        else
            bundle.putString(FirebaseAnalytics.Event.LOGIN, "FAILURE");
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /**
     * To track new user registration or signup event.
     *
     * @param status Success or Failure
     */
    public void logSignup(SignupStatus status) {
        Bundle bundle = new Bundle();

        // Any status other than SIGNUP_STATUS_SUCCESS, including null, is logged as "FAILURE".
        if (status == SignupStatus.SIGNUP_STATUS_SUCCESS)
            bundle.putString(FirebaseAnalytics.Event.SIGN_UP, "Success");
        else
            bundle.putString(FirebaseAnalytics.Event.SIGN_UP, "FAILURE");

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
    }

    /**
     * To track generic custome event.
     *
     * @param itemId      Screen name
     * @param itemName    Item name like Button or view item name
     * @param eventParams an Object for preparing bundle
     */
    public void logEvent(String itemId, String itemName, EventParams eventParams) {
        // eventParams must be non-null, because its getters are called without a check.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
        // All three fields write the same VALUE key, so the last non-null one wins. Precedence is
        // startTime, then value, then endTime.
        if (eventParams.getEndTime() != null)
            bundle.putString(FirebaseAnalytics.Param.VALUE, eventParams.getEndTime());
        if (eventParams.getValue() != null)
            bundle.putString(FirebaseAnalytics.Param.VALUE, eventParams.getValue());
        if (eventParams.getStartTime() != null)
            bundle.putString(FirebaseAnalytics.Param.VALUE, eventParams.getStartTime());

        Log.d("param value", "Param Value =" + eventParams.getValue() + " " +
                "start time =" + eventParams.getStartTime());

        // The Firebase event name is itemName, not itemId. itemId travels only as the ITEM_ID
        // parameter.
        firebaseAnalytics.logEvent(itemName, bundle);
    }

    /**
     * Defined Login event Status
     */
    public enum LoginStatus {
        LOGIN_STATUS_SUCCESS,
        LOGIN_STATUS_FAILURE
    }

    /**
     * Defined SignUp event Status
     */
    public enum SignupStatus {
        SIGNUP_STATUS_SUCCESS,
        SIGNUP_STATUS_FAILURE
    }
}
