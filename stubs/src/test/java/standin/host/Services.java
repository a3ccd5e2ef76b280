// The host that plays the phone: runs the app's services as Android would (started, bound, job work, push delivery).
package standin.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The system's service bookkeeping, played for the app: one instance per service component,
 * created on the main thread when first started, bound (BIND_AUTO_CREATE), given job work or a
 * push; onStartCommand for each start, onBind once per distinct intent, onServiceConnected posted
 * to the caller, onUnbind when the last connection goes, onDestroy once it is neither started,
 * bound nor working. Job work (JobIntentService) and pushes run on the service's own worker
 * thread, one at a time, as the job engine and FCM's executor do.
 */
final class Services {

    private Services() {
    }

    static final class Record {
        final ComponentName name;
        final ServiceController<? extends Service> controller;
        final Service service;
        final Map<Intent.FilterComparison, IBinder> binders = new LinkedHashMap<>();
        final Set<ServiceConnection> connections = new LinkedHashSet<>();
        boolean started;
        int lastStartId;
        int working;
        ExecutorService worker;

        Record(ComponentName name, ServiceController<? extends Service> controller) {
            this.name = name;
            this.controller = controller;
            this.service = controller.get();
        }
    }

    /** Main-thread state. */
    private static final Map<ComponentName, Record> records = new LinkedHashMap<>();
    private static final Map<ServiceConnection, Record> byConnection = new HashMap<>();
    /** Connections bound and not yet unbound, kept at call time (any thread), as the system does. */
    private static final Set<ServiceConnection> bound = Collections.synchronizedSet(new HashSet<ServiceConnection>());

