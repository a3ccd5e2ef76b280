/*
 * Tracks a pending device reboot for a fixed delay. scheduleReboot stores the device id under
 * "reboot_device_id" and at once posts a Response(true) that carries it. When the delay ends, a
 * Timer thread clears that entry and posts Response(false, deviceId, regId). If either id is null,
 * only a Response(true) with no message is posted and nothing is scheduled.
 */
package com.jalbebex.smartNursery.utils;

import java.util.Timer;
import java.util.TimerTask;

import com.jalbebex.smartNursery.event.Response;

import org.greenrobot.eventbus.EventBus;

public class DeviceRebootManager {
    private String TAG = "SetupDeviceUtils";
    private static DeviceRebootManager instance;
    private Timer timer;

    private DeviceRebootManager() {

    }

    public static synchronized DeviceRebootManager getInstance() {
        if (instance == null) {
            instance = new DeviceRebootManager();
        }

        return instance;
    }

    public void scheduleReboot(final String deviceId, final String regId, long delay) {
        Response response = new Response(true);

        if (deviceId != null && regId != null) {
            SharedPreferenceManager.getInstance().putString2("reboot_device_id", deviceId);
            response.setMessage(deviceId);

            // Cancelling the old Timer drops an earlier call's pending completion, so only the
            // latest call's Response(false) ever arrives.
            if (timer != null) {
                timer.cancel();
            }

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SharedPreferenceManager.getInstance().putString2("reboot_device_id", null);
                    EventBus.getDefault().post(new Response(false, deviceId, regId));
                }
            }, delay);
        }

        EventBus.getDefault().post(response);
    }
}
