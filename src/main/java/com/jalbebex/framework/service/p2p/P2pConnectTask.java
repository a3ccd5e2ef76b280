/*
 * Sets up a P2P camera session off the UI thread through Android's AsyncTask. Chained setters fill
 * in the uid, camera id, stream mode and callbacks, and startLocal or startRelay fixes the mode
 * and calls execute. The background step, runConnect, asks the shared P2pSessionManager singleton
 * to create a local, remote or relay session and hands it both callbacks. Every setter must run
 * before start, because the fields are read on the background thread, and like any AsyncTask an
 * instance can be executed only once.
 */
package com.jalbebex.framework.service.p2p;

import android.os.AsyncTask;
import android.util.Log;

import com.calrizo.jstun_android.P2pClient;

public class P2pConnectTask extends AsyncTask {

    private static final String TAG = P2pConnectTask.class.getSimpleName();

    /**
     * Taken from P2pSessionManager.getInstance() in the constructor, so every task talks to the
     * same manager.
     */
    private P2pSessionManager manager;

    private String cameraId;
    private String uid;

    /**
     * Chooses the session type in runConnect. A null value falls into the relay branch there.
     */
    private StreamMode streamMode;

    private P2pResponseListener callback;
    private ResultCallback<P2pClient> clientCallback;

    private P2pClient client = null;
    /**
     * Set through setStopped, possibly from another thread. runConnect reads it only after the
     * session request has been issued.
     */
    private boolean stopped;

    public P2pConnectTask() {
        manager = P2pSessionManager.getInstance();
    }

    public P2pConnectTask setClientCallback(ResultCallback<P2pClient> clientCallback) {
        this.clientCallback = clientCallback;
        return this;
    }

    public P2pConnectTask setCallback(P2pResponseListener callback) {
        this.callback = callback;
        return this;
    }

    public P2pConnectTask setCameraId(String cameraId) {
        this.cameraId = cameraId;
        return this;
    }

    public P2pConnectTask setStreamMode(StreamMode streamMode) {
        this.streamMode = streamMode;
        return this;
    }

    public void startRelay() {
        setStreamMode(StreamMode.RELAY);
        // The empty String array is the single varargs element, so doInBackground receives a
        // String[] and its cast succeeds.
        execute(new String[]{});
    }

    public void startLocal() {
        setStreamMode(StreamMode.LOCAL);
        execute(new String[]{});
    }

    /**
     * Ignores params and returns false on every path, so onPostExecute always sees false.
     */
    protected Boolean runConnect(String... params) {

        if (streamMode == StreamMode.LOCAL) {

            manager.createLocalSession(uid, cameraId, callback, clientCallback);

        } else if (streamMode == StreamMode.REMOTE) {

            manager.createRemoteSession(uid, cameraId, callback, clientCallback);
        } else {

            // Reached for RELAY and for an unset mode. This branch passes no camera id, only the
            // uid.
            manager.createRelaySession2(uid, callback, clientCallback);
        }

        Log.d(TAG, "doInBackground - stop immediately :" + stopped);
        // Checked after session creation, so a stop request cannot cancel the manager call itself.
        // It can only destroy a client held by this task.
        if (stopped) {
            if (client != null) {
                client.destroy();
            }
        }

        return false;
    }

    protected void handleResult(Boolean result) {
        // Forwards to AsyncTask's own onPostExecute and adds no further handling of the result.
        super.onPostExecute(result);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return runConnect((String[]) objects);
    }

    @Override
    protected void onPostExecute(Object object) {
        handleResult((Boolean) object);
    }


    public void setStopped(boolean stop) {
        stopped = stop;
    }

    public P2pConnectTask setUid(String uid) {
        this.uid = uid;
        return this;
    }

    public static enum StreamMode {
        LOCAL, RELAY, REMOTE
    }

}