    private static Handler main() {
        return new Handler(Looper.getMainLooper());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's own service an intent names, or null (reported) when there is none. */
    static ComponentName resolve(Intent intent) {
        ComponentName cn = intent.getComponent();
        PackageManager pm = app().getPackageManager();
        if (cn == null) {
            ResolveInfo ri = pm.resolveService(intent, 0);
            if (ri != null && ri.serviceInfo != null) {
                cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
            }
        }
        if (cn == null) {
            AppHost.say("(host) no service answers " + intent);
            return null;
        }
        try {
            pm.getServiceInfo(cn, 0);
        } catch (PackageManager.NameNotFoundException e) {
            AppHost.say("(host) service not in the manifest: " + cn.getClassName());
            return null;
        }
        return cn;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Record obtain(ComponentName cn, Intent intent) {
        Record r = records.get(cn);
        if (r != null) {
            return r;
        }
        Class<?> c;
        try {
            c = Class.forName(cn.getClassName(), true, Services.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            AppHost.say("(host) service " + cn.getClassName() + " is not in the build: " + e);
            return null;
        }
        ServiceController ctl = Robolectric.buildService((Class) c, intent);
        r = new Record(cn, ctl);
        // in the map before onCreate: the controller runs the main looper, and what it runs may
        // start or bind this same service
        records.put(cn, r);
        AppHost.say("(host) service created: " + c.getSimpleName());
        ctl.create();
        return r;
    }

    private static void maybeDestroy(Record r) {
        if (r.started || !r.connections.isEmpty() || r.working > 0 || records.get(r.name) != r) {
            return;
        }
        records.remove(r.name);
        if (r.worker != null) {
            r.worker.shutdown();
        }
        r.controller.destroy();
        AppHost.say("(host) service destroyed: " + r.service.getClass().getSimpleName());
    }

    static ComponentName start(Intent intent) {
        final ComponentName cn = resolve(intent);
        if (cn == null) {
            return null;
        }
        final Intent copy = new Intent(intent);
        main().post(() -> {
            Record r = obtain(cn, copy);
            if (r != null) {
                r.started = true;
                r.service.onStartCommand(copy, 0, ++r.lastStartId);
            }
        });
        return cn;
    }

    static boolean stop(Intent intent) {
        final ComponentName cn = resolve(intent);
        if (cn == null) {
            return false;
        }
        main().post(() -> {
            Record r = records.get(cn);
            if (r != null) {
                r.started = false;
                maybeDestroy(r);
            }
        });
        return true;
    }

    static boolean bind(Intent intent, final ServiceConnection conn, final int flags, final Executor executor) {
        final ComponentName cn = resolve(intent);
        if (cn == null) {
            return false;
        }
        bound.add(conn);
        final Intent copy = new Intent(intent);
        main().post(() -> {
            if (!bound.contains(conn)) {
                return;
            }
            Record r = records.get(cn);
            if (r == null) {
                // Here a binding without BIND_AUTO_CREATE to a service that is not running is
                // dropped and never connects, even if the service is started later. Android keeps
                // such a binding and connects it once the service is created.
                if ((flags & Context.BIND_AUTO_CREATE) == 0) {
                    return;
                }
                r = obtain(cn, copy);
                if (r == null) {
                    return;
                }
            }
            Intent.FilterComparison key = new Intent.FilterComparison(copy);
            IBinder binder;
            if (r.binders.containsKey(key)) {
                binder = r.binders.get(key);
            } else {
                binder = r.service.onBind(copy);
                r.binders.put(key, binder);
            }
            r.connections.add(conn);
            byConnection.put(conn, r);
            final Record rec = r;
            final IBinder b = binder;
            Runnable connected = () -> {
                if (byConnection.get(conn) != rec) {
                    return;
                }
                if (b != null) {
                    conn.onServiceConnected(cn, b);
                } else {
                    conn.onNullBinding(cn);
                }
            };
            if (executor != null) {
                executor.execute(connected);
            } else {
                main().post(connected);
            }
        });
        return true;
    }

    static void unbind(final ServiceConnection conn) {
        if (!bound.remove(conn)) {
            throw new IllegalArgumentException("Service not registered: " + conn);
        }
        main().post(() -> {
            Record r = byConnection.remove(conn);
            if (r == null) {
                return;
            }
            r.connections.remove(conn);
            // onUnbind runs here for every bound intent, and only when the service's last
            // connection goes. Android calls it for each intent once that intent's own clients are
            // gone, even while clients of other intents stay bound.
            if (r.connections.isEmpty()) {
                for (Intent.FilterComparison key : new ArrayList<>(r.binders.keySet())) {
                    r.service.onUnbind(key.getIntent());
                }
                r.binders.clear();
                maybeDestroy(r);
            }
        });
    }

    /** Job work for a JobIntentService: onHandleWork on the service's worker thread. */
    static void enqueueWork(ComponentName cn, final Intent work) {
        work(cn, work, service -> {
            try {
                Method m = findMethod(service.getClass(), "onHandleWork", Intent.class);
                m.setAccessible(true);
                m.invoke(service, work);
            } catch (java.lang.reflect.InvocationTargetException e) {
                AppHost.error("job work of " + service.getClass().getSimpleName(), e.getCause());
            } catch (ReflectiveOperationException e) {
                AppHost.error("job work of " + service.getClass().getSimpleName(), e);
            }
        });
    }

    /** Creates the service if needed and runs {@code task} on its worker thread. */
    static void work(ComponentName cn, final Intent intent, final Consumer<Service> task) {
        final ComponentName name = cn;
        main().post(() -> {
            final Record r = obtain(name, intent == null ? new Intent().setComponent(name) : intent);
            if (r == null) {
                return;
            }
            r.working++;
            if (r.worker == null) {
                r.worker = Executors.newSingleThreadExecutor(run -> {
                    Thread t = new Thread(run, "host-" + r.service.getClass().getSimpleName());
                    t.setDaemon(true);
                    return t;
                });
            }
            r.worker.execute(() -> {
                try {
                    task.accept(r.service);
                } catch (Throwable t) {
                    AppHost.error("work of " + r.service.getClass().getSimpleName(), t);
                } finally {
                    main().post(() -> {
                        r.working--;
                        maybeDestroy(r);
                    });
                }
            });
        });
    }

    /** Main thread, each host step: a started service that called stopSelf stops. */
    static void step() {
        for (Record r : new ArrayList<>(records.values())) {
            if (!r.started) {
                continue;
            }
            ShadowService s = Shadow.extract(r.service);
            if (s.isStoppedBySelf()) {
                int id = s.getStopSelfId();
                if (id <= 0 || id >= r.lastStartId) {
                    r.started = false;
                    maybeDestroy(r);
                }
            }
        }
    }

    /** The process ends: every service is destroyed, whatever holds it, and the books are cleared. */
    static void endAll() {
        for (Record r : new ArrayList<>(records.values())) {
            if (r.worker != null) {
                r.worker.shutdownNow();
            }
            try {
                // This calls onDestroy on each service. A real process death calls no onDestroy at
                // all.
                r.controller.destroy();
            } catch (Throwable t) {
                AppHost.error("destroying service " + r.service.getClass().getSimpleName(), t);
            }
        }
        records.clear();
        byConnection.clear();
        bound.clear();
    }

    static String running() {
        StringBuilder sb = new StringBuilder();
        for (Record r : records.values()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(r.service.getClass().getSimpleName());
            if (r.started) {
                sb.append(" started");
            }
            if (!r.connections.isEmpty()) {
                sb.append(" bound x").append(r.connections.size());
            }
            if (r.working > 0) {
                sb.append(" working");
            }
        }
        return sb.toString();
    }

    private static Method findMethod(Class<?> c, String name, Class<?>... types) throws NoSuchMethodException {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                return k.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
                // up
            }
        }
        throw new NoSuchMethodException(c.getName() + "." + name);
    }
}
