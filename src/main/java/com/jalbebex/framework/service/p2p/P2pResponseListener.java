/*
 * Callback that receives a P2P response string together with a string result callback.
 */
package com.jalbebex.framework.service.p2p;

public interface P2pResponseListener {
    void onResponse(String responseString, ResultCallback<String> resultCallback);
}
