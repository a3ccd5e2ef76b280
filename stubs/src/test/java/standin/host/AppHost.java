// The host that plays the phone: runs the app from its launcher under Robolectric and drives it with action lines (the action grammar is in the class comment).
package standin.host;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The phone. One session: the app starts through its real Application, its launcher activity
 * opens, and each line of the actions source (system property {@code host.actions}: a file, or
 * "-" for standard input) is one thing the user, the OS or a radio does. Between lines the main
 * looper runs with the clock kept at wall time, so background threads (Volley, MQTT) answer as
 * they would. Each screen that opens is printed and saved as a PNG in {@code host.screens}.
 *
 * <p>Not a test: its name has no Test suffix, so {@code mvn test} skips it; {@code ./start}
 * (standin.host.Start) runs it. Tests drive it through {@link PhoneTest}: {@link #up()}, then
 * {@link #act(String)} per line (it returns what the host printed for the line), then {@link #close()}.
 *
 * <p>Actions, one a line ({@code #} starts a comment; ids are resource id names, {@code android:x}
 * for framework ids, {@code name#N} for the N-th shown view with that id, from 0, those in a list's
 * rows counted in list order, the list scrolled to the row):
 * <pre>
 *   click ID | longclick ID          tap / long-press a view
 *   type ID TEXT                     set a text field to TEXT (rest of the line; ${cloud} = the cloud's URL)
 *   ime ID [done|go|next|search|send]  press the keyboard's action key in a field
 *   item ID POS                      pick item POS of a list, spinner, pager, tabs or radio group
 *                                    (a time picker: HHMM, a date picker: YYYYMMDD)
 *   longitem ID POS                  long-press row POS of a list
 *   refresh ID                       pull a SwipeRefreshLayout (or the one around ID)
 *   back                             the back key
 *   menu ID                          pick a menu item (popup, toolbar or options menu)
 *   allow | deny                     answer the runtime-permission dialog
 *   wait SECONDS                     let the loopers and the network run (fractions allowed)
 *   push KEY=VALUE ...               an FCM data message to the app's messaging service
 *   token VALUE                      a new FCM registration token (onNewToken)
 *   touch ID X Y [X2 Y2]             a finger down at X,Y (fractions of the view's size), moved to X2,Y2, up
 *   date YYYY-MM-DD [ID]             turn the date picker on top (or ID) to that day (then tap its OK)
 *   wifi SSID [open|wpa]             a Wi-Fi network in range (scan results + broadcast); wifi clear
 *   ble NAME ADDRESS [UUID] [rssi=N] [data=HEX] [KEY=VALUE ...]   a BLE device advertising
 *   call idle|ringing|offhook [NUMBER]  the phone's call state
 *   bluetooth on|off                 the user turns Bluetooth on/off (answers the system's prompt)
 *   clock MINUTES                    time passes for the alarms: those due within MINUTES go off now
 *   boot                             the phone restarts (process ends, alarms forgotten, BOOT_COMPLETED)
 *   launch                           tap the launcher icon (when no screen is open)
 *   screen | services | help | quit
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {HostContextImpl.class, HostJobScheduler.class, HostWifiManager.class})
public class AppHost {

    private static final PrintStream OUT = System.out;
    private static final String EOF = new String("<eof>");
    private static final long STEP_MS = 50;
    private static final Set<String> DANGEROUS = new java.util.HashSet<>(Arrays.asList(
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.RECORD_AUDIO",
            "android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
            "android.permission.PROCESS_OUTGOING_CALLS", "android.permission.CALL_PHONE",
            "android.permission.READ_CONTACTS", "android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR", "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS"));

    /** What the host prints while act(String) runs, for its caller; null when no one collects it. */
    private static StringBuilder capture;

    static void say(String line) {
        show(line + "\n");
    }

    private static void show(String text) {
        synchronized (OUT) {
            OUT.print(text);
            OUT.flush();
            if (capture != null) {
                capture.append(text);
            }
        }
    }

    /** An exception the app threw: a short trace here, the whole one on standard error. */
    static void error(String where, Throwable t) {
        StringBuilder sb = new StringBuilder("(app error) ").append(where).append(": ").append(t);
        int shown = 0;
        for (StackTraceElement e : t.getStackTrace()) {
            if (shown++ >= 8) {
                break;
            }
            sb.append("\n      at ").append(e);
        }
        for (Throwable c = t.getCause(); c != null && c != c.getCause(); c = c.getCause()) {
            sb.append("\n   caused by ").append(c);
            if (c.getStackTrace().length > 0) {
                sb.append("\n      at ").append(c.getStackTrace()[0]);
            }
        }
        say(sb.toString());
        t.printStackTrace();
    }

    /** Wall-clock time (not Robolectric's clock). */
    private static long wall() {
        return Instant.now().toEpochMilli();
    }

    /** An activity in the task, bottom to top. */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Activity activity;
        final Intent intent;
        final Activity caller;
        final int requestCode;
        boolean paused;
        boolean stopped;

        Entry(ActivityController<? extends Activity> controller, Intent intent, Activity caller, int requestCode) {
            this.controller = controller;
            this.activity = controller.get();
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    private static final class PermissionAsk {
        final Activity activity;
        final String[] names;
        final int requestCode;

        PermissionAsk(Activity activity, String[] names, int requestCode) {
            this.activity = activity;
            this.names = names;
            this.requestCode = requestCode;
        }
    }

    private Application app;
    private String pkg;
    private final List<Entry> task = new ArrayList<>();
    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private final List<Radio> radios = new ArrayList<>();
    private PermissionAsk ask;
    private final Map<String, android.net.wifi.ScanResult> networks = new LinkedHashMap<>();
    private File screens;
    private int shots;
    private String lastKey = "";
    private String lastContent = "";
    private int toastsSeen;
    /** By identity: the manager lists them by id, not in the order posted, and forgets cancelled ones. */
    private final Set<Notification> notificationsSeen = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    /** The activity whose "turn Bluetooth on" prompt is showing, and its intent. */
    private Activity bluetoothAsk;
    private Intent bluetoothAskIntent;
    private String callNumber = "5550100";
    private long settleMs;
    /** The phone's push token (the {@code token} action) and the pushes the cloud sent to it. */
    private String pushToken;
    private final Queue<Map<String, String>> pushed = new ConcurrentLinkedQueue<>();

    @Test
    public void session() throws Exception {
        up();
        readInput(System.getProperty("host.actions", "-"));
        if (!launch()) {
            return;
        }
        settle(settleMs);
        report(false);

        long lastLook = wall();
        while (true) {
            String line = input.poll();
            if (line == null) {
                step(STEP_MS);
                if (wall() - lastLook >= 1000) {
                    report(true);
                    lastLook = wall();
                }
                continue;
            }
            if (line == EOF) {
                say("(host) end of actions");
                break;
            }
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (!line(line)) {
                break;
            }
            lastLook = wall();
        }
        close();
        say("(host) session ends");
    }

    /**
     * The phone up, the app not yet on screen: the app's Application (made by Robolectric),
     * installed permissions, radios on, the clock at wall time, {@code url_server} set from the
     * system property {@code host.url}, the screens directory ({@code host.screens}; "none" saves
     * no PNGs) and the radios of {@code host.radios}.
     */
    public void up() throws Exception {
        app = RuntimeEnvironment.getApplication();
        pkg = app.getPackageName();
        settleMs = Long.getLong("host.settleMs", 600L);
        say("(host) phone up: " + app.getClass().getName() + " for " + pkg);

        // The phone's clock is the wall clock; the host keeps the looper clock there.
        SystemClock.setCurrentTimeMillis(wall());
        ShadowAlarmManager.setAutoSchedule(true);
        install();
        radiosOn();
        // the microphone hears a tone in real time; the media player plays any source it is given
        Microphone.install();
        Player.install();
        // The phone's internet: the app's reachability probe (BaseActivity: ReactiveNetwork's HTTP
        // check of a public host, 204 = online) goes through the JVM's HTTP proxy to this answer;
        // loopback hosts (cloud, device stand-ins) are no proxy hosts and stay direct.
        if (System.getProperty("http.proxyHost") == null) {
            java.net.ServerSocket web = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
            Thread internet = new Thread(() -> {
                while (!web.isClosed()) {
                    try (java.net.Socket s = web.accept()) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        for (String l = in.readLine(); l != null && !l.isEmpty(); l = in.readLine()) {
                            // the request's head; the answer is the same for any
                        }
                        // Every plain-HTTP request that the JVM sends through this proxy gets the
                        // same empty 204 answer, whatever its host or path. The real internet
                        // would answer each request with its own status and body.
                        s.getOutputStream().write("HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n".getBytes());
                    } catch (java.io.IOException ignored) {
                        // the probe gave up
                    }
                }
            }, "host-internet");
            internet.setDaemon(true);
            internet.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(web.getLocalPort()));
        }

        String url = System.getProperty("host.url");
        if (url != null && !url.isEmpty()) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("url_server", url).commit();
            say("(host) url_server = " + url);
            System.setProperty("store.url", url + "/store/apps/details?id=%s&hl=en");
            // the Wi-Fi device's fixed address is one of this machine's (standin.device.WifiDeviceAp serves it)
            standin.device.WifiDeviceAp.startServer();
        }
        String dir = System.getProperty("host.screens", "target/screens");
        screens = "none".equals(dir) ? null : new File(dir);
        File[] old = null;
        if (screens != null) {
            screens.mkdirs();
            old = screens.listFiles((d, n) -> n.matches("\\d{3}-.*\\.png"));
        }
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        loadRadios();
        for (Radio r : radios) {
            r.started(app);
        }
        // the push service: the cloud's pushes to this phone's token reach it
        System.getProperties().put("standin.push", (BiConsumer<String, Map<String, String>>) (token, data) -> {
            if (token.equals(pushToken)) {
                pushed.add(new HashMap<>(data));
            }
        });
    }

    /** {@link #up()}, then the launcher tap; returns what the host printed. */
    public String open() throws Exception {
        up();
        return act("launch");
    }

    /**
     * One action line as ./start takes it: done, then the loopers run and the screen is reported.
     * Returns what the host printed for it (the line, screens, toasts, notifications, errors),
     * printing it as well; after "quit" further lines are ignored.
     */
    public String act(String line) {
        StringBuilder out = new StringBuilder();
        synchronized (OUT) {
            capture = out;
        }
        try {
            line = line.trim();
            if (ended) {
                say("(host) the session has ended: '" + line + "' ignored");
            } else if (!line.isEmpty() && !line.startsWith("#")) {
                ended = !line(line);
            }
        } finally {
            synchronized (OUT) {
                capture = null;
            }
        }
        return out.toString();
    }

    /** The activity on top, or null when no screen is open. */
    public Activity current() {
        return topActivity();
    }

    /** The session's end: every screen of the app is destroyed. */
    public void close() {
        closeAll();
    }

    private boolean ended;

    /** One non-empty action line; false when it ends the session. */
    private boolean line(String line) {
        say("> " + line);
        boolean more;
        try {
            more = perform(line);
        } catch (Throwable t) {
            error("during '" + line + "'", t);
            more = true;
        }
        if (!more) {
            return false;
        }
        settle(settleMs);
        report(false);
        return true;
    }

    // ---------------------------------------------------------------- the phone's set-up

    /** What installing gives: the manifest's normal permissions granted, dangerous ones asked. */
    private void install() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
        List<String> granted = new ArrayList<>();
        if (info.requestedPermissions != null) {
            for (String p : info.requestedPermissions) {
                // Only the names in DANGEROUS are held back. Any other requested permission is
                // granted at install, including runtime ones a phone would still ask for, such as
                // SEND_SMS or BODY_SENSORS.
                if (!DANGEROUS.contains(p)) {
                    granted.add(p);
                }
            }
        }
        ShadowApplication sa = Shadow.extract(app);
        sa.grantPermissions(granted.toArray(new String[0]));
    }

    private void radiosOn() {
        for (BluetoothAdapter a : adapters()) {
            ShadowBluetoothAdapter s = Shadow.extract(a);
            s.setEnabled(true);
            s.setState(BluetoothAdapter.STATE_ON);
        }
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            wm.setWifiEnabled(true);
            // on the home Wi-Fi the phone has this machine's address, where the devices reach it
            try {
                ShadowWifiInfo si = Shadow.extract(wm.getConnectionInfo());
                si.setInetAddress(java.net.InetAddress.getByName(System.getProperty("standin.broker.host", "127.0.0.1")));
            } catch (java.net.UnknownHostException e) {
                say("(host) no address for the phone's Wi-Fi: " + e);
            }
        }
    }

    private List<BluetoothAdapter> adapters() {
        List<BluetoothAdapter> list = new ArrayList<>();
        BluetoothManager bm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm != null && bm.getAdapter() != null) {
            list.add(bm.getAdapter());
        }
        @SuppressWarnings("deprecation")
        BluetoothAdapter d = BluetoothAdapter.getDefaultAdapter();
        if (d != null && !list.contains(d)) {
            list.add(d);
        }
        return list;
    }

    private void loadRadios() {
        String names = System.getProperty("host.radios", "");
        for (String n : names.split(",")) {
            n = n.trim();
            if (n.isEmpty()) {
                continue;
            }
            try {
                radios.add((Radio) Class.forName(n, true, AppHost.class.getClassLoader()).getConstructor().newInstance());
                say("(host) radio: " + n);
            } catch (Throwable t) {
                say("(host) radio " + n + " not loaded: " + t);
            }
        }
    }

    private void readInput(final String source) throws Exception {
        final BufferedReader reader = "-".equals(source)
                ? new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))
                : Files.newBufferedReader(Paths.get(source), StandardCharsets.UTF_8);
        say("(host) actions from " + ("-".equals(source) ? "standard input" : source) + " (help lists them)");
        Thread t = new Thread(() -> {
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    input.put(line);
                }
            } catch (Exception e) {
                say("(host) input: " + e);
            }
            input.add(EOF);
        }, "host-input");
        t.setDaemon(true);
        t.start();
    }

    // ---------------------------------------------------------------- the loopers

    /** Lets real time pass for {@code ms}, the loopers running all along. */
    private void settle(long ms) {
        long end = wall() + ms;
        do {
            step(Math.max(1, Math.min(STEP_MS, end - wall())));
        } while (wall() < end);
    }

    private void step(long sleepMs) {
        if (sleepMs > 0) {
            try {
                Thread.sleep(sleepMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        runMain();
        for (int i = 0; i < 20; i++) {
            boolean changed = false;
            try {
                changed = drainStarted() | drainFinished();
                Services.step();
            } catch (Throwable t) {
                error("opening or closing a screen", t);
            }
            if (!changed) {
                break;
            }
            runMain();
        }
        for (Radio r : radios) {
            try {
                r.step();
            } catch (Throwable t) {
                error("radio " + r.getClass().getSimpleName(), t);
            }
        }
        noticeToastsAndNotifications();
    }

    /** Runs the main looper up to the wall clock. */
    private void runMain() {
        ShadowLooper main = ShadowLooper.shadowMainLooper();
        for (int i = 0; i < 100; i++) {
            try {
                long lag = wall() - SystemClock.uptimeMillis();
                if (lag > 0) {
                    main.idleFor(Duration.ofMillis(lag));
                } else {
                    main.idle();
                }
                return;
            } catch (Throwable t) {
                error("main thread", t);
            }
        }
    }

    // ---------------------------------------------------------------- the task (activities)

    private Entry top() {
        return task.isEmpty() ? null : task.get(task.size() - 1);
    }

    private Activity topActivity() {
        Entry e = top();
        return e == null ? null : e.activity;
    }

    private boolean launch() {
        Intent intent = null;
        String name = System.getProperty("host.activity", "");
        if (!name.isEmpty()) {
            String cls = activityNamed(name);
            if (cls == null) {
                say("(host) no activity " + name + " in the manifest");
                return false;
            }
            intent = new Intent(Intent.ACTION_MAIN).setClassName(pkg, cls);
        } else {
            intent = app.getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent == null) {
                Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
                ResolveInfo ri = app.getPackageManager().resolveActivity(main, 0);
                if (ri != null && ri.activityInfo != null) {
                    intent = main.setClassName(pkg, ri.activityInfo.name);
                }
            }
        }
        if (intent == null) {
            say("(host) the manifest names no launcher activity");
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        say("(host) launcher: " + intent.getComponent().getClassName());
        open(intent, null, -1);
        if (task.isEmpty()) {
            say("(host) the launcher screen did not open");
            return false;
        }
        return true;
    }

    private String activityNamed(String name) {
        try {
            PackageInfo pi = app.getPackageManager().getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
            for (ActivityInfo ai : pi.activities) {
                if (ai.name.equals(name) || ai.name.endsWith("." + name)) {
                    return ai.name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // none
        }
        return null;
    }

    private Method instrumentationMethod;

    /** The next activity the app started (intent and request code), or null. */
    private ShadowActivity.IntentForResult nextStarted() throws Exception {
        Object instrumentation = Shadow.extract(((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation());
        if (instrumentationMethod == null) {
            instrumentationMethod = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivityForResult");
            instrumentationMethod.setAccessible(true);
        }
        ShadowActivity.IntentForResult r = (ShadowActivity.IntentForResult) instrumentationMethod.invoke(instrumentation);
        if (r != null) {
            Method plain = ShadowInstrumentation.class.getDeclaredMethod("getNextStartedActivity");
            plain.setAccessible(true);
            plain.invoke(instrumentation);
        }
        return r;
    }

    private boolean drainStarted() throws Exception {
        boolean any = false;
        ShadowActivity.IntentForResult r;
        while ((r = nextStarted()) != null) {
            any = true;
            open(r.intent, topActivity(), r.requestCode);
        }
        return any;
    }

    private boolean drainFinished() {
        boolean any = false;
        for (Entry e : new ArrayList<>(task)) {
            if (task.contains(e) && e.activity.isFinishing()) {
                any = true;
                close(e);
            }
        }
        return any;
    }

    /** startActivity as the system plays it for one task. */
    private void open(Intent intent, Activity caller, int requestCode) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            askPermission(intent, caller, requestCode);
            return;
        }
        PackageManager pm = app.getPackageManager();
        ComponentName cn = intent.getComponent();
        if (cn == null) {
            ResolveInfo ri = pm.resolveActivity(intent, 0);
            if (ri != null && ri.activityInfo != null && pkg.equals(ri.activityInfo.packageName)) {
                cn = new ComponentName(pkg, ri.activityInfo.name);
            }
        }
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(intent.getAction()) && caller != null) {
            // the system's prompt to turn Bluetooth on: "bluetooth on" allows, "bluetooth off" denies
            bluetoothAsk = caller;
            bluetoothAskIntent = intent;
            say("(host) the system asks to turn Bluetooth on (use: bluetooth on | bluetooth off)");
            return;
        }
        // Another app's screen is never opened here; its intent is only printed. A phone would
        // start that app, or show a chooser.
        if (cn == null || !pkg.equals(cn.getPackageName())) {
            say("(host) opens outside the app: " + describe(intent));
            return;
        }
        ActivityInfo info;
        try {
            info = pm.getActivityInfo(cn, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's startActivity call has already returned normally by the time this is
            // found. On a phone the same call throws ActivityNotFoundException back to the caller.
            say("(host) " + cn.getClassName() + " is not in the manifest (ActivityNotFoundException on a phone)");
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(cn.getClassName(), true, AppHost.class.getClassLoader()).asSubclass(Activity.class);
        } catch (Throwable t) {
            say("(host) cannot open " + cn.getClassName() + ": not in the build (" + t + ")");
            return;
        }
        int flags = intent.getFlags();
        Entry top = top();
        boolean singleTop = (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
        // Both launch modes are played inside the one task list. On a phone a singleInstance
        // activity lives alone in a task of its own, and anything it starts goes into another
        // task.
        boolean single = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        if (top != null && top.activity.getClass() == cls && singleTop && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
            top.controller.newIntent(intent);
            return;
        }
        if (((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || single) && (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) == 0) {
            for (int i = task.size() - 1; i >= 0; i--) {
                Entry e = task.get(i);
                if (e.activity.getClass() == cls && !e.activity.isFinishing()) {
                    while (top() != e) {
                        destroy(top());
                    }
                    if (singleTop || single) {
                        bringBack(e);
                        e.controller.newIntent(intent);
                        return;
                    }
                    destroy(e);
                    break;
                }
            }
            top = top();
        }
        if (top != null && !top.paused) {
            top.controller.pause();
            top.paused = true;
        }
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(cls, intent);
        Entry e = new Entry(ctl, intent, caller, requestCode);
        task.add(e);
        try {
            ctl.setup();
            ctl.windowFocusChanged(true);
        } catch (Throwable t) {
            error("opening " + cls.getSimpleName(), t);
            task.remove(e);
            try {
                ctl.pause().stop().destroy();
            } catch (Throwable ignored) {
                // half-made
            }
            if (top != null && task.contains(top)) {
                bringBack(top);
            }
            return;
        }
        if (top != null && task.contains(top) && !top.stopped) {
            try {
                top.controller.saveInstanceState(new Bundle());
                top.controller.stop();
            } catch (Throwable t) {
                error("stopping " + top.activity.getClass().getSimpleName(), t);
            }
            top.stopped = true;
        }
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && (flags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
            for (Entry old : new ArrayList<>(task)) {
                if (old != e) {
                    destroy(old);
                }
            }
        }
    }

    /** An activity below comes back on top: restart, start, resume. */
    private void bringBack(Entry e) {
        try {
            if (e.stopped) {
                e.controller.restart();
                e.stopped = false;
            }
            if (e.paused) {
                e.controller.resume();
                e.paused = false;
            }
            e.controller.windowFocusChanged(true);
        } catch (Throwable t) {
            error("resuming " + e.activity.getClass().getSimpleName(), t);
        }
    }

    /** A finishing activity goes; the one below gets its result and comes back. */
    private void close(Entry e) {
        boolean wasTop = e == top();
        if (!e.paused) {
            try {
                e.controller.pause();
            } catch (Throwable t) {
                error("pausing " + e.activity.getClass().getSimpleName(), t);
            }
            e.paused = true;
        }
        task.remove(e);
        if (wasTop) {
            Entry below = top();
            if (below != null) {
                if (below.stopped) {
                    try {
                        below.controller.restart();
                    } catch (Throwable t) {
                        error("restarting " + below.activity.getClass().getSimpleName(), t);
                    }
                    below.stopped = false;
                }
                if (e.requestCode >= 0 && e.caller == below.activity) {
                    ShadowActivity from = Shadow.extract(e.activity);
                    ShadowActivity to = Shadow.extract(below.activity);
                    try {
                        to.receiveResult(e.intent, from.getResultCode(), from.getResultIntent());
                    } catch (Throwable t) {
                        error("result to " + below.activity.getClass().getSimpleName(), t);
                    }
                }
                bringBack(below);
            }
        }
        destroy(e);
        if (task.isEmpty()) {
            say("(host) the app has no screen open now (launch opens it again)");
        }
    }

    private void destroy(Entry e) {
        task.remove(e);
        try {
            if (!e.paused) {
                e.controller.pause();
                e.paused = true;
            }
            if (!e.stopped) {
                e.controller.stop();
                e.stopped = true;
            }
            e.controller.destroy();
        } catch (Throwable t) {
            error("destroying " + e.activity.getClass().getSimpleName(), t);
        }
    }

    private void closeAll() {
        while (!task.isEmpty()) {
            destroy(top());
        }
    }

    private static String describe(Intent intent) {
        StringBuilder sb = new StringBuilder();
        if (intent.getAction() != null) {
            sb.append(intent.getAction());
        }
        if (intent.getData() != null) {
            sb.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            sb.append(" type=").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            sb.append(' ').append(intent.getComponent().flattenToShortString());
        }
        if (intent.getExtras() != null) {
            // each extra with its value; a chooser's inner intent described the same way
            List<String> parts = new ArrayList<>();
            for (String k : new ArrayList<>(intent.getExtras().keySet())) {
                Object v = intent.getExtras().get(k);
                String text = v instanceof Intent ? "[" + describe((Intent) v) + "]"
                        : v instanceof Object[] ? Arrays.toString((Object[]) v) : String.valueOf(v);
                parts.add(k + "=" + text.replace("\n", "\\n"));
            }
            sb.append(" extras{").append(String.join(", ", parts)).append('}');
        }
        return sb.toString().trim();
    }

    // ---------------------------------------------------------------- what the screen shows

    /** The permission dialog showing over its activity, or null. */
    private String pendingPermission() {
        return ask == null || ask.activity != topActivity() ? null : String.join(", ", ask.names);
    }

    private Screen screen() {
        return new Screen(topActivity(), pendingPermission());
    }

    /** Prints the screen when it is new (or, unless newOnly, when what it shows changed). */
    private void report(boolean newOnly) {
        Screen s;
        try {
            s = screen();
        } catch (Throwable t) {
            error("looking at the screen", t);
            return;
        }
        String key = s.key();
        String content = s.content();
        boolean isNew = !key.equals(lastKey);
        if (!isNew && (newOnly || content.equals(lastContent))) {
            return;
        }
        lastKey = key;
        lastContent = content;
        print(s, isNew ? "" : " (updated)");
    }

    private void print(Screen s, String tag) {
        shots++;
        String safe = s.title().replaceAll("[^A-Za-z0-9]+", "_").replaceAll("^_|_$", "");
        File f = new File(screens, String.format("%03d-%s.png", shots, safe.length() > 60 ? safe.substring(0, 60) : safe));
        String where = "";
        if (s.activity != null && screens != null) {
            try {
                s.save(f);
                where = "   [" + f.getPath() + "]";
            } catch (Throwable t) {
                where = "   [no PNG: " + t + "]";
            }
        }
        say("== screen " + shots + tag + ": " + s.title() + where);
        show(s.describe());
    }

    private void noticeToastsAndNotifications() {
        try {
            List<Toast> toasts = ((ShadowApplication) Shadow.extract(app)).getShownToasts();
            while (toastsSeen < toasts.size()) {
                say("(toast) \"" + toastText(toasts.get(toastsSeen++)) + "\"");
            }
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> all = ((ShadowNotificationManager) Shadow.extract(nm)).getAllNotifications();
            for (Notification n : all) {
                if (!notificationsSeen.add(n)) {
                    continue;
                }
                say("(notification) " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        } catch (Throwable t) {
            error("toasts and notifications", t);
        }
    }

    private static String toastText(Toast toast) {
        try {
            // Robolectric's makeText keeps the text in the shadow, not in Toast.mText
            Field st = ShadowToast.class.getDeclaredField("text");
            st.setAccessible(true);
            Object text = st.get(Shadow.extract(toast));
            if (text != null) {
                return text.toString();
            }
        } catch (ReflectiveOperationException e) {
            // another Robolectric
        }
        try {
            Field f = Toast.class.getDeclaredField("mText");
            f.setAccessible(true);
            Object text = f.get(toast);
            if (text != null) {
                return text.toString();
            }
        } catch (ReflectiveOperationException e) {
            // older layout
        }
        @SuppressWarnings("deprecation")
        View v = toast.getView();
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        if (v != null) {
            TextView tv = v.findViewById(android.R.id.message);
            if (tv != null) {
                return tv.getText().toString();
            }
        }
        return ShadowToast.getTextOfLatestToast();
    }

    // ---------------------------------------------------------------- actions

    private static List<String> words(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                if (cur == null) {
                    cur = new StringBuilder();
                }
            } else if (Character.isWhitespace(c) && !quoted) {
                if (cur != null) {
                    out.add(cur.toString());
                    cur = null;
                }
            } else {
                if (cur == null) {
                    cur = new StringBuilder();
                }
                cur.append(c);
            }
        }
        if (cur != null) {
            out.add(cur.toString());
        }
        return out;
    }

    /** Does one action; false ends the session. */
    private boolean perform(String line) throws Exception {
        List<String> w = words(line);
        String verb = w.get(0).toLowerCase();
        String[] args = w.subList(1, w.size()).toArray(new String[0]);
        switch (verb) {
            case "quit":
            case "exit":
                return false;
            case "help":
                help();
                return true;
            case "screen":
                lastKey = "";
                return true;
            case "services":
                say("(host) services: " + (Services.running().isEmpty() ? "none" : Services.running()));
                return true;
            case "wait":
                settle((long) (Double.parseDouble(need(args, 1, "wait SECONDS")[0]) * 1000));
                return true;
            case "launch":
                if (task.isEmpty()) {
                    launch();
                } else {
                    say("(host) the app is open already");
                }
                return true;
            case "click":
            case "longclick": {
                View v = view(need(args, 1, verb + " ID")[0]);
                if (v == null) {
                    return true;
                }
                if (!v.isEnabled()) {
                    say("(host) " + args[0] + " is disabled: the tap does nothing");
                } else if (verb.equals("click")) {
                    // performClick runs the view's click handling directly, even when another view
                    // lies over it. A finger on a phone reaches whatever is drawn on top at that
                    // point.
                    v.performClick();
                } else {
                    v.performLongClick();
                }
                return true;
            }
            case "type": {
                need(args, 1, "type ID TEXT");
                View v = view(args[0]);
                if (v == null) {
                    return true;
                }
                if (!(v instanceof TextView)) {
                    say("(host) " + args[0] + " is no text field");
                    return true;
                }
                String rest = line.trim().substring(verb.length()).trim();
                rest = rest.substring(args[0].length()).trim();
                if (rest.length() >= 2 && rest.startsWith("\"") && rest.endsWith("\"")) {
                    rest = rest.substring(1, rest.length() - 1);
                }
                // the cloud stand-in's port changes from run to run
                rest = rest.replace("${cloud}", System.getProperty("host.url", ""));
                TextView tv = (TextView) v;
                tv.requestFocus();
                // The whole text is set in one change, so a TextWatcher sees one edit. Typing on a
                // phone gives one edit per key. Any TextView is accepted here, including one the
                // user could not type into.
                tv.setText(rest);
                if (tv instanceof EditText) {
                    ((EditText) tv).setSelection(tv.getText().length());
                }
                return true;
            }
            case "ime": {
                View v = view(need(args, 1, "ime ID [done|go|next|search|send]")[0]);
                if (v instanceof TextView) {
                    String a = args.length > 1 ? args[1].toLowerCase() : "done";
                    int code = a.equals("go") ? EditorInfo.IME_ACTION_GO : a.equals("next") ? EditorInfo.IME_ACTION_NEXT
                            : a.equals("search") ? EditorInfo.IME_ACTION_SEARCH : a.equals("send") ? EditorInfo.IME_ACTION_SEND
                            : EditorInfo.IME_ACTION_DONE;
                    ((TextView) v).onEditorAction(code);
                } else if (v != null) {
                    say("(host) " + args[0] + " is no text field");
                }
                return true;
            }
            case "item": {
                need(args, 2, "item ID POSITION");
                View v = view(args[0]);
                if (v != null) {
                    item(v, Integer.parseInt(args[1]));
                }
                return true;
            }
            case "longitem": {
                // a long press on row POS of a list, as the finger held on that row
                need(args, 2, "longitem ID POSITION");
                View v = view(args[0]);
                int pos = Integer.parseInt(args[1]);
                if (v instanceof RecyclerView) {
                    RecyclerView rv = (RecyclerView) v;
                    if (rv.findViewHolderForAdapterPosition(pos) == null && rv.getAdapter() != null && pos >= 0 && pos < rv.getAdapter().getItemCount()) {
                        rv.scrollToPosition(pos);
                        step(STEP_MS);
                    }
                    RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(pos);
                    if (vh == null) {
                        say("(host) item " + pos + " of " + args[0] + " is not laid out");
                    } else {
                        vh.itemView.performLongClick();
                    }
                } else if (v instanceof AdapterView && pos >= 0 && pos < ((AdapterView<?>) v).getCount()) {
                    AdapterView<?> av = (AdapterView<?>) v;
                    View child = av.getChildAt(pos - av.getFirstVisiblePosition());
                    if (av.getOnItemLongClickListener() != null) {
                        av.getOnItemLongClickListener().onItemLongClick(av, child, pos, av.getItemIdAtPosition(pos));
                    } else if (child != null) {
                        child.performLongClick();
                    }
                } else if (v != null) {
                    say("(host) " + args[0] + " has no item " + pos);
                }
                return true;
            }
            case "date":
                date(need(args, 1, "date YYYY-MM-DD [ID]"));
                return true;
            case "refresh": {
                View v = view(need(args, 1, "refresh ID")[0]);
                if (v != null) {
                    refresh(v);
                }
                return true;
            }
            case "back":
                back();
                return true;
            case "menu":
                menu(need(args, 1, "menu ID")[0]);
                return true;
            case "allow":
            case "deny":
                answerPermission(verb.equals("allow"));
                return true;
            case "push":
                push(args);
                return true;
            case "device": {
                // the device's own state changes, as time or a hand on the device would change it
                Function<String, Map<String, String>> states = (Function<String, Map<String, String>>) System.getProperties().get("standin.device.states");
                Map<String, String> state = states == null ? null : states.apply(need(args, 2, "device REGID KEY=VALUE ...")[0]);
                for (int i = 1; state != null && i < args.length; i++) {
                    state.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
                }
                say(state == null ? "(host) no device " + args[0] + " is played" : "(host) device " + args[0] + ": " + state);
                return true;
            }
            case "token":
                token(need(args, 1, "token VALUE")[0]);
                return true;
            case "touch": {
                // a finger down at X,Y (fractions of the view's width and height), moved to X2,Y2 if
                // given, and up
                View v = view(need(args, 3, "touch ID X Y [X2 Y2]")[0]);
                if (v != null) {
                    // what the finger meets has been drawn: a scroll under way (computeScroll) is in its place
                    View root = v.getRootView();
                    root.draw(new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                            Bitmap.Config.ARGB_8888)));
                    float x = v.getWidth() * Float.parseFloat(args[1]);
                    float y = v.getHeight() * Float.parseFloat(args[2]);
                    float x2 = args.length < 5 ? x : v.getWidth() * Float.parseFloat(args[3]);
                    float y2 = args.length < 5 ? y : v.getHeight() * Float.parseFloat(args[4]);
                    long down = SystemClock.uptimeMillis();
                    // The events go straight to v in its own coordinates. The ancestors above v
                    // never see them, so none of them can intercept the gesture as they could on a
                    // phone.
                    finger(v, down, MotionEvent.ACTION_DOWN, x, y);
                    if (args.length >= 5) {
                        // a drag moves as a finger does: a move every 20 ms for 300 ms, then the finger rests
                        // at its end longer than a velocity's 200 ms horizon before it lifts, so the view
                        // scrolls by the drag's length and does not fling
                        for (int i = 1; i <= 15; i++) {
                            ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(20));
                            finger(v, down, MotionEvent.ACTION_MOVE, x + (x2 - x) * i / 15, y + (y2 - y) * i / 15);
                        }
                        ShadowLooper.shadowMainLooper().idleFor(Duration.ofMillis(250));
                        finger(v, down, MotionEvent.ACTION_MOVE, x2, y2);
                    }
                    finger(v, down, MotionEvent.ACTION_UP, x2, y2);
                }
                return true;
            }
            case "wifi":
                wifi(args);
                return true;
            case "ble":
                ble(need(args, 2, "ble NAME ADDRESS [UUID] [rssi=N] [data=HEX] [KEY=VALUE ...]"));
                return true;
            case "call":
                call(need(args, 1, "call idle|ringing|offhook [NUMBER]"));
                return true;
            case "bluetooth": {
                // the user turns Bluetooth on or off (in the system's prompt, if one shows, or in settings)
                boolean on = need(args, 1, "bluetooth on|off")[0].equalsIgnoreCase("on");
                for (BluetoothAdapter a : adapters()) {
                    ShadowBluetoothAdapter sa = Shadow.extract(a);
                    sa.setEnabled(on);
                    sa.setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
                }
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
                if (bluetoothAsk != null) {
                    ((ShadowActivity) Shadow.extract(bluetoothAsk)).receiveResult(bluetoothAskIntent,
                            on ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                    bluetoothAsk = null;
                }
                return true;
            }
            case "clock": {
                // time passes for the alarms: those due within MINUTES go off now, in order (the clocks stay)
                long ms = (long) (Double.parseDouble(need(args, 1, "clock MINUTES")[0]) * 60000);
                ShadowAlarmManager am = Shadow.extract(app.getSystemService(Context.ALARM_SERVICE));
                for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
                    boolean rtc = a.getType() == android.app.AlarmManager.RTC || a.getType() == android.app.AlarmManager.RTC_WAKEUP;
                    // The alarms fire at once, but the clocks do not move. An alarm that looks at
                    // the time when it fires still finds its trigger time ahead, where a phone's
                    // clock would have reached it.
                    if (a.getTriggerAtMs() <= (rtc ? wall() : SystemClock.elapsedRealtime()) + ms) {
                        am.fireAlarm(a);
                        step(STEP_MS);
                    }
                }
                return true;
            }
            case "boot": {
                // the phone restarts: screens and process end, alarms are forgotten, the app gets BOOT_COMPLETED
                closeAll();
                ShadowAlarmManager am = Shadow.extract(app.getSystemService(Context.ALARM_SERVICE));
                for (ShadowAlarmManager.ScheduledAlarm a : am.getScheduledAlarms()) {
                    ((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
                }
                ProcessEnd.now();
                // The same Application object gets onCreate a second time. A phone's restart would
                // start a new process with a new Application instance.
                app.onCreate();
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                return true;
            }
            default:
                for (Radio r : radios) {
                    if (r.act(verb, args)) {
                        return true;
                    }
                }
                say("(host) unknown action '" + verb + "' (help lists them)");
                return true;
        }
    }

    private static String[] need(String[] args, int n, String usage) {
        if (args.length < n) {
            throw new IllegalArgumentException("usage: " + usage);
        }
        return args;
    }

    private void help() {
        say("(host) actions: click ID | longclick ID | type ID TEXT | ime ID [done|go|next|search|send] | item ID POS | longitem ID POS\n"
                + "        refresh ID | back | menu ID | allow | deny | wait SECONDS | push KEY=VALUE ... | token VALUE\n"
                + "        device REGID KEY=VALUE ... (the device stand-in's own state)\n"
                + "        touch ID X Y [X2 Y2] | date YYYY-MM-DD [ID] (the date picker on top; then its OK) | item PICKER HHMM|YYYYMMDD\n"
                + "        wifi SSID [open|wpa] | wifi clear | ble NAME ADDRESS [UUID] [rssi=N] [data=HEX] [KEY=VALUE ...]\n"
                + "        call idle|ringing|offhook [NUMBER] | bluetooth on|off | clock MINUTES | boot | launch | screen | services | help | quit\n"
                + "        ids: resource id names; android:NAME for framework ids; NAME#N for the N-th one shown (from 0);\n"
                + "        in TEXT, ${cloud} is the cloud stand-in's URL");
    }

    private int idOf(String name) {
        if (name.startsWith("android:")) {
            return app.getResources().getIdentifier(name.substring(8), "id", "android");
        }
        int id = app.getResources().getIdentifier(name, "id", pkg);
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    /** The shown view with that id name (NAME#N: the N-th), top window first; reports when none. */
    private View view(String spec) {
        String name = spec;
        int index = 0;
        int hash = spec.lastIndexOf('#');
        if (hash > 0) {
            name = spec.substring(0, hash);
            index = Integer.parseInt(spec.substring(hash + 1));
        }
        int id = idOf(name);
        if (id == 0) {
            say("(host) no id named " + name + " in the app's resources");
            return null;
        }
        List<View> shown = new ArrayList<>();
        View hidden = null;
        Screen screen = screen();
        View listed = screen.roots().isEmpty() ? null : listed(screen.roots().get(0), id, index);
        if (listed != null) {
            return listed;
        }
        for (View root : screen.roots()) {
            List<View> found = new ArrayList<>();
            collect(root, id, found);
            for (View v : found) {
                if (v.isShown()) {
                    shown.add(v);
                } else if (hidden == null) {
                    hidden = v;
                }
            }
            if (!shown.isEmpty()) {
                break;
            }
        }
        if (index < shown.size()) {
            return shown.get(index);
        }
        say("(host) " + (hidden != null && shown.isEmpty() ? spec + " is on the screen but not shown"
                : !screen.dialogs.isEmpty() ? "no " + spec + " on the dialog (behind a dialog nothing takes touches)"
                : "no " + spec + " on the screen"));
        return null;
    }

    /**
     * On a screen with lists, the index-th shown view with that id: first those outside the lists,
     * then those in the lists' rows in list order, each row scrolled into view as a person scrolls
     * to find it. Null when the screen has no list or fewer such views.
     */
    private View listed(View root, int id, int index) {
        List<View> outside = new ArrayList<>();
        List<RecyclerView> lists = new ArrayList<>();
        split(root, id, outside, lists);
        if (lists.isEmpty()) {
            return null;
        }
        int n = outside.size();
        if (index < n) {
            return outside.get(index);
        }
        for (RecyclerView rv : lists) {
            for (int pos = 0; rv.getAdapter() != null && pos < rv.getAdapter().getItemCount(); pos++) {
                if (rv.findViewHolderForAdapterPosition(pos) == null) {
                    rv.scrollToPosition(pos);
                    step(STEP_MS);
                }
                RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(pos);
                List<View> found = new ArrayList<>();
                if (vh != null) {
                    collect(vh.itemView, id, found);
                }
                for (View v : found) {
                    if (v.isShown() && n++ == index) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    private static void split(View v, int id, List<View> outside, List<RecyclerView> lists) {
        // a list is itself outside the lists' rows
        if (v.getId() == id && v.isShown()) {
            outside.add(v);
        }
        if (v instanceof RecyclerView && v.isShown()) {
            lists.add((RecyclerView) v);
            return;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                split(g.getChildAt(i), id, outside, lists);
            }
        }
    }

    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), id, out);
            }
        }
    }

    private void item(View v, int pos) {
        if (v instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) v;
            RecyclerView.Adapter<?> a = rv.getAdapter();
            if (a == null || pos < 0 || pos >= a.getItemCount()) {
                say("(host) the list has " + (a == null ? 0 : a.getItemCount()) + " items");
                return;
            }
            RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(pos);
            if (vh == null) {
                rv.scrollToPosition(pos);
                step(STEP_MS);
                vh = rv.findViewHolderForAdapterPosition(pos);
            }
            if (vh == null) {
                say("(host) item " + pos + " is not laid out");
                return;
            }
            View iv = vh.itemView;
            if (iv.hasOnClickListeners()) {
                iv.performClick();
            } else {
                tap(rv, iv);
            }
        } else if (v instanceof AbsSpinner) {
            AbsSpinner s = (AbsSpinner) v;
            if (s.getAdapter() == null || pos < 0 || pos >= s.getAdapter().getCount()) {
                say("(host) the spinner has " + (s.getAdapter() == null ? 0 : s.getAdapter().getCount()) + " items");
                return;
            }
            s.setSelection(pos);
        } else if (v instanceof AdapterView) {
            AdapterView<?> av = (AdapterView<?>) v;
            if (av.getAdapter() == null || pos < 0 || pos >= av.getAdapter().getCount()) {
                say("(host) the list has " + (av.getAdapter() == null ? 0 : av.getAdapter().getCount()) + " items");
                return;
            }
            View child = av.getChildAt(pos - av.getFirstVisiblePosition());
            if (child == null && av instanceof ListView) {
                ((ListView) av).setSelection(pos);
                step(STEP_MS);
                child = av.getChildAt(pos - av.getFirstVisiblePosition());
            }
            av.performItemClick(child, pos, av.getAdapter().getItemId(pos));
        } else if (v instanceof ViewPager) {
            ((ViewPager) v).setCurrentItem(pos);
        } else if (v instanceof TabLayout) {
            TabLayout.Tab tab = ((TabLayout) v).getTabAt(pos);
            if (tab == null) {
                say("(host) no tab " + pos);
            } else {
                tab.select();
            }
        } else if (v instanceof android.widget.TimePicker) {
            // a time picker takes the time HHMM (24-hour), a date picker the date YYYYMMDD
            ((android.widget.TimePicker) v).setHour(pos / 100);
            ((android.widget.TimePicker) v).setMinute(pos % 100);
        } else if (v instanceof android.widget.DatePicker) {
            ((android.widget.DatePicker) v).updateDate(pos / 10000, pos / 100 % 100 - 1, pos % 100);
        } else if (v instanceof ViewGroup && pos >= 0 && pos < ((ViewGroup) v).getChildCount()) {
            View child = ((ViewGroup) v).getChildAt(pos);
            if (v instanceof RadioGroup || child.hasOnClickListeners() || child.isClickable()) {
                child.performClick();
            } else {
                tap((ViewGroup) v, child);
            }
        } else {
            say("(host) " + Screen.idName(v.getId()) + " has no item " + pos);
        }
    }

    /**
     * The user turns the date picker on top (a date dialog's, or the one with id ID) to a day; the
     * picker keeps to its own min/max dates. The dialog's own OK button then hands the day on.
     */
    private void date(String[] args) {
        String[] ymd = args[0].split("-");
        if (ymd.length != 3) {
            say("(host) usage: date YYYY-MM-DD [ID]");
            return;
        }
        android.widget.DatePicker dp = null;
        if (args.length > 1) {
            View v = view(args[1]);
            if (v == null) {
                return;
            }
            if (!(v instanceof android.widget.DatePicker)) {
                say("(host) " + args[1] + " is no date picker");
                return;
            }
            dp = (android.widget.DatePicker) v;
        } else {
            for (View root : screen().roots()) {
                dp = datePicker(root);
                if (dp != null) {
                    break;
                }
            }
            if (dp == null) {
                say("(host) no date picker on the screen");
                return;
            }
        }
        dp.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        say(String.format(java.util.Locale.US, "(host) the date picker shows %04d-%02d-%02d", dp.getYear(), dp.getMonth() + 1, dp.getDayOfMonth()));
    }

    private static android.widget.DatePicker datePicker(View v) {
        if (v instanceof android.widget.DatePicker && v.isShown()) {
            return (android.widget.DatePicker) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.DatePicker d = datePicker(g.getChildAt(i));
                if (d != null) {
                    return d;
                }
            }
        }
        return null;
    }

    /** One touch event of a finger that went down at down (uptime), at x,y in v, now. */
    private static void finger(View v, long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger's tap on child, dispatched through parent as touch events. */
    private static void tap(View parent, View child) {
        int[] p = new int[2];
        int[] c = new int[2];
        parent.getLocationInWindow(p);
        child.getLocationInWindow(c);
        float x = c[0] - p[0] + child.getWidth() * 0.3f;
        float y = c[1] - p[1] + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        parent.dispatchTouchEvent(down);
        down.recycle();
        MotionEvent up = MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y, 0);
        parent.dispatchTouchEvent(up);
        up.recycle();
    }

    private void refresh(View v) throws Exception {
        View s = v;
        while (s != null && !(s instanceof SwipeRefreshLayout)) {
            s = s.getParent() instanceof View ? (View) s.getParent() : null;
        }
        if (s == null) {
            say("(host) " + Screen.idName(v.getId()) + " is in no SwipeRefreshLayout");
            return;
        }
        SwipeRefreshLayout srl = (SwipeRefreshLayout) s;
        if (!srl.isEnabled()) {
            say("(host) pull to refresh is disabled there");
            return;
        }
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        SwipeRefreshLayout.OnRefreshListener l = (SwipeRefreshLayout.OnRefreshListener) f.get(srl);
        srl.setRefreshing(true);
        if (l != null) {
            l.onRefresh();
        } else {
            say("(host) nothing listens to that pull");
        }
    }

    /** The back key, to the top window: key events, as the phone sends them. */
    private void back() {
        if (pendingPermission() != null) {
            // the permission dialog is on top: back dismisses it, which denies
            say("(host) back on the permission dialog: denied");
            answerPermission(false);
            return;
        }
        Screen s = screen();
        if (s.popup != null) {
            s.popup.dismiss();
            return;
        }
        View root = null;
        if (!s.dialogs.isEmpty()) {
            Dialog d = s.dialogs.get(s.dialogs.size() - 1);
            root = d.getWindow() == null ? null : d.getWindow().getDecorView();
            if (root == null || root.getKeyDispatcherState() == null) {
                d.onBackPressed();
                return;
            }
        } else if (s.activity != null) {
            root = s.activity.getWindow().getDecorView();
            if (root.getKeyDispatcherState() == null) {
                s.activity.onBackPressed();
                return;
            }
        }
        if (root == null) {
            say("(host) no screen to go back from");
            return;
        }
        long t = SystemClock.uptimeMillis();
        root.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0));
        root.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
    }

    private void menu(String name) {
        int id = idOf(name);
        if (id == 0) {
            say("(host) no id named " + name);
            return;
        }
        Screen s = screen();
        if (s.popup != null) {
            MenuItem it = s.popup.getMenu().findItem(id);
            if (it != null) {
                PopupMenu.OnMenuItemClickListener l = ((ShadowPopupMenu) Shadow.extract(s.popup)).getOnMenuItemClickListener();
                s.popup.dismiss();
                if (l != null) {
                    // The item is handed to the listener without a check that it is visible or
                    // enabled. A phone lets the user tap only shown, enabled popup items.
                    l.onMenuItemClick(it);
                }
                return;
            }
        }
        for (View root : s.roots()) {
            List<Toolbar> bars = new ArrayList<>();
            toolbars(root, bars);
            for (Toolbar tb : bars) {
                MenuItem it = tb.getMenu().findItem(id);
                // one tap, one dispatch: the app may act and still return false (super's answer)
                if (it != null && it.isVisible() && it.isEnabled()) {
                    tb.getMenu().performIdentifierAction(id, 0);
                    return;
                }
            }
        }
        Activity a = s.activity;
        if (a == null) {
            say("(host) no screen");
            return;
        }
        Menu options = ((ShadowActivity) Shadow.extract(a)).getOptionsMenu();
        if (options != null) {
            // a phone prepares the options menu (the activity's and its fragments') each time it opens
            a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, options);
        }
        MenuItem it = options == null ? null : options.findItem(id);
        if (it == null) {
            // Only the activity's own onCreateOptionsMenu and onPrepareOptionsMenu run here. A
            // phone builds the panel through onCreatePanelMenu, which also adds the items of the
            // activity's fragments.
            RoboMenu m = new RoboMenu(a);
            a.onCreateOptionsMenu(m);
            a.onPrepareOptionsMenu(m);
            it = m.findItem(id);
        }
        // Only visibility is checked. A disabled item is still selected here, where a phone would
        // ignore the tap.
        if (it == null || !it.isVisible()) {
            say("(host) no menu item " + name + " on this screen");
            return;
        }
        a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, it);
    }

    private static void toolbars(View v, List<Toolbar> out) {
        if (v instanceof Toolbar && v.isShown()) {
            out.add((Toolbar) v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                toolbars(g.getChildAt(i), out);
            }
        }
    }

    /** The system's permission dialog, which the app opens with requestPermissions. */
    private void askPermission(Intent intent, Activity caller, int requestCode) {
        String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (caller == null || names == null) {
            say("(host) a permission request with no activity or no permissions");
            return;
        }
        ask = new PermissionAsk(caller, names, requestCode);
        boolean all = true;
        for (String p : names) {
            all &= caller.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
        }
        if (all) {
            // Already granted: the dialog answers at once, unseen.
            answerPermission(true);
            return;
        }
        Entry top = top();
        if (top != null && top.activity == caller && !top.paused) {
            top.controller.pause();
            top.paused = true;
        }
    }

    private void answerPermission(boolean allow) {
        PermissionAsk a = ask;
        if (a == null) {
            say("(host) no permission request is showing");
            return;
        }
        ask = null;
        int[] results = new int[a.names.length];
        // One answer covers every name in the request. On a phone the user answers each permission
        // group of the request separately, so some can be granted and others denied.
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            ((ShadowApplication) Shadow.extract(app)).grantPermissions(a.names);
        }
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, a.names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ((ShadowActivity) Shadow.extract(a.activity)).internalCallDispatchActivityResult(
                "@android:requestPermissions:", a.requestCode, Activity.RESULT_OK, data);
        for (Entry e : task) {
            if (e.activity == a.activity && e == top() && e.paused) {
                bringBack(e);
            }
        }
    }

    // ---------------------------------------------------------------- the OS and the radios

    /** An FCM data message: the messaging service gets it on its worker thread, as FCM delivers. */
    private void push(String[] args) {
        Map<String, String> words = new HashMap<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq <= 0) {
                say("(host) push takes KEY=VALUE words, not " + a);
                return;
            }
            words.put(a.substring(0, eq), a.substring(eq + 1));
        }
        // a device's event goes the real way: the device posts it to the cloud, which pushes it to the phone's token
        Function<Map<String, String>, String> devices = (Function<Map<String, String>, String>) System.getProperties().get("standin.device.event");
        String sent = devices == null ? null : devices.apply(words);
        if (sent != null) {
            say(sent);
            if (pushed.isEmpty()) {
                say("(host) no push came: the cloud pushes to phones registered with a push token (token VALUE)");
            }
            for (Map<String, String> message = pushed.poll(); message != null; message = pushed.poll()) {
                deliver(message);
            }
            return;
        }
        deliver(words);
    }

    /** A push message with that data reaches the app's messaging service. */
    private void deliver(Map<String, String> words) {
        final Bundle data = new Bundle();
        words.forEach(data::putString);
        // The sender and message id are fixed here: "host", and an id built from the wall clock.
        // In a message FCM delivers, "from" names the sender or topic.
        data.putString("from", "host");
        data.putString("google.message_id", "0:" + wall() + "%host");
        data.putLong("google.sent_time", wall());
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(pkg);
        ResolveInfo ri = app.getPackageManager().resolveService(event, 0);
        if (ri == null || ri.serviceInfo == null) {
            say("(host) no service in the manifest takes com.google.firebase.MESSAGING_EVENT");
            return;
        }
        ComponentName cn = new ComponentName(pkg, ri.serviceInfo.name);
        Services.work(cn, event.setComponent(cn), (Service service) -> {
            if (service instanceof FirebaseMessagingService) {
                ((FirebaseMessagingService) service).onMessageReceived(new RemoteMessage(data));
            } else {
                say("(host) " + service.getClass().getName() + " is no FirebaseMessagingService");
            }
        });
        say("(host) push delivered to " + ri.serviceInfo.name.substring(ri.serviceInfo.name.lastIndexOf('.') + 1));
    }

    /** A new FCM registration token: the messaging service gets onNewToken on its worker thread. */
    private void token(String value) {
        pushToken = value;
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(pkg);
        ResolveInfo ri = app.getPackageManager().resolveService(event, 0);
        if (ri == null || ri.serviceInfo == null) {
            say("(host) no service in the manifest takes com.google.firebase.MESSAGING_EVENT");
            return;
        }
        ComponentName cn = new ComponentName(pkg, ri.serviceInfo.name);
        Services.work(cn, event.setComponent(cn), (Service service) -> {
            if (service instanceof FirebaseMessagingService) {
                ((FirebaseMessagingService) service).onNewToken(value);
            } else {
                say("(host) " + service.getClass().getName() + " is no FirebaseMessagingService");
            }
        });
        say("(host) new token delivered to " + ri.serviceInfo.name.substring(ri.serviceInfo.name.lastIndexOf('.') + 1));
    }

    private void wifi(String[] args) {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (args.length == 1 && args[0].equals("clear")) {
            networks.clear();
        } else if (args.length >= 1) {
            String ssid = args[0];
            boolean open = args.length > 1 && args[1].equalsIgnoreCase("open");
            android.net.wifi.ScanResult sr = new android.net.wifi.ScanResult();
            sr.SSID = ssid;
            int h = ssid.hashCode();
            sr.BSSID = String.format("02:%02x:%02x:%02x:%02x:%02x", (h >> 24) & 0xff, (h >> 16) & 0xff, (h >> 8) & 0xff, h & 0xff, networks.size() & 0xff);
            sr.capabilities = open ? "[ESS]" : "[WPA2-PSK-CCMP][ESS]";
            // Every network in range gets the same signal level and the same 2.4 GHz channel. Its
            // security is either open or WPA2-PSK, and the broadcast always says the results were
            // updated. A phone reports each access point's own signal, channel and security, such
            // as WEP or WPA3.
            sr.level = -45;
            sr.frequency = 2437;
            sr.timestamp = SystemClock.elapsedRealtime() * 1000;
            networks.put(ssid, sr);
        }
        ShadowWifiManager swm = Shadow.extract(wm);
        swm.setScanResults(new ArrayList<>(networks.values()));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
        say("(host) Wi-Fi in range: " + (networks.isEmpty() ? "none" : String.join(", ", networks.keySet())));
    }

    private void ble(String[] args) {
        String name = args[0];
        String address = args[1].toUpperCase();
        String uuid = null;
        int rssi = -60;
        byte[] data = null;
        Map<String, String> readings = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            String a = args[i];
            int eq = a.indexOf('=');
            if (eq < 0 && uuid == null) {
                uuid = a;
            } else if (a.startsWith("rssi=")) {
                rssi = Integer.parseInt(a.substring(5));
            } else if (a.startsWith("data=")) {
                data = hex(a.substring(5));
            } else if (eq > 0) {
                readings.put(a.substring(0, eq), a.substring(eq + 1));
            }
        }
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            say("(host) " + address + " is no Bluetooth address (AA:BB:CC:DD:EE:FF)");
            return;
        }
        List<BluetoothAdapter> adapters = adapters();
        if (adapters.isEmpty()) {
            say("(host) the phone has no Bluetooth adapter");
            return;
        }
        BluetoothDevice device = adapters.get(0).getRemoteDevice(address);
        ShadowBluetoothDevice sd = Shadow.extract(device);
        sd.setName(name);
        sd.setType(BluetoothDevice.DEVICE_TYPE_LE);
        if (uuid != null) {
            sd.setUuids(new ParcelUuid[]{ParcelUuid.fromString(uuid)});
        }
        byte[] adv = advertisement(name, uuid, data);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos());
        int reached = 0;
        List<Object> seen = new ArrayList<>();
        for (BluetoothAdapter adapter : adapters) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null && !seen.contains(scanner)) {
                seen.add(scanner);
                ShadowBluetoothLeScanner ss = Shadow.extract(scanner);
                ss.addScanResult(result);
                for (ShadowBluetoothLeScanner.ScanParams p : new ArrayList<>(ss.getActiveScans())) {
                    if (p.scanCallback() == null) {
                        continue;
                    }
                    boolean match = p.scanFilters() == null || p.scanFilters().isEmpty();
                    if (!match) {
                        for (ScanFilter f : p.scanFilters()) {
                            match |= f.matches(result);
                        }
                    }
                    if (match) {
                        // Each matching scan gets one onScanResult with CALLBACK_TYPE_ALL_MATCHES,
                        // whatever its ScanSettings ask for. A phone honours first-match,
                        // match-lost and batched delivery (report delay).
                        p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        reached++;
                    }
                }
            }
            ShadowBluetoothAdapter sa = Shadow.extract(adapter);
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(sa.getLeScanCallbacks())) {
                if (!seen.contains(cb)) {
                    seen.add(cb);
                    // Every legacy callback hears the device, even one started with service UUIDs
                    // to look for. A phone passes such a callback only devices that advertise one
                    // of those UUIDs.
                    cb.onLeScan(device, rssi, adv);
                    reached++;
                }
            }
            if (adapter.isDiscovering()) {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                        .putExtra(BluetoothDevice.EXTRA_NAME, name).putExtra(BluetoothDevice.EXTRA_RSSI, (short) rssi));
                reached++;
            }
        }
        for (Radio r : radios) {
            r.bleInRange(device, uuid, Collections.unmodifiableMap(readings));
        }
        say("(host) BLE " + name + " " + address + " in range; " + reached + " scan(s) running heard it");
    }

    private static byte[] advertisement(String name, String uuid, byte[] manufacturer) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        out.write(n.length + 1);
        out.write(0x09);
        out.write(n, 0, n.length);
        if (uuid != null) {
            UUID u = UUID.fromString(uuid);
            if ((u.getMostSignificantBits() & 0xFFFF0000FFFFFFFFL) == 0x0000000000001000L
                    && u.getLeastSignificantBits() == 0x800000805F9B34FBL) {
                int s = (int) (u.getMostSignificantBits() >>> 32) & 0xFFFF;
                out.write(3);
                out.write(0x03);
                out.write(s & 0xff);
                out.write(s >> 8);
            } else {
                out.write(17);
                out.write(0x07);
                long lsb = u.getLeastSignificantBits();
                long msb = u.getMostSignificantBits();
                for (int i = 0; i < 8; i++) {
                    out.write((int) (lsb >>> (8 * i)) & 0xff);
                }
                for (int i = 0; i < 8; i++) {
                    out.write((int) (msb >>> (8 * i)) & 0xff);
                }
            }
        }
        if (manufacturer != null) {
            out.write(manufacturer.length + 1);
            out.write(0xFF);
            out.write(manufacturer, 0, manufacturer.length);
        }
        return out.toByteArray();
    }

    private static byte[] hex(String s) {
        s = s.replace(":", "").replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    private void call(String[] args) {
        String s = args[0].toLowerCase();
        String number = args.length > 1 ? args[1] : callNumber;
        callNumber = number;
        int state;
        String extra;
        switch (s) {
            case "idle":
                state = TelephonyManager.CALL_STATE_IDLE;
                extra = TelephonyManager.EXTRA_STATE_IDLE;
                break;
            case "ringing":
                state = TelephonyManager.CALL_STATE_RINGING;
                extra = TelephonyManager.EXTRA_STATE_RINGING;
                break;
            case "offhook":
                state = TelephonyManager.CALL_STATE_OFFHOOK;
                extra = TelephonyManager.EXTRA_STATE_OFFHOOK;
                break;
            default:
                say("(host) call idle|ringing|offhook [NUMBER]");
                return;
        }
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && callState == TelephonyManager.CALL_STATE_IDLE) {
            app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        }
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        ((ShadowTelephonyManager) Shadow.extract(tm)).setCallState(state, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, extra)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        callState = state;
        say("(host) call state " + s + " (" + number + ")");
    }
}
