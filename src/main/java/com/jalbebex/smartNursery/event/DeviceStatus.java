/*
 * Carries a device's name, token, timestamp and count, and exposes them as an AirQualityEvent.
 */
package com.jalbebex.smartNursery.event;

public class DeviceStatus implements AirQualityEvent {
    private String name;
    private String token;
    private long timestamp;
    private int count;

    public String getName() {
        return name;
    }

    // setters
    public void setName(String name) {
        this.name = name;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * The reported registration id is the name, so setName changes both.
     */
    @Override
    public String getRegId() {
        return name;
    }

    /**
     * The air quality value is the count field, so setCount and getCount work on the same number.
     */
    @Override
    public int getAirQuality() {
        return count;
    }
}
