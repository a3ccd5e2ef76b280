/*
 * Long-running Android service that keeps a process-wide set of P2pClient objects plus one
 * reserved mode-1 client, and rebuilds them when connectivity changes. onCreate builds the
 * reserved client, the shared Handler and a NetworkChangeReceiver whose callbacks land in this
 * class, and onDestroy unregisters the receiver and tears the clients down. The client list and
 * the reserved client each have their own read/write lock, and most teardown and re-init work runs
 * on BackgroundRunner threads. A failed client init posts a delayed handler message that calls
 * initClient again, so retries repeat every 5 s until registration succeeds or the client stops
 * being eligible.
 */
package com.jalbebex.framework.service.p2p;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.calrizo.jstun_android.P2pClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class P2pService extends Service implements Handler.Callback, NetworkListener {
    /**
     * Static, so it outlives any single service instance; iterate or change it only while holding
     * readLock or writeLock.
     */
    private static List<P2pClient> clients = new ArrayList<P2pClient>();
    /**
     * Guarded by reservedLock, not clientLock, so work on it never blocks lookups in clients.
     */
    private static P2pClient reservedClient = null;
    /**
     * Also the handler message code that triggers an initClient retry; code 1 instead broadcasts a
     * connected channel status.
     */
    private static final int P2P_CLIENT_RMC_STATUS_DISCONNECTED = 0;
    private static final ReentrantReadWriteLock clientLock = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock.ReadLock readLock = clientLock.readLock();
    private static final ReentrantReadWriteLock.WriteLock writeLock = clientLock.writeLock();
    private static final ReentrantReadWriteLock reservedLock = new ReentrantReadWriteLock();
    private static final int P2P_CLIENT_RMC_STATUS_CONNECTED = 1;
    public static final String P2P_CHANNEL_ACTION_STATUS_CHANGED = "com_jalbebex_p2p_P2pService_action_p2p_channel_status_changed";
    public static final String P2P_CHANNEL_EXTRA_REG_ID = "com_jalbebex_p2p_P2pService_extra_p2p_channel_reg_id";
    public static final String P2P_CHANNEL_EXTRA_P2P_CHANNEL_STATUS = "com_jalbebex_p2p_P2pService_extra_p2p_channel_status";
    /**
     * Created once per process in onCreate and reused by later service instances; its callback
     * stays the instance that created it.
     */
    private static Handler handler;
    private long lastNetworkChangeTime = -1;
    private static boolean started = false;

    private NetworkChangeReceiver networkReceiver = null;

    public P2pService() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("P2pService", "P2p service on created");
        initReservedClient();
        BackgroundRunner.runInBackground(new Runnable() {
            @Override
            public void run() {
            }
        });
        if (handler == null) {
            handler = new Handler(this);
        }

        networkReceiver = new NetworkChangeReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction("P2pManager_action_camera_list_changed");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("P2pService", "P2p service destroyed");
        unregisterReceiver(networkReceiver);
        // Client teardown runs in the background while the reserved client is released on this
        // thread, so the two may finish in either order.
        BackgroundRunner.runInBackground(new Runnable() {
            @Override
            public void run() {
                destroyAndClearClients();
            }
        });
        releaseReservedClient();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, passing a null
        // intent, which this method ignores.
        return START_STICKY;
    }

    /**
     * Returns the first client whose registration id matches regId ignoring case, or null; an
     * empty regId or empty list returns null without taking the lock.
     */
    public static P2pClient findClient(String regId) {
        P2pClient p2pClient = null;
        if (clients != null && clients.size() > 0 && !TextUtils.isEmpty(regId)) {
            readLock.lock();
            try {
                for (P2pClient p2p : clients) {
                    if (regId.equalsIgnoreCase(p2p.getRegistrationId())) {
                        p2pClient = p2p;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                readLock.unlock();
            }
        }
        return p2pClient;
    }

    /**
     * The write lock covers only starting the teardown threads, since destroyClient returns at
     * once; unlike destroyAndClearClients, the clients stay in the list.
     */
    public static void destroyAllClients() {
        writeLock.lock();
        try {
            if (clients != null && clients.size() > 0) {
                for (P2pClient client : clients) {
                    destroyClient(client);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    public static void destroyAndClearClients() {
        writeLock.lock();
        try {
            if (clients != null && clients.size() > 0) {
                for (P2pClient client : clients) {
                    destroyClient(client);
                }
                clients.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Each call starts its own thread, so destroy work can overlap and callers cannot wait for it
     * to finish.
     */
    public static void destroyClient(final P2pClient client) {
        if (client != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    client.destroy();
                }
            }).start();
        }
    }

    /**
     * Destroys the client found for regId and recreates its STUN client when shouldTryP2p allows.
     * If that leaves no registration id, a code-0 message carrying regId is posted 5000 ms later,
     * and handleMessage calls this method again on a background thread.
     */
    public static void initClient(String regId) {
        P2pClient client = findClient(regId);
        if (client == null) {
            Log.i("P2pService", "Init new p2p client " + regId);
        } else {
            Log.i("P2pService", "Re-init old p2p client " + regId);
            client.destroy();
        }

        if (client != null) {
            if (client.shouldTryP2p()) {
                client.initStunClient();
                // Retry later only when the client could not register
                if (TextUtils.isEmpty(client.getRegistrationId())) {
                    if (handler != null) {
                        Log.i("P2pService", "Init p2p client failed, retry after 5s");
                        handler.sendMessageDelayed(Message.obtain(handler, P2P_CLIENT_RMC_STATUS_DISCONNECTED, regId), 5000);
                    } else {
                        Log.i("P2pService", "Init p2p client failed, sHandler is null");
                    }
                }
            } else {
                Log.i("P2pService", "P2p client " + client.getRegistrationId() + " should try p2p? false, device status? " + client.getDeviceStatus() + ", shouldStop? " + client.isShouldStop() + ", don't re-init it");
            }
        } else {
            Log.i("P2pService", "initP2pClient, p2p client doesn't exist");
        }
    }

    @Override
    public void onAllNetworksDisconnected() {
        BackgroundRunner.runInBackground(new Runnable() {
            @Override
            public void run() {
                destroyAllClients();
            }
        });
    }

    @Override
    public void onNetworkChangeCompleted() {
        Log.d("P2pService", "onNetworkChangeCompleted");
        // The first call only records the time. A call more than 3000 ms after the stored time
        // tears down all clients and rebuilds the reserved client, and closer calls are dropped
        // without moving the stamp. Calls at 0, 2000 and 3500 ms therefore save, drop, then reinit
        // with the stamp set to 3500.
        long now = System.currentTimeMillis();
        if (lastNetworkChangeTime == -1) {
            Log.d("P2pService", "onNetworkChangeCompleted, just save timestamp for the first time");
            lastNetworkChangeTime = now;
        } else if (now - lastNetworkChangeTime > 3000) {
            lastNetworkChangeTime = System.currentTimeMillis();
            Log.d("P2pService", "onNetworkChangeCompleted, reinit p2p clients for all cameras");
            // Destroy all clients
            BackgroundRunner.runInBackground(new Runnable() {
                @Override
                public void run() {
                    destroyAllClients();
                }
            });

            // Re-init reserved client
            BackgroundRunner.runInBackground(new Runnable() {
                @Override
                public void run() {
                    releaseReservedClient();
                    initReservedClient();
                }
            });
        } else {
            Log.d("P2pService", "onNetworkChangeCompleted, maybe duplicate broadcast message");
        }
    }

    @Override
    public void onCameraListChanged() {
        Log.i("P2pService", "P2pService, on camera status changed");
        BackgroundRunner.runInBackground(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    @Override
    public boolean handleMessage(Message msg) {
        // msg.obj must hold the registration id string; both message codes rely on it.
        final String regId = (String) msg.obj;
        switch (msg.what) {
            case P2P_CLIENT_RMC_STATUS_DISCONNECTED: {
                Log.i("P2pService", "Received P2P_CLIENT_RMC_STATUS_DISCONNECTED, regId: " + regId);
                BackgroundRunner.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        initClient(regId);
                    }
                });
                break;
            }

            case P2P_CLIENT_RMC_STATUS_CONNECTED: {
                Log.i("P2pService", "Received P2P_CLIENT_RMC_STATUS_CONNECTED, regId: " + regId);
                Intent intent = new Intent(P2P_CHANNEL_ACTION_STATUS_CHANGED);
                intent.putExtra(P2P_CHANNEL_EXTRA_REG_ID, regId);
                intent.putExtra(P2P_CHANNEL_EXTRA_P2P_CHANNEL_STATUS, true);
                sendBroadcast(intent);
                break;
            }
        }
        // Returning false lets Handler go on to its own handleMessage, which does nothing by
        // default.
        return false;
    }

    public static void releaseReservedClient() {
        reservedLock.writeLock().lock();
        try {
            if (reservedClient != null) {
                reservedClient.destroy();
                reservedClient = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reservedLock.writeLock().unlock();
        }
    }

    public static void initReservedClient() {
        Log.i("P2pService", "Init reserved p2p clients");
        reservedLock.writeLock().lock();
        try {
            // Overwrites reservedClient without destroying a previous one, which is why
            // onNetworkChangeCompleted releases it first; if a later step throws, the field still
            // points at the partly set up client.
            reservedClient = new P2pClient(null);
            reservedClient.setP2pMode(1);
            reservedClient.initStunClient();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            reservedLock.writeLock().unlock();
        }
    }
}
