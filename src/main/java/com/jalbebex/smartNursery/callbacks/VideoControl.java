package com.jalbebex.smartNursery.callbacks;

import com.jalbebex.framework.service.p2p.P2pConnectTask;

/**
 * Use to manipulate media view
 */

public interface VideoControl {
    /**
     * Seek to time
     *
     * @param timeMS target time
     */
    void seekTo(long timeMS);

    /**
     * Set video render region
     */
    void setRegion(P2pConnectTask.StreamMode mode, float backgroundLeft, float backgroundTop, float backgroundRight, float backgroundBottom);

    /**
     * Release the canvas
     */
    void release();
}
