/*
 * Receives the alarm broadcasts set by AlarmUtils and turns each into a notification plus a dialog
 * activity. Nothing happens unless the stored registration state is "success". The int extra
 * "type" then picks the path: 1 for a reminder, 2 for an appointment, and any other value is
 * ignored. Each path reloads the item by its object id, formats the current time in the user's 12-
 * or 24-hour setting, posts the notification through showNotification, and starts the dialog with
 * the item id and the returned notification id.
 */
package com.jalbebex.smartNursery.thermometer.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.AddReminderFragment;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.Reminder;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.ReminderActivity;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.ReminderDialog;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.Appointment;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.SchedulerActivity;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.SchedulerAlertDialog;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.persistances.CalendarRepository;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.Calendar;
import java.util.Random;

public class CalendarBroadcastReceiver extends BroadcastReceiver {
    private final String tag = "CalendarBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        AppLog.debug(tag, "Received");
        if (intent == null) {
            return;
        }
        // A missing extra reads as 0 and matches neither branch.
        int type = intent.getIntExtra("type", 0);
        AppLog.debug(tag, "Received Type: " + type);

        String state = SharedPreferenceManager.getInstance().getString("register_success", "");

        if (state != null && state.equals("success")) {

            SharedPreferenceManager.getInstance(context);
            int afMode = SharedPreferenceManager.getInstance().getInt("time_format", 0);
            // time_format 1 means 24-hour. Any other value, including the default 0, means 12-hour
            // with AM/PM.
            boolean is24Hr = afMode == 1;
            Calendar calendar = Calendar.getInstance();
            if (type == 1) {
                AppLog.debug(tag, "Reminder Receiver");

                String objectId = intent.getStringExtra("object_id");
                // An item deleted since the alarm was set is logged and skipped, so no
                // notification or dialog appears.
                Reminder reminder = CalendarRepository.getInstance().getReminderById(objectId);
                if (reminder == null) {
                    AppLog.debug(tag, "Reminder not found");
                    return;
                }
                String format = is24Hr ? "HH:mm" : "hh:mm a";
                // The time shown is when the broadcast arrived, not the scheduled time, and it is
                // upper-cased so am/pm read AM/PM.
                String time = Util.formatDate(calendar.getTime(), format).toUpperCase();
                String title = reminder.getReminderName();
                String profileId = reminder.getProfileId();
                ThermoProfile profile = ThermoProfileRepository.getProfileById(profileId);
                // With no matching profile, the generic medication text is used instead of the
                // profile's name.
                String msg = profile != null ? context.getString(R.string.reminder_name, profile.getName()) : context.getString(R.string.medication_reminder);
                int notificationId = showNotification(context, context.getString(R.string.reminder_msg, title, time), msg, 1, objectId);


                Intent intent1 = new Intent(context, ReminderDialog.class);
                intent1.putExtra("object_id", objectId);
                intent1.putExtra("notification_id", notificationId);
                // NEW_TASK is needed because the receiver's context is not an Activity.
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);


            } else if (type == 2) {
                AppLog.debug(tag, "Appointment Receiver");

                String objectId = intent.getStringExtra("object_id");
                Appointment appointment = CalendarRepository.getInstance().getAppointmentById(objectId);
                if (appointment == null) {
                    AppLog.debug(tag, "Appointment not found");
                    return;
                }

                String format = is24Hr ? "HH:mm" : "hh:mm a";
                String time = Util.formatDate(calendar.getTime(), format).toUpperCase();
                String location = appointment.getLocation();
                // Example: "09:15 AM @ Clinic"; a null location prints as "null".
                String datetime = String.format("%1$s @ %2$s", time, location);
                String title = appointment.getTitle();

                int notificationId = showNotification(context, datetime, title, 2, objectId);


                Intent intent1 = new Intent(context, SchedulerAlertDialog.class);
                intent1.putExtra("object_id", objectId);
                intent1.putExtra("notification_id", notificationId);
                intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent1);
            }
        }
    }

    /**
     * Builds and posts one auto-cancelling notification whose tap opens ReminderActivity or
     * SchedulerActivity with the item attached, and returns the id it used. Type 1 means reminder
     * and any other value means appointment. If the item can no longer be loaded, it posts nothing
     * and returns 0.
     */
    private int showNotification(Context context, String text, String title, int type, String objectId) {
        // Title and text share one content line, as "title : text", under the upper-cased app
        // name.
        String msg = String.format("%1$s : %2$s", title, text);
        AppLog.debug(tag, "Notification: " + msg);

        String appName = context.getString(R.string.app_name).toUpperCase();
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT).setSmallIcon(R.drawable.hubble_launcher)
                .setSound(defaultSoundUri).setContentTitle(appName).setContentText(msg);

        // On Lollipop and later, the small icon set above is replaced and the launcher image is
        // added as the large icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_MESSAGE);
            builder.setSmallIcon(R.drawable.ic_app_notification);
            Bitmap mBitmap = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.hubble_launcher);
            builder.setLargeIcon(mBitmap);
        }

        if (type == 1) {
            Intent intent = new Intent(context, ReminderActivity.class);
            Reminder reminder = CalendarRepository.getInstance().getReminderById(objectId);
            if (reminder == null) {
                return 0;
            }
            intent.putExtra(AddReminderFragment.EXTRA_REMINDER, reminder);
            intent.putExtra("profile_id", reminder.getProfileId());
            intent.putExtra("notification", true);
            // A random request code gives each notification its own PendingIntent. With a shared
            // code, FLAG_UPDATE_CURRENT would overwrite the extras of an earlier notification's
            // intent.
            builder.setContentIntent(PendingIntent.getActivity(context, new Random().nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT));

        } else {
            Intent intent = new Intent(context, SchedulerActivity.class);
            Appointment appointment = CalendarRepository.getInstance().getAppointmentById(objectId);
            if (appointment == null) {
                return 0;
            }
            intent.putExtra("appointment", appointment);
            intent.putExtra("notification", true);
            builder.setContentIntent(
                    PendingIntent.getActivity(context, new Random()
                            .nextInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        NotificationManager NM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long currentTime = System.currentTimeMillis();
        // Ids run from 0 to 999,999 and repeat every 1,000 seconds. Two notifications posted in
        // the same millisecond share an id, and the second replaces the first.
        int notificationId = (int) (currentTime % 1000000);
        NM.notify(notificationId, builder.build());
        // The caller passes this id on to the dialog activity.
        return notificationId;
    }
}
