package com.jalbebex.smartNursery.event;

/**
 * An air purifier reported its air quality; implemented by the event posted for it
 * (DeviceStatus).
 */
public interface AirQualityEvent {
    String getRegId();

    int getAirQuality();
}
