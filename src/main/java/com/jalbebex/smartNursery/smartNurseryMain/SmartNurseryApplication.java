/*
 * Application singleton that initializes shared services when the process starts and turns pushed
 * device notifications into local records, EventBus events, in-app dialogs and system
 * notifications. Pushes arrive as in-process "notification_received" broadcasts at pushReceiver,
 * which checks login and do-not-disturb before handing each one to postNotificationEvent, and that
 * then calls showNotification for the message text, side effects and the posted notification.
 * Shared state is the static instance, which the static helpers use, the currentActivity tracked
 * through the lifecycle callbacks, the inForeground flag and the ADK digest. onCreate must have
 * run before any static helper is called, and it initializes SharedPreferenceManager before the
 * no-argument getInstance calls that the rest of the class relies on.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.facebook.stetho.Stetho;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.framework.service.notification.HubbleNotification;
import com.jalbebex.framework.service.p2p.P2pSessionManager;
import com.jalbebex.framework.service.p2p.ParamParser;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.audioMonitoring.audiorecord.DeleteFileTask;
import com.jalbebex.smartNursery.audioMonitoring.detail.AudioNoiseDialog;
import com.jalbebex.smartNursery.audioMonitoring.soundLog.SoundLogActivity;
import com.jalbebex.smartNursery.callbacks.CommandCallback;
import com.jalbebex.smartNursery.songs.ScaleProfileDatabase;
import com.jalbebex.smartNursery.event.DeviceAction;
import com.jalbebex.smartNursery.event.DeviceStatus;
import com.jalbebex.smartNursery.event.SessionInfo;
import com.jalbebex.smartNursery.firebase_fcm.FcmManager;
import com.jalbebex.smartNursery.gdpr.injection.GdprComponentHolder;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.projector.detail.NoiseDialogFragment;
import com.jalbebex.smartNursery.projector.model.DoorEvent;
import com.jalbebex.smartNursery.projector.model.SoundDetectionEvent;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.MediaManager;
import com.jalbebex.smartNursery.utils.NewDeviceDialog;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.UnitSystem;
import com.jalbebex.smartnursery.R;
import com.jalbebex.tls.TLSPSK;

import java.io.File;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.DateTime;

public class SmartNurseryApplication extends Application implements Application.ActivityLifecycleCallbacks , CommandCallback {

    /**
     * Assigned first in onCreate; getFormattedString, getColorCompat and loadImage dereference it,
     * so calling them before the application is created throws a NullPointerException.
     */
    private static SmartNurseryApplication instance;
    private NotificationManager notificationManager;
    @Keep
    public static byte ADK[];
    /**
     * Most recently created AppCompatActivity, set only in onActivityCreated and never cleared on
     * destroy, so it can point at a finished activity; reportSoundDetection checks isDestroyed and
     * isFinishing before using it.
     */
    public AppCompatActivity currentActivity;

    /**
     * Changed only through setInForeground by outside callers; the lifecycle callbacks in this
     * class never update it.
     */
    private static boolean inForeground = false;

    public static SmartNurseryApplication getInstance() {
        return instance;
    }

    public static String getFormattedString(int resId, Object... formattingArgs) {
        return getInstance().getResources().getString(resId, formattingArgs);
    }

    /**
     * Only a stored value of 1 means Fahrenheit; any other value, including the default 0 when the
     * key is unset, returns false.
     */
    public static boolean isFahrenheit() {
        return SharedPreferenceManager.getInstance().getInt("audio_setting_temperature_unit",
                0)==1;
    }

    /**
     * time_format 0, which is also the default when unset, is the 12-hour clock; 1 is 24-hour.
     */
    public static boolean is12HourFormat() {
        return SharedPreferenceManager.getInstance().getInt("time_format",
                0)==0;
    }

    /**
     * API 23 and later resolve the colour through ContextCompat, while older releases fall back to
     * the deprecated Resources.getColor.
     */
    public static int getColorCompat(int color) {
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return ContextCompat.getColor(getInstance(), color);
        } else {
            return getInstance().getResources().getColor(color);
        }
    }

    public static void loadImage(String url, ImageView image) {
        loadImage(url, image, R.drawable.babydefaultimage);
    }

    /**
     * Every image is resized to a square whose area is close to 384x512: 384*512 = 196608 pixels,
     * whose square root is about 443.4, rounded up to 444, so the target is 444x444 whatever the
     * source's aspect ratio; the same drawable serves as placeholder and error image.
     */
    public static void loadImage(String url, ImageView image, int placeholderAndErrorImage) {
        //images are loaded resized to a predefined size instead of their original size
        double predefinedPixels = 384 * 512;//equivalent to: 384x512
        int predefinedSideSize = (int) Math.ceil(Math.sqrt(predefinedPixels));

        // A null url goes to the URL branch because new File(null) would throw a
        // NullPointerException; any other string that is not a valid URL is treated as a local
        // file path.
        boolean isUrlImage = url == null || URLUtil.isValidUrl(url);

        if (isUrlImage) {
            Picasso.with(getInstance())
                    .load(url)
                    .placeholder(placeholderAndErrorImage)
                    .error(placeholderAndErrorImage)
                    .resize(predefinedSideSize, predefinedSideSize)
                    .into(image);
        } else {
            Picasso.with(getInstance())
                    .load(new File(url))
                    .placeholder(placeholderAndErrorImage)
                    .error(placeholderAndErrorImage)
                    .resize(predefinedSideSize, predefinedSideSize)
                    .into(image);
        }
    }

    public static boolean isInForeground() {
        return inForeground;
    }

    public static void setInForeground(boolean inForeground) {
        SmartNurseryApplication.inForeground = inForeground;
    }

    /**
     * Drops every push while no api_key is stored, meaning the user is logged out. A push is
     * handled when do-not-disturb is off or its end time in epoch millis has passed, and handling
     * resets both DND prefs, so an expired DND is cleared by the first push after it ends.
     * Example: remain_time_dnd 1000 and current time 2000 gives 1000 <= 2000, so DND is cleared
     * and the push shown; with an end time of 3000 the push is only logged and discarded.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("SmartNurseryApplication", "Receive push - intent : " + intent);
            if (SharedPreferenceManager.getInstance().getString("api_key", null) != null) {
                if (intent != null) {

                    HubbleNotification notification = intent.getParcelableExtra("extra_data_notification");
                    if (notification != null) {
                        boolean dndState = SharedPreferenceManager.getInstance().getBoolean("prefs_do_not_disturb_app", false);
                        long remainTimeDnd = SharedPreferenceManager.getInstance().getLong("remain_time_dnd", 0);
                        long currentTime = System.currentTimeMillis();
                        AppLog.debug("SmartNurseryApplication", "Define data push - name : " + notification.getDeviceName() + " - eventCode : " + notification.getEventCode() + " - eventTime : " + notification.getEventTime() + " - remainTime : " + new DateTime(remainTimeDnd) + " - current :" + new DateTime(currentTime) + " - dnd : " + dndState + ", value : " + notification.getValue());

                        if (!dndState || remainTimeDnd <= currentTime) {
                            SharedPreferenceManager.getInstance().putBoolean("prefs_do_not_disturb_app", false);
                            SharedPreferenceManager.getInstance().putLong("remain_time_dnd", 0);

                            // Only codes 52 and 61 also store an Event with value "1" and
                            // re-broadcast the notification locally so open screens can react;
                            // other codes skip the switch.
                            switch (notification.getEventCode()) {
                                case 52: {
                                    reportLowWaterLevel(notification, "1");
                                    Intent intentEvent = new Intent("action_low_water_level");
                                    intentEvent.putExtra("extra_data_notification", notification);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentEvent);
                                }
                                break;

                                case 61: {
                                    reportAirFilterChange(notification, "1");
                                    Intent intentEvent = new Intent("action_air_filter_change");
                                    intentEvent.putExtra("extra_data_notification", notification);
                                    LocalBroadcastManager.getInstance(context).sendBroadcast(intentEvent);
                                }
                                break;
                            }

                            // Runs for every code after the switch, including 52 and 61, so those
                            // also reach EventBus and the system notification.
                            postNotificationEvent(notification);
                        } else {
                            AppLog.debug("SmartNurseryApplication", "dnd function");
                        }
                    }
                }
            } else {
                Log.i("SmartNurseryApplication", "User is logged out, do not need to show notification");
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else so the static helpers and getInstance work during the rest
        // of startup.
        instance = this;

        Log.i("App", "On Application Started");

        Stetho.initializeWithDefaults(this);

        AppContext.setContext(getApplicationContext());
        AppLog.initialize(this);

        GdprComponentHolder.getInstance().init();

       TLSPSK.disableDebug();
        // The one-argument call sets up the preferences singleton; every later no-argument
        // getInstance in this class, including those in pushReceiver, depends on it having run.
        SharedPreferenceManager.getInstance(this);
        //Get the Shared Prefs instance
        registerActivityLifecycleCallbacks(this);

        // The add_second_device flag is cleared on every process start.
        SharedPreferenceManager.getInstance().remove2("add_second_device");

        // Used by logout's cancelAll; showNotification fetches its own copy of the manager each
        // time.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        registerPushReceiver();

        P2pSessionManager.init(this);

        // Default units are chosen only while WEIGHT_UNITS is unset: imperial locales get LB and
        // INCH, all others KG and CM; height units are not checked on their own.
        if (SharedPreferenceManager.getInstance().getString("WEIGHT_UNITS", null) == null) {
            if (UnitSystem.forCurrentLocale() == UnitSystem.imperial) {
                SharedPreferenceManager.getInstance().putString2("WEIGHT_UNITS", "LB");
                SharedPreferenceManager.getInstance().putString2("HEIGHT_UNITS", "INCH");
            } else {
                SharedPreferenceManager.getInstance().putString2("WEIGHT_UNITS", "KG");
                SharedPreferenceManager.getInstance().putString2("HEIGHT_UNITS", "CM");
            }
        }
        else {
            String weight = SharedPreferenceManager.getInstance().getString("WEIGHT_UNITS","LB");
            String height = SharedPreferenceManager.getInstance().getString("HEIGHT_UNITS","INCH");
        }
        a.a.a.a_2.a(this, new a.a.a.a.b_2() {
            @Override
            public void a() {

            }

            @Override
            public void a(Exception e) {
            }
        });
        // Runs last, so ADK stays null while the earlier startup steps run.
        computeSignatureHash();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so installing MultiDex here makes classes in
        // secondary dex files loadable for all of onCreate.
        MultiDex.install(this);
    }

    /**
     * Registers the receiver for received push notifications
     */
    private void registerPushReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("notification_received");
        // Registered through LocalBroadcastManager, so only broadcasts sent in-process through
        // that manager reach pushReceiver; it is never unregistered and lives as long as the
        // application.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, intentFilter);
    }

    /**
     * Converts codes 60, 61, 89, 90, 8, 29 and 30 into typed EventBus events by copying the
     * registration id, device name, event time in millis and, for 90, the count into the event's
     * fields; every other code posts nothing here. Code 60 also tries to show a sound-detection
     * dialog, and every non-null notification then goes to showNotification. The DoorEvent is
     * created on every call but posted only for 29 and 30.
     */
    private void postNotificationEvent(HubbleNotification notification) {
        if (notification != null) {
            DoorEvent doorEvent = new DoorEvent();
            if (notification.getEventCode() == 60) {
                SoundDetectionEvent info = new SoundDetectionEvent();
                info.setName(notification.getRegistrationId());
                info.setCount(notification.getEventCode());
                info.setTag(notification.getDeviceName());
                info.setSize(notification.getEventTime().getMillis());
                EventBus.getDefault().post(info);

                reportSoundDetection(info);
            } else if (notification.getEventCode() == 61) {
                DeviceAction info = new DeviceAction();
                info.setName(notification.getRegistrationId());
                info.setToken(notification.getDeviceName());
                info.setTimestamp(notification.getEventTime().getMillis());
                EventBus.getDefault().post(info);
            } else if (notification.getEventCode() == 89) {
                SessionInfo info = new SessionInfo();
                info.setUserId(notification.getRegistrationId());
                info.setSessionToken(notification.getDeviceName());
                info.setExpiry(notification.getEventTime().getMillis());
                EventBus.getDefault().post(info);
            } else if (notification.getEventCode() == 90) {
                DeviceStatus info = new DeviceStatus();
                info.setName(notification.getRegistrationId());
                info.setToken(notification.getDeviceName());
                info.setTimestamp(notification.getEventTime().getMillis());
                info.setCount(notification.getCount());
                EventBus.getDefault().post(info);
            } else if (notification.getEventCode() == 8) {
                com.jalbebex.smartNursery.event.Notification info = new com.jalbebex.smartNursery.event.Notification();
                info.setTitle(notification.getRegistrationId());
                info.setMessage(notification.getDeviceName());
                info.setRead(true);
                EventBus.getDefault().post(info);
            } else if (notification.getEventCode() == 29 || notification.getEventCode() == 30) {
                doorEvent.setLabel(notification.getRegistrationId());
                doorEvent.setLevel(notification.getEventCode());
                doorEvent.setDuration(notification.getEventTime().getMillis());
                EventBus.getDefault().post(doorEvent);
            }
            showNotification(notification);
        }
    }

    /**
     * Chooses the message text by event code, and some codes have side effects before anything is
     * posted: 7 logs out, 8 drops the device from the MQTT list and local databases, 54 deletes
     * the uploaded file on failure and forwards to MediaManager, and 55 forwards to MediaManager.
     * Unknown codes use the default message. The notification then goes out on channel "SN", and
     * tapping it opens DashBoardActivity for the device.
     */
    public void showNotification(HubbleNotification notification) {
        String message = "";
        String title = getString(R.string.app_name).toUpperCase();

        switch (notification.getEventCode()) {
            case 7:
                message = getString(R.string.password_changed);
                // logout cancels all notifications before this method reaches notify, so the
                // password-changed notice is still shown after the user is sent to the login
                // screen.
                logout();
                break;

            case 8:
                message = getString(R.string.removed_device_message, notification.getDeviceName());
                String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
                AppLog.error("SmartNurseryApplication", "apiKey is set = " + (apiKey != null));
                // The MQTT session is initialized with the stored api key, which the log line
                // shows may be null, before the device id taken from the registration id is
                // removed and the device list is fetched again.
                MqttSessionManager.initialize(apiKey);
                MqttSessionManager.getInstance().removeDevice(ParamParser.extractId(notification.getRegistrationId()));
                MqttSessionManager.getInstance().fetchDeviceList();
                // Local device, profile and event rows are deleted under the current login email
                // after the MQTT list has been updated.
                removeDeviceData(notification.getRegistrationId());
                break;

            case 29:
                message = getString(R.string.door_open_message, notification.getDeviceName());
                break;

            case 30:
                message = getString(R.string.door_close_message, notification.getDeviceName());
                break;

            case 31:
                message = getString(R.string.low_battery_message, notification.getDeviceName());
                break;

            case 40:
                message = getString(R.string.sd_card_full_message, notification.getDeviceName());
                break;

            case 52:
                message = getString(R.string.hum_low_water_message, notification.getDeviceName());
                break;

            case 54:
                AppLog.debug("SmartNurseryApplication", "Device download media result: " + notification.getValue());
                // Result 0 is success, -1 and -6 generic failure, -7 network error and -8 out of
                // memory; each failure also removes the uploaded file. Any other result code
                // leaves the message as "", so the notification has no text.
                switch (notification.getResultCode()) {
                    case 0:
                        message = getString(R.string.msg_add_media_success, notification.getFileName(), notification.getDeviceName());
                        break;
                    case -6:
                    case -1:
                        message = getString(R.string.msg_add_media_failed, notification.getFileName(), notification.getDeviceName());
                        deleteFileFromS3(notification.getFileName(), notification.getRegistrationId());
                        break;
                    case -7:
                        message = getString(R.string.msg_add_media_network_error, notification.getFileName(), notification.getDeviceName());
                        deleteFileFromS3(notification.getFileName(), notification.getRegistrationId());
                        break;
                    case -8:
                        message = getString(R.string.msg_add_media_out_of_memory, notification.getFileName(), notification.getDeviceName());
                        deleteFileFromS3(notification.getFileName(), notification.getRegistrationId());
                        break;
                }
                // MediaManager gets the notification whatever the result code was.
                MediaManager.getInstance().onNotification(notification);
                break;

            case 55:
                message = getString(R.string.msg_delete_media, notification.getFileName(), notification.getDeviceName());
                MediaManager.getInstance().onNotification(notification);
                break;

            case 56:
                message = getString(R.string.temperature_high_message, notification.getDeviceName());
                break;

            case 57:
                message = getString(R.string.humidity_high_message, notification.getDeviceName());
                break;

            case 58:
                message = getString(R.string.temperature_low_message, notification.getDeviceName());
                break;

            case 59:
                message = getString(R.string.humidity_low_message, notification.getDeviceName());
                break;

            case 60:
                message = getString(R.string.sound_detected_message, notification.getDeviceName());
                break;

            case 61:
                message = getString(R.string.hum_change_filter_message, notification.getDeviceName());
                break;

            case 71:
                message = getString(R.string.sd_card_nearly_full_message, notification.getDeviceName());
                break;

            case 89:
                message = getString(R.string.uv_bulb_changed_message, notification.getDeviceName());
                break;
            case 90:
                message = getString(R.string.air_quality_message, notification.getDeviceName());
                break;
            case 91:
                message = getString(R.string.air_quality_life_time_message, notification.getDeviceName());
                break;
            case 92:
                message = getString(R.string.air_quality_bad_message, notification.getDeviceName());
                break;

            default:
                message = getString(R.string.default_message, notification.getDeviceName());
                break;
        }

        try {
            notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            // The small icon set here is replaced below according to the API level.
            builder.setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE).setSmallIcon(R.drawable.hubble_launcher).setSound(defaultSoundUri)
                    .setContentTitle(title).setContentText(message)
                    .setChannelId("SN")
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

            // On Android O and later, the "SN" channel is created on every call; creating a
            // channel that already exists is allowed and does not reset the user's settings for
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel hubbleChannel = new NotificationChannel("SN", getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(hubbleChannel);

            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(R.drawable.ic_app_notification);
                builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.hubble_launcher));
            } else {
                builder.setSmallIcon(R.drawable.hubble_launcher);
            }
            Intent resultIntent = new Intent(this, DashBoardActivity.class);
            // Carries the registration id under "notification_sound", the same extra onCommand
            // uses, so DashBoardActivity can open the device from either path.
            resultIntent.putExtra("notification_sound", notification.getRegistrationId());
            // A random request code makes each PendingIntent distinct, so FLAG_UPDATE_CURRENT does
            // not overwrite the extras of an earlier notification's intent; the random notify id
            // likewise lets notifications stack instead of replacing each other, unless two random
            // values happen to collide.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, new Random().nextInt(), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(resultPendingIntent);
            notificationManager.notify(new Random().nextInt(), builder.build());
        } catch (Exception e1) {
            AppLog.error("SmartNurseryApplication", "Notification ex: " + e1.toString());
        }
    }

    /**
     * Starts the DeleteFileTask service only when both the filename and the registration id are
     * non-empty; otherwise it only logs.
     */
    private void deleteFileFromS3(String filename, String regId) {
        AppLog.debug("SmartNurseryApplication", "Delete file from S3=" + filename + "-regId=" + regId);
        if (!TextUtils.isEmpty(filename) && !TextUtils.isEmpty(regId)) {
            Intent intent = new Intent(this, DeleteFileTask.class);
            intent.putExtra("filename", filename);
            intent.putExtra("register_id", regId);
            startService(intent);
        }
    }

    /**
     * When an FCM app id is stored, the current api key and app id are first saved under the *_old
     * keys, then unregistered. Notifications are cancelled and, while a login email exists, six
     * timestamp slots are reset to -1 per MAC address for devices whose registration id has the
     * "070163" prefix. LoginActivity starts at once, but the credentials are cleared only one
     * second later, so during that second pushReceiver still treats the user as logged in.
     */
    public void logout() {
        final int unregisterAppId = SharedPreferenceManager.getInstance().getInt("gcm_mananger_app_id", -1);
        Log.i("SmartNurseryApplication", "unregister app id: " + unregisterAppId);
        if (unregisterAppId != -1) {
            String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
            SharedPreferenceManager.getInstance().putString2("api_key_old", apiKey);
            SharedPreferenceManager.getInstance().putInt2("gcm_mananger_app_id_old", unregisterAppId);
            FcmManager.getInstance(this).unregister(apiKey, unregisterAppId);
        }

        try {
            notificationManager.cancelAll();
            AppLog.debug("SmartNurseryApplication", "Logout: Clear all notifications");
        } catch (Exception e) {
            AppLog.debug("SmartNurseryApplication", e.getMessage());
        }

        Collection<ProfileItem> devices = MqttSessionManager.getInstance().getDevices();
        String userId = SharedPreferenceManager.getInstance().getString("login_email", null);
        if (userId!=null) {
            for (ProfileItem item : devices) {
                if (item.getDevice().getRegistrationId().startsWith("070163")) {
                    SharedPreferenceManager.getInstance().setTimestamp(12, item.getDevice().getMacAddress(), -1);
                    SharedPreferenceManager.getInstance().setTimestamp(10, item.getDevice().getMacAddress(), -1);
                    SharedPreferenceManager.getInstance().setTimestamp(20, item.getDevice().getMacAddress(), -1);
                    SharedPreferenceManager.getInstance().setTimestamp(3, item.getDevice().getMacAddress(), -1);
                    SharedPreferenceManager.getInstance().setTimestamp(13, item.getDevice().getMacAddress(), -1);
                    SharedPreferenceManager.getInstance().setTimestamp(11, item.getDevice().getMacAddress(), -1);
                }
            }
        }
        // new Handler() binds to the calling thread's Looper, so logout must run on a thread that
        // has one, such as the main thread, or the constructor throws.
        new Handler().postDelayed(() -> {
            // The MQTT session is torn down only while an api key is still stored, which is
            // checked when the delayed task runs.
            if(SharedPreferenceManager.getInstance().getString("api_key", null) != null) {
                MqttSessionManager.getInstance().disconnectMqtt();
                MqttSessionManager.getInstance().destroy();
            }
            SharedPreferenceManager.getInstance().putString2("user_id", null);
            SharedPreferenceManager.getInstance().putString2("api_key", null);
            SharedPreferenceManager.getInstance().putString2("mqtt_server_address", null);
            SharedPreferenceManager.getInstance().putString2("login_name", null);
            SharedPreferenceManager.getInstance().putString2("login_email", null);
            SharedPreferenceManager.getInstance().putString2("reboot_device_id", null);
            SharedPreferenceManager.getInstance().putString2("hbs_access_token", null);
        }, 1000);

        SharedPreferenceManager.getInstance().putString2("register_success", null);
        SharedPreferenceManager.getInstance().putString2("account_profile_image", null);

        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK is required when starting an activity from the application context; CLEAR_TASK
        // removes every existing activity so the user cannot go back into the logged-in screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Deletes the device row, its scale profiles (with "" as the third argument) and its events,
     * all scoped to the current login email.
     */
    public void removeDeviceData(String deviceId) {
        String email = SharedPreferenceManager.getInstance().getString("login_email", null);
        DeviceDatabase deviceDatabase = DeviceDatabase.getInstance();
        ScaleProfileDatabase profileDatabase = ScaleProfileDatabase.getInstance();
        deviceDatabase.deleteDevice(deviceId, email);
        profileDatabase.deleteProfile(email, deviceId, "");
        deviceDatabase.deleteEvents(deviceId, email);
    }

    /**
     * The Event records the time of the call, not the notification's event time, along with the
     * current login email.
     */
    public void reportAirFilterChange(HubbleNotification notification, String value) {
        DeviceDatabase deviceDatabase = DeviceDatabase.getInstance();
        Event eAirFilterChange = new Event();
        eAirFilterChange.setDeviceId(notification.getRegistrationId());
        eAirFilterChange.setName("action_air_filter_change");
        eAirFilterChange.setValue(value);
        eAirFilterChange.setTimeStamp(System.currentTimeMillis());
        eAirFilterChange.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));
        deviceDatabase.insertEvent(eAirFilterChange);
    }

    /**
     * Same as reportAirFilterChange but with the action_low_water_level name, which is also the
     * action pushReceiver broadcasts for code 52.
     */
    public void reportLowWaterLevel(HubbleNotification notification, String value) {
        DeviceDatabase deviceDatabase = DeviceDatabase.getInstance();
        Event eLowWarterLevel = new Event();
        eLowWarterLevel.setDeviceId(notification.getRegistrationId());
        eLowWarterLevel.setName("action_low_water_level");
        eLowWarterLevel.setValue(value);
        eLowWarterLevel.setTimeStamp(System.currentTimeMillis());
        eLowWarterLevel.setEmail(SharedPreferenceManager.getInstance().getString("login_email", null));
        deviceDatabase.insertEvent(eLowWarterLevel);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof AppCompatActivity) {
            currentActivity = (AppCompatActivity) activity;
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Shows a dialog only when the current activity is alive and is a SoundLogActivity. An unknown
     * device gets NewDeviceDialog. When DeviceInfo is connected to a different device,
     * AudioNoiseDialog is used; when it is connected to the same device nothing is shown. When it
     * is not connected, NoiseDialogFragment is used. Both dialogs are looked up by tag and reused,
     * so repeated events update one dialog instead of stacking new ones. Any exception while
     * showing a dialog is logged and ignored.
     */
    private void reportSoundDetection(SoundDetectionEvent info) {
        if (currentActivity == null || currentActivity.isDestroyed() || currentActivity.isFinishing()) {
            return;
        }
        if (currentActivity instanceof DashBoardActivity) {
            return;
        }

            try {
                if (currentActivity instanceof SoundLogActivity) {
                    DeviceInfo instance = DeviceInfo.getInstance();
                    ProfileItem device = MqttSessionManager.getInstance().getDeviceById(info.getName());
                    if (device==null) {
                        NewDeviceDialog.getInstance(currentActivity).showDialog();
                    } else if (instance.isConnected()) {
                        if (!info.getName().equals(instance.getStatusMessage())) {
                            AudioNoiseDialog fragment = (AudioNoiseDialog) currentActivity.getSupportFragmentManager().findFragmentByTag("audio_noise_dialog");
                            if (fragment == null) {
                                fragment = new AudioNoiseDialog();
                                fragment.setCancelable(false);
                                fragment.show(currentActivity.getSupportFragmentManager(), "audio_noise_dialog");
                                // Passes this application as the callback, so the dialog can reach
                                // onCommand to switch to the other device.
                                fragment.showDifferentDevice(info.getName(), this);
                            } else {
                                fragment.showDifferentDevice(info.getName(), this);
                            }
                        }
                    } else {
                        NoiseDialogFragment fragment = (NoiseDialogFragment) currentActivity.getSupportFragmentManager().findFragmentByTag("noise_dialog");
                        if (fragment == null) {
                            fragment = new NoiseDialogFragment();
                            fragment.setCancelable(false);
                            fragment.bindDevice(info.getName());
                            fragment.show(currentActivity.getSupportFragmentManager(), "noise_dialog");
                        } else {
                            // An existing dialog is rebound to the new device only when it is not
                            // in monitoring-only mode.
                            if (!fragment.isMonitoringOnly()) {
                                fragment.bindDevice(info.getName());
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.debug("SmartNurseryApplication", "error to show sound detection popup");
            }

    }

    /**
     * Hashes each signing certificate with SHA-256 and overwrites ADK on every pass, so with
     * several signatures ADK ends up holding the last one's digest; on failure ADK keeps its
     * earlier value and the error is logged.
     */
    private void computeSignatureHash() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(signature.toByteArray());
                ADK = md.digest();
            }
        } catch (Exception e) {
            Log.e("SmartNurseryApplication", "key hash error", e);
        }
    }

    @Override
    public void onCommand(String regId) {
        Log.d("SmartNurseryApplication", "onChangeDevice regId=" + regId);
        Intent intent = new Intent(SmartNurseryApplication.this, DashBoardActivity.class);
        intent.putExtra("notification_sound", regId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
