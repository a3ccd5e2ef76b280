package com.jalbebex.framework.service.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One row of the local event_table: a device reading or message with its time in milliseconds.
 */
public class Event {

    private int id;

    private String deviceId;

    private String name;

    public String value;

    private long timeStamp;

    private String email;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The day of the time stamp as "dd-MM-yyyy".
     */
    public String getDate() {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date(timeStamp));
    }

    /** The same reading: device, name, value, time and account alike (the row id is left out). */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Event)) {
            return false;
        }
        Event e = (Event) o;
        return timeStamp == e.timeStamp && java.util.Objects.equals(deviceId, e.deviceId)
                && java.util.Objects.equals(name, e.name) && java.util.Objects.equals(value, e.value)
                && java.util.Objects.equals(email, e.email);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(deviceId, name, value, timeStamp, email);
    }
}
