package com.jalbebex.smartNursery.firebase_fcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalbebex.framework.service.notification.AppInfo;

public class FcmManager {

    private static FcmManager instance;
    private Context appContext;
    private boolean registered = false;

    /**
     * Create new instance of FcmManager and init context.
     */
    private FcmManager(Context context) {
        this.appContext = context;
    }

    /**
     * To get instance of gcm manager use this function.
     * @return instance of FcmManager
     */
    public static FcmManager getInstance(Context context) {
        if (instance == null) {
            instance = new FcmManager(context);
        }
        return instance;
    }

    /**
     * Registers the app with the push notification service.
     * @param appName is your Android app name
     * @param appType is the app type
     * @param osType is the OS type
     * @param osVersion is OS version
     * @param deviceId is OS device id
     * @param accessToken is the token to register
     */
    public void register(String appName, String appType, String osType, String osVersion, String deviceId, String accessToken) {
        AppInfo appInfo = new AppInfo();
        appInfo.setAppName(appName);
        appInfo.setAppType(appType);
        appInfo.setOsType(osType);
        appInfo.setOsVersion(osVersion);
        appInfo.setDeviceId(deviceId);

        Intent intent = new Intent(appContext, RegistrationIntentService.class);
        intent.putExtra("gcm_mananger_app_info", appInfo);
        intent.putExtra("Token", accessToken);
        RegistrationIntentService.startRegistration(appContext, intent);

    }

    /**
     * This function is responsible for unregistering the device from the push notification service.
     */
    public void unregister(String accessToken, int appId) {
        Log.i("debug", "un register gcm");

        Intent intent = new Intent(appContext, UnregistrationIntentService.class);
        intent.putExtra("gcm_mananger_app_id", appId);
        intent.putExtra("gcm_mananger_access_token", accessToken);
        UnregistrationIntentService.startUnregistration(appContext, intent);

    }
}
