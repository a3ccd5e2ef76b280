// The host that plays the phone: the app's process ends between tests (Robolectric resets Android's state, not the app's own statics).
package standin.host;

import android.database.sqlite.SQLiteOpenHelper;
import android.os.HandlerThread;

import com.android.volley.RequestQueue;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ExecutorService;

import org.robolectric.internal.ClassTracker;

/**
 * What a process's death does to the app, played inside one JVM: its MQTT session closed (as the
 * app's logout closes it), its services destroyed, the libraries' singletons and caches the app
 * fills (EventBus, Picasso, ORMLite) dropped, and in every class of the app's and the stand-ins'
 * sources that is loaded, the static objects dropped (singletons,
 * contexts, views, database helpers, DAOs, ...; the timers, executors, threads, Volley queues and
 * databases they run stopped) and static collections emptied, so that the next test's app starts
 * from a fresh process. Final fields, primitives, strings, boxed values and enums stay, and so do
 * values of a class's own type not named as its instance (constants such as UnitSystem.metric).
 */
public final class ProcessEnd {

    /** The libraries' process-wide state the app fills: class#field. */
    private static final String[] LIBRARIES = {"org.greenrobot.eventbus.EventBus#defaultInstance",
            "com.squareup.picasso.Picasso#singleton", "com.j256.ormlite.android.apptools.OpenHelperManager#helper",
            "com.j256.ormlite.dao.DaoManager#classMap", "com.j256.ormlite.dao.DaoManager#tableConfigMap",
            "android.support.v4.content.LocalBroadcastManager#mInstance"};
    private static java.util.Set<String> names;

    private ProcessEnd() {
    }

    public static void now() {
        try {
            Field f = MqttSessionManager.class.getDeclaredField("instance");
            f.setAccessible(true);
            MqttSessionManager m = (MqttSessionManager) f.get(null);
            if (m != null) {
                m.disconnectMqtt();
                m.destroy();
            }
        } catch (Throwable t) {
            AppHost.error("closing the MQTT session", t);
        }
        Services.endAll();
        ClassLoader loader = ProcessEnd.class.getClassLoader();
        for (String lib : LIBRARIES) {
            String[] cf = lib.split("#");
            try {
                Field f = Class.forName(cf[0], false, loader).getDeclaredField(cf[1]);
                f.setAccessible(true);
                Object v = f.get(null);
                if (v instanceof Map) {
                    ((Map<?, ?>) v).clear();
                } else if (v != null) {
                    stop(v);
                    f.set(null, null);
                }
            } catch (Throwable t) {
                // not in this build
            }
        }
        for (String name : classNames(loader)) {
            if (loader instanceof ClassTracker && !((ClassTracker) loader).isClassLoaded(name)) {
                continue;
            }
            try {
                reset(Class.forName(name, false, loader));
            } catch (Throwable t) {
                // not loadable here: nothing of it lives
            }
        }
    }

    private static void reset(Class<?> c) {
        for (Field f : c.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (!Modifier.isStatic(mod) || Modifier.isFinal(mod) || f.getType().isPrimitive() || f.isSynthetic()) {
                continue;
            }
            try {
                f.setAccessible(true);
                Object v = f.get(null);
                String name = f.getName().toLowerCase();
                if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean
                        || v instanceof Character || v instanceof Enum || v instanceof Class) {
                    continue;
                }
                if (v instanceof Collection) {
                    ((Collection<?>) v).clear();
                } else if (v instanceof Map) {
                    ((Map<?, ?>) v).clear();
                } else if (v.getClass() != c || name.contains("instance") || name.equals("singleton")) {
                    // a value of its own class not named as the instance is a constant (UnitSystem.metric)
                    stop(v);
                    if (names.contains(v.getClass().getName())) {
                        for (Class<?> k = v.getClass(); k != null && k != Object.class; k = k.getSuperclass()) {
                            for (Field g : k.getDeclaredFields()) {
                                if (!Modifier.isStatic(g.getModifiers()) && !g.getType().isPrimitive()) {
                                    g.setAccessible(true);
                                    stop(g.get(v));
                                }
                            }
                        }
                    }
                    f.set(null, null);
                }
            } catch (Throwable t) {
                // unmodifiable or inaccessible: left as it is
            }
        }
    }

    /** A thread, timer, executor, Volley queue or database the dropped value runs, stopped. */
    private static void stop(Object v) {
        try {
            if (v instanceof Timer) {
                ((Timer) v).cancel();
            } else if (v instanceof ExecutorService) {
                ((ExecutorService) v).shutdownNow();
            } else if (v instanceof HandlerThread) {
                ((HandlerThread) v).quit();
            } else if (v instanceof Thread && v != Thread.currentThread()) {
                ((Thread) v).interrupt();
            } else if (v instanceof RequestQueue) {
                ((RequestQueue) v).stop();
            } else if (v instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) v).close();
            }
        } catch (Throwable t) {
            // already stopped
        }
    }

    /** The classes of the app's and the stand-ins' sources (src/main/java, stubs/src/main/java). */
    private static synchronized java.util.Set<String> classNames(ClassLoader loader) {
        if (names != null) {
            return names;
        }
        names = new java.util.LinkedHashSet<>();
        java.util.Set<String> sources = new java.util.HashSet<>();
        for (String dir : new String[]{"src/main/java", "stubs/src/main/java"}) {
            walk(new File(dir), "", ".java", sources);
        }
        String probe = MqttSessionManager.class.getName().replace('.', '/') + ".class";
        URL url = loader.getResource(probe);
        if (url != null && "file".equals(url.getProtocol())) {
            String path = url.getPath();
            List<String> built = new ArrayList<>();
            walk(new File(path.substring(0, path.length() - probe.length())), "", ".class", built);
            for (String n : built) {
                int inner = n.indexOf('$');
                if (sources.contains(inner < 0 ? n : n.substring(0, inner))) {
                    names.add(n);
                }
            }
        }
        return names;
    }

    private static void walk(File dir, String pkg, String suffix, java.util.Collection<String> out) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            String n = f.getName();
            if (f.isDirectory()) {
                walk(f, pkg + n + ".", suffix, out);
            } else if (n.endsWith(suffix)) {
                out.add(pkg + n.substring(0, n.length() - suffix.length()));
            }
        }
    }
}
