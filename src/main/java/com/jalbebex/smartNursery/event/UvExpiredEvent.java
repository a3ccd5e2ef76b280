package com.jalbebex.smartNursery.event;

/**
 * An air purifier's UV bulb has expired; implemented by the event posted for it (SessionInfo).
 */
public interface UvExpiredEvent {
    String getRegId();
}
