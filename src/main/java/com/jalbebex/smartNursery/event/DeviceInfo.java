/*
 * Carries a device's name, token and timestamp. Only the name can be read back, since token and
 * timestamp have setters but no getters here.
 */
package com.jalbebex.smartNursery.event;

public class DeviceInfo {
    private String name;
    private String token;
    private long timestamp;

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
}
