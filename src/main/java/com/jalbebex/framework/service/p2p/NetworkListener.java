/*
 * Callbacks the connectivity receiver uses to report disconnects, settled changes and camera-list
 * changes.
 */
package com.jalbebex.framework.service.p2p;

public interface NetworkListener {
    void onAllNetworksDisconnected();

    void onNetworkChangeCompleted();

    void onCameraListChanged();
}
