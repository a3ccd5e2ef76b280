/*
 * On boot completion, starts SyncAlarmService so alarms, which the system drops at reboot, are set
 * again; other actions are ignored.
 */
package com.jalbebex.smartNursery.thermometer.calendar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalbebex.framework.logging.AppLog;

public class RebootPhoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.logNavigation("RebootPhoneReceiver","onReceive");
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
            AppLog.debug("Phone rebooted", "Sync alarm");
            // AlarmUtils enables this receiver before it sets the first alarm.
            context.startService(new Intent(context, SyncAlarmService.class));
        }
    }

}
