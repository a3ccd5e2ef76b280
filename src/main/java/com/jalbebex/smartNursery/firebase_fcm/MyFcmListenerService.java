/*
 * Receives Firebase push messages and wraps each message's data in a HubbleNotification. It logs
 * door-sensor analytics for two event types and rebroadcasts every notification inside the app
 * through LocalBroadcastManager. Send errors are only logged, and a refreshed token is handed to
 * FcmManager for server registration.
 */
package com.jalbebex.smartNursery.firebase_fcm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.framework.service.notification.HubbleNotification;
import com.jalbebex.smartnursery.R;

public class MyFcmListenerService  extends FirebaseMessagingService {

    @SuppressLint("LongLogTag")
    @Override
    public void onMessageReceived(RemoteMessage message) {
        AppLog.debug("FirebaseMessagingService", message.getData() + "");

        HubbleNotification notification = new HubbleNotification(message.getData());

        EventParams params = new EventParams();

        // Event type 29 is logged as the open-door event and 30 as the close-door event, both with
        // empty params; other types skip analytics but are still broadcast.
        if (notification.getEventType() == 29) {
            AnalyticsTracker.getInstance().logEvent("Open_door_sensor", "Open_door_sensor", params);
        } else if (notification.getEventType() == 30) {
            AnalyticsTracker.getInstance().logEvent("Close_door_sensor", "Close_door_sensor", params);
        }

        // Receivers registered for the notification_received action get the notification under the
        // extra_data_notification key; a local broadcast does not leave the app process.
        Intent intent = new Intent("notification_received");
        intent.putExtra("extra_data_notification", notification);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    /**
     * Called if there was an error trying to send a message.
     */
    @SuppressLint("LongLogTag")
    @Override
    public void onSendError(String msgId, Exception exception) {

        Log.d("FirebaseMessagingService", exception.toString());

    }

    @Override
    public void onNewToken(String token) {
        // Registered through FcmManager, which adds the app info the registration reads; a bare
        // token intent left it null and the registration failed.
        FcmManager.getInstance(getApplicationContext()).register(getString(R.string.app_name), "android", "android",
                Build.VERSION.RELEASE, Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), token);
    }
}
