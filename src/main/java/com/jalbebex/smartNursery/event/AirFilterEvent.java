package com.jalbebex.smartNursery.event;

/**
 * An air purifier's filter needs changing; implemented by the event posted for it (DeviceAction).
 */
public interface AirFilterEvent {
    String getRegId();
}
