/*
 * Builds one P2P session at a time to a camera, in local (0), remote (1) or relay (2) mode. Each
 * create method sets up a P2pClient and sends a get_session_key command through the caller's
 * P2pResponseListener. Its reply callback applies the returned parameters, starts the RMC client
 * and hands the client or an error to the ResultCallback. The instance is a process-wide singleton
 * created by init, and the create methods share its mode, address and client fields, so a newer
 * call replaces what an older call's pending callback will see.
 */
package com.jalbebex.framework.service.p2p;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;
import android.util.Log;

import com.jalbebex.framework.logging.AppLog;
import com.calrizo.jstun_android.P2pClient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class P2pSessionManager {
    /**
     * Set once by init, which is not synchronized; getInstance returns null until init has run.
     */
    private static P2pSessionManager instance = null;
    private Context context = null;

    /**
     * Taken from P2pSessionHelper.getMacAddress and joined with the current millisecond time to
     * name each requested stream, as in prefix_1234.
     */
    private String streamPrefix = null;
    private int sessionMode = 1;
    private String destIp = null;
    private String localAddress = null;
    private String registrationId = null;
    private boolean alwaysSendAccess = false;
    private boolean pendingFlag = false;
    /**
     * Replaced by each create call; the reply callbacks read this field, not a local copy.
     */
    private P2pClient p2pClient = null;

    private Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
    private boolean closed = false;
    private ReentrantReadWriteLock sessionLock = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock.ReadLock readLock = sessionLock.readLock();
    private ReentrantReadWriteLock.WriteLock writeLock = sessionLock.writeLock();

    private P2pSessionManager(Context context) {
        this.context = context;
        streamPrefix = P2pSessionHelper.getMacAddress();
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new P2pSessionManager(context);
        }
    }

    public static synchronized P2pSessionManager getInstance() {
        return instance;
    }

    /**
     * mode is the sessionMode of the failing create call. errorCode is the negative
     * applySessionParams result, or -1 where RMC or STUN setup fails.
     */
    public static class SessionException extends Exception {
        private int mode;
        private int errorCode;

        public SessionException(String detailMessage, int mode, int errorCode) {
            super(detailMessage);
            this.mode = mode;
            this.errorCode = errorCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public int getMode() {
            return mode;
        }

    }

    /**
     * Relay mode builds its client directly in mode 2 rather than through createClient, and asks
     * for a key with version 1. A negative applySessionParams result fails with
     * SessionException(mode 2, r), while an RMC init failure fails with a plain Throwable.
     */
    public void createRelaySession2(String regId, P2pResponseListener listener,
            final ResultCallback<P2pClient> callback) {
        AppLog.debug("P2pManagerLite", "createRelaySession() >> regId: " + regId);
        sessionMode = 2;
        registrationId = regId;
        p2pClient = new P2pClient(null);
        p2pClient.setP2pMode(2);
        p2pClient.initStunClient();
        if (p2pClient != null) {
            p2pClient.setRegistrationId(registrationId);
            // Gives the RMC channel the same socket descriptor the client already holds.
            p2pClient.getRmcChannel().setSockFd(p2pClient.getSockFd());
        }
        // Expands to get_session_key&mode=relay&version=1.
        String command = String.format(Locale.ENGLISH, "get_session_key&mode=relay&version=%d", 1);
        AppLog.debug("P2pManagerLite", "send command: " + command);
        // The listener later delivers the camera's reply string or an error; nothing here waits
        // for it, so this method returns before the session exists.
        listener.onResponse(command, new ResultCallback<String>() {
            @Override
            public void onResult(Throwable error, String s) {
                AppLog.debug("P2pManagerLite", "Relay String res: " + s);
                if (error == null) {
                    int r = P2pSessionHelper.applySessionParams(p2pClient, s);
                    AppLog.debug("P2pManagerLite", "Create p2p session, return code: " + r);
                    if (r >= 0) {
                        boolean isSuccess = p2pClient.initRmcClient();
                        AppLog.debug("P2pManagerLite", "Init p2p session, isSuccess? " + isSuccess);
                        if (isSuccess) {
                            callback.onResult(error, p2pClient);
                        } else {
                            error = new Throwable("Create relay session failed");
                            callback.onResult(error, null);
                        }
                    } else {
                        error = new SessionException("Create relay session failed", 2, r);
                        callback.onResult(error, null);
                    }
                } else {
                    callback.onResult(error, null);
                }
            }
        });
    }

    /**
     * Remote mode advertises the STUN public address, sending
     * get_session_key&mode=remote&port1=<public port>&ip=<public ip>&streamname=<prefix>_<ms>.
     * When the STUN client is not valid, no command is sent and the callback gets
     * SessionException(1, -1).
     */
    public void createRemoteSession(String regId, String destIp,
            P2pResponseListener listener,
            final ResultCallback<P2pClient> callback) {
        sessionMode = 1;
        this.destIp = destIp;
        registrationId = regId;
        alwaysSendAccess = true;
        pendingFlag = false;
        p2pClient = P2pSessionHelper.createClient(1);
        p2pClient.setRegistrationId(registrationId);
        p2pClient.setDestIp(this.destIp);
        p2pClient.setCameraMac(ParamParser.extractId(regId));
        String ip = p2pClient.getStunClient().getPublic_ip();
        int port = p2pClient.getStunClient().getPublic_port();
        String command = String.format(Locale.ENGLISH, "get_session_key&mode=remote&port1=%d&ip=%s&streamname=%s",
                port, ip, streamPrefix + "_" + System.currentTimeMillis());
        if (p2pClient != null && p2pClient.isStunClientValid()) {

            listener.onResponse(command, new ResultCallback<String>() {
                @Override
                public void onResult(Throwable error, String s) {
                    if (error == null) {
                        int r = P2pSessionHelper.applySessionParams(p2pClient, s);
                        // alwaysSendAccess was just set true, so this runs on every reply, before
                        // the result code is checked.
                        if (alwaysSendAccess) {
                            p2pClient.getRmcChannel().setAlwaysSendAccessStream(true);
                        }
                        if (r >= 0) {
                            // The result of initRmcClient is only logged here; success is reported
                            // whenever the parameters applied.
                            Log.d("P2pManagerLite", "Init old p2p session, isSuccess? " + p2pClient.initRmcClient());
                            callback.onResult(null, p2pClient);
                        } else {
                            error = new SessionException("Create local session failed", 1, r);
                            callback.onResult(error, null);
                        }
                    } else {
                        callback.onResult(error, null);
                    }
                }
            });
        } else {
            SessionException sessionException = new SessionException("Create remote session failed", 1, -1);
            callback.onResult(sessionException, null);
        }
    }

    /**
     * Local mode advertises the Wi-Fi address and the STUN client's local port. Unlike remote
     * mode, it fails with SessionException(0, -1) when initRmcClient returns false, and it does
     * the same when the STUN client is invalid.
     */
    public void createLocalSession(String regId, String destIp,
            P2pResponseListener listener,
            final ResultCallback<P2pClient> callback) {
        sessionMode = 0;
        this.destIp = destIp;
        this.registrationId = regId;
        pendingFlag = false;
        alwaysSendAccess = true;
        p2pClient = P2pSessionHelper.createClient(0);
        p2pClient.setRegistrationId(registrationId);
        p2pClient.setDestIp(this.destIp);
        p2pClient.setCameraMac(ParamParser.extractId(regId));
        String ipAddress = getLocalIpAddress();
        int port = p2pClient.getStunClient().getLocal_port();
        String command = String.format(Locale.ENGLISH, "get_session_key&mode=local&port1=%d&ip=%s&streamname=%s",
                port, ipAddress, streamPrefix + "_" + System.currentTimeMillis());
        AppLog.debug("P2pManagerLite", "cmd: " + command);
        if (p2pClient != null && p2pClient.isStunClientValid()) {
            listener.onResponse(command, new ResultCallback<String>() {
                @Override
                public void onResult(Throwable error, String s) {
                    AppLog.debug("P2pManagerLite", "Local String res: " + s);
                    if (error == null) {
                        int r = P2pSessionHelper.applySessionParams(p2pClient, s);
                        if (alwaysSendAccess) {
                            p2pClient.getRmcChannel().setAlwaysSendAccessStream(true);
                        }
                        if (r >= 0) {
                            boolean isSuccess = p2pClient.initRmcClient();
                            AppLog.debug("P2pManagerLite", "Init old p2p session, isSuccess? " + isSuccess);
                            if (isSuccess) {
                                callback.onResult(null, p2pClient);
                            } else {
                                error = new SessionException("Create local session failed", 0, -1);
                                callback.onResult(error, null);
                            }
                        } else {
                            error = new SessionException("Create local session failed", 0, r);
                            callback.onResult(error, null);
                        }
                    } else {
                        callback.onResult(error, null);
                    }
                }
            });

        } else {
            SessionException sessionException = new SessionException("Create local session failed", 0, -1);
            callback.onResult(sessionException, null);
        }
    }

    /**
     * Formats the Wi-Fi connection's integer IPv4 address as dotted text; with no Wi-Fi connection
     * the integer is 0 and the result is 0.0.0.0.
     */
    public String getLocalIpAddress() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiManager.getConnectionInfo().getIpAddress();
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }
}
