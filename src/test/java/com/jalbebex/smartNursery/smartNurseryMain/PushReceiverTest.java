/*
 * Sends data messages to MyFcmListenerService.onMessageReceived in the form FCM delivers them,
 * then checks four outputs: notifications posted to the NotificationManager, DoorEvent and
 * SoundDetectionEvent objects caught from EventBus, events stored in DeviceDatabase, and local
 * broadcasts of two actions. The order in setup matters: the three singletons are dropped first,
 * then the Application's private registerPushReceiver is invoked, so the push receiver is
 * registered with the new LocalBroadcastManager. After that a logged-in session is stored and the
 * test registers its own subscribers and receiver. Teardown unregisters from EventBus and drops
 * the singletons again.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartNursery.firebase_fcm.MyFcmListenerService;
import com.jalbebex.smartNursery.projector.model.DoorEvent;
import com.jalbebex.smartNursery.projector.model.SoundDetectionEvent;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** Pushes through the messaging service to the Application's receiver, as FCM delivers them. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    /**
     * Registration ids of a door device and of a humidifier; every push carries one as
     * "registration_id".
     */
    private static final String DOOR = "070004020100000002A1B2C3D4";
    private static final String HUMIDIFIER = "0700080202000000034EC5E204";
    /**
     * One hour in milliseconds, 3,600,000, used to place the do-not-disturb end ahead of the
     * current time.
     */
    private static final long HOUR = 3600_000L;

    private Application app;
    /**
     * EventBus events in the order the subscribers receive them.
     */
    private final List<Object> posted = new ArrayList<>();
    /**
     * Actions of the local broadcasts received, in arrival order.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction());
        }
    };

    /** As a new process: these singletons would hold an earlier test's context and receivers. */
    private static void dropSingletons() throws Exception {
        // Each field is private static; setting it to null keeps the next getInstance call from
        // returning the object an earlier test built. LocalBroadcastManager's field is included so
        // that receivers registered before this test do not stay attached.
        for (Field f : new Field[]{SharedPreferenceManager.class.getDeclaredField("instance"),
                DeviceDatabase.class.getDeclaredField("instance"), LocalBroadcastManager.class.getDeclaredField("mInstance")}) {
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Before
    public void loggedIn() throws Exception {
        // this test's Application registers its push receiver again, with the singletons anew
        dropSingletons();
        app = RuntimeEnvironment.getApplication();
        // The method is private, so it is looked up on SmartNurseryApplication and opened before
        // it is invoked on this test's Application.
        Method register = SmartNurseryApplication.class.getDeclaredMethod("registerPushReceiver");
        register.setAccessible(true);
        register.invoke(app);
        // An api key and a login email make the pushes count as received while logged in; the
        // email also keys the stored events read back later.
        SharedPreferenceManager.getInstance().putString2("api_key", "key-1");
        SharedPreferenceManager.getInstance().putString2("login_email", "parent@example.com");
        // Without this registration onDoor and onSound receive nothing and posted stays empty.
        EventBus.getDefault().register(this);
        IntentFilter filter = new IntentFilter("action_low_water_level");
        filter.addAction("action_air_filter_change");
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void down() throws Exception {
        EventBus.getDefault().unregister(this);
        dropSingletons();
    }

    @Subscribe
    public void onDoor(DoorEvent e) {
        posted.add(e);
    }

    @Subscribe
    public void onSound(SoundDetectionEvent e) {
        posted.add(e);
    }

    /**
     * Arguments are key and value pairs; an odd count would make keyValues[i + 1] go out of
     * bounds.
     */
    private void push(String... keyValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.putString(keyValues[i], keyValues[i + 1]);
        }
        // A new service instance takes each message, and the main looper is then run idle so that
        // work the service posts runs before the checks.
        Robolectric.setupService(MyFcmListenerService.class).onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads EXTRA_TEXT from every notification posted so far; String.valueOf turns a missing text
     * into "null" instead of failing.
     */
    private List<String> shown() {
        List<String> texts = new ArrayList<>();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            texts.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void eachCodeShowsItsMessageAndPostsItsEvent() {
        // Codes 29, 60 and 99 should give the door-open, sound-detected and default messages, each
        // formatted with the device name.
        push("alert", "29", "registration_id", DOOR, "device_name", "Door", "time", "1700000000000");
        push("alert", "60", "registration_id", DOOR, "device_name", "Nursery");
        push("alert", "99", "registration_id", DOOR, "device_name", "Nursery");

        List<String> shown = shown();
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.door_open_message, "Door")));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.sound_detected_message, "Nursery")));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.default_message, "Nursery")));
        // Only 29 and 60 post events; the unknown code 99 shows its notification but posts
        // nothing.
        assertEquals(2, posted.size());
        // The door event carries the registration id as label, the code as level and the push's
        // "time" as duration; the sound event carries the id as name and the code as count.
        DoorEvent door = (DoorEvent) posted.get(0);
        assertEquals(DOOR, door.getLabel());
        assertEquals(29, door.getLevel());
        assertEquals(1700000000000L, door.getDuration());
        SoundDetectionEvent sound = (SoundDetectionEvent) posted.get(1);
        assertEquals(DOOR, sound.getName());
        assertEquals(60, sound.getCount());
    }

    @Test
    public void lowWaterAndAirFilterAreStoredAndRebroadcast() {
        // Codes 52 and 61 are each stored as an event with value 1, rebroadcast locally in the
        // same order, and shown as one notification apiece.
        push("alert", "52", "registration_id", HUMIDIFIER, "device_name", "Humidifier");
        push("alert", "61", "registration_id", HUMIDIFIER, "device_name", "Humidifier");

        List<String> names = new ArrayList<>();
        for (Event e : DeviceDatabase.getInstance().getEvents(HUMIDIFIER, "parent@example.com")) {
            names.add(e.getName() + "=" + e.getValue());
        }
        assertEquals("[action_low_water_level=1, action_air_filter_change=1]", names.toString());
        assertEquals("[action_low_water_level, action_air_filter_change]", broadcasts.toString());
        assertEquals(2, shown().size());
    }

    @Test
    public void loggedOutPushesAreDropped() {
        // With the api key cleared the push is dropped before any notification or event.
        SharedPreferenceManager.getInstance().putString2("api_key", null);
        push("alert", "29", "registration_id", DOOR, "device_name", "Door");
        assertEquals(0, shown().size());
        assertEquals(0, posted.size());
    }

    @Test
    public void doNotDisturbHoldsPushesBackUntilItsTimerEnds() {
        SharedPreferenceManager prefs = SharedPreferenceManager.getInstance();
        // Do-not-disturb on, with its end one hour ahead: the push is held back, and the flag is
        // left on.
        prefs.putBoolean("prefs_do_not_disturb_app", true);
        prefs.putLong("remain_time_dnd", System.currentTimeMillis() + HOUR);
        push("alert", "29", "registration_id", DOOR, "device_name", "Door");
        assertEquals(0, shown().size());
        assertEquals(0, posted.size());
        assertTrue(prefs.getBoolean("prefs_do_not_disturb_app", false));

        // the timer has ended: shown, and do-not-disturb is off again
        prefs.putLong("remain_time_dnd", System.currentTimeMillis() - 1);
        push("alert", "30", "registration_id", DOOR, "device_name", "Door");
        assertEquals(1, shown().size());
        // The ended timer turns the flag off and resets the end to 0, as the -1 default proves.
        assertFalse(prefs.getBoolean("prefs_do_not_disturb_app", true));
        assertEquals(0, prefs.getLong("remain_time_dnd", -1));

        // switched off with an end time still ahead: shown
        prefs.putLong("remain_time_dnd", System.currentTimeMillis() + HOUR);
        push("alert", "29", "registration_id", DOOR, "device_name", "Door");
        // The count rises from 1 to 2: with the flag off, an end still ahead no longer holds the
        // push back.
        assertEquals(2, shown().size());
    }
}
