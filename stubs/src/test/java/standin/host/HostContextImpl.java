// The host that plays the phone: sends the app's service calls (start, stop, bind, unbind) to the host's Services.
package standin.host;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.concurrent.Executor;

/** Robolectric's ContextImpl shadow, with the service calls played as the system plays them. */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class HostContextImpl extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        validateServiceIntent(service);
        return Services.start(service);
    }

    /**
     * The user argument is ignored in this stub, while Android starts the service for that user.
     */
    @Implementation
    @Override
    protected ComponentName startServiceAsUser(Intent service, UserHandle user) {
        return startService(service);
    }

    /**
     * Played as a plain start in this stub, unlike Android, which requires the started service to
     * call startForeground within a time limit.
     */
    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        return startService(service);
    }

    @Implementation
    @Override
    protected boolean stopService(Intent name) {
        validateServiceIntent(name);
        return Services.stop(name);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection conn, int flags) {
        validateServiceIntent(service);
        return Services.bind(service, conn, flags, null);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, int flags, Executor executor, ServiceConnection conn) {
        validateServiceIntent(service);
        return Services.bind(service, conn, flags, executor);
    }

    /**
     * The user argument is ignored in this stub, while Android binds to the service as that user.
     */
    @Implementation
    @Override
    protected boolean bindServiceAsUser(Intent service, ServiceConnection conn, int flags, UserHandle user) {
        validateServiceIntent(service);
        return Services.bind(service, conn, flags, null);
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        Services.unbind(conn);
    }

    /**
     * As the system does: a receiver registered again with an equal filter (same actions) stays
     * registered once ("already registered"), so it does not get each broadcast twice.
     */
    @Implementation
    @Override
    protected Intent registerReceiver(android.content.BroadcastReceiver receiver, android.content.IntentFilter filter, int flags) {
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : org.robolectric.Shadows.shadowOf(
                org.robolectric.RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (receiver != null && w.broadcastReceiver == receiver && filter != null && w.intentFilter != null
                    && new java.util.TreeSet<>(listOf(w.intentFilter)).equals(new java.util.TreeSet<>(listOf(filter)))) {
                return null;
            }
        }
        return super.registerReceiver(receiver, filter, flags);
    }

    private static java.util.List<String> listOf(android.content.IntentFilter f) {
        java.util.List<String> actions = new java.util.ArrayList<>();
        for (int i = 0; i < f.countActions(); i++) {
            actions.add(f.getAction(i));
        }
        return actions;
    }
}
