/*
 * Runs RegistrationIntentService's work directly against a local cloud server whose base URL
 * replaces the app's. The stored api key is one the server refuses. The test checks that the
 * service broadcasts only registrationFailed, that it did attempt app registration, and that it
 * never went on to register notifications. Class setup starts the server, and teardown stops it
 * and restores the original base URL.
 */
package com.jalbebex.smartNursery.firebase_fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.framework.service.notification.AppInfo;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RegistrationIntentServiceTest {

    private static CloudServer cloud;
    /**
     * Read when the class loads, before any test changes it, so cloudDown can put it back.
     */
    private static final String baseUrl = ServiceConfig.getBaseUrl();

    @BeforeClass
    public static void cloudUp() throws Exception {
        // Port 0 lets the server take any free port; baseUrl() reports the one chosen.
        cloud = CloudServer.start(0);
    }

    @AfterClass
    public static void cloudDown() {
        cloud.stop();
        ServiceConfig.setBaseUrl(baseUrl);
    }

    @Test
    public void aKeyTheCloudRefusesFailsTheRegistration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceConfig.setBaseUrl(cloud.baseUrl());
        // commit() writes synchronously, so the key is in place before the service reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_key", "not-a-key").commit();
        final List<String> results = new ArrayList<>();
        IntentFilter filter = new IntentFilter("registrationComplete");
        filter.addAction("registrationFailed");
        // Records every local broadcast action in arrival order, so the assertion can tell both
        // how many came and which.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);

        AppInfo info = new AppInfo();
        info.setAppName("Smart Nursery");
        info.setDeviceId("phone-1");
        // The extras carry the app info and the token that the service's work reads.
        Intent work = new Intent().putExtra("gcm_mananger_app_info", info).putExtra("Token", "fcm-token-9");
        Robolectric.setupService(RegistrationIntentService.class).onHandleWork(work);
        // Polls for up to 200 rounds of 25 ms, about five seconds. Each round idles the main
        // looper so broadcasts posted to it get delivered, and the loop stops at the first result.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        // Comparing the whole list proves exactly one broadcast arrived and that it was the
        // failure.
        assertEquals("[registrationFailed]", results.toString());
        assertTrue(cloud.requestLog().toString(), cloud.requestLog().contains("POST /v1/apps/register.json"));
        // Every logged request is checked, so any notification registration after the refused key
        // fails the test.
        for (String request : cloud.requestLog()) {
            assertFalse(request, request.contains("register_notifications"));
        }
    }
}
