/*
 * Callback pair for delivering either a text message or a data payload tagged with an integer.
 */
package com.jalbebex.framework.service.p2p;

public interface P2pEventListener {
    void onMessage(String message);

    void onData(byte[] data, int magicNumber);
}
