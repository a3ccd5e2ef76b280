/*
 * Persisted record of one system alarm: the request code that identifies its PendingIntent, the
 * fire time, its kind, and the id of the reminder or appointment it belongs to, so the alarm can
 * be found and cancelled later.
 */
package com.jalbebex.smartNursery.thermometer.calendar;

import com.j256.ormlite.field.DatabaseField;

public class Alarm {

    @DatabaseField(generatedId = true)
    private long id;

    /**
     * Request code passed to PendingIntent.getBroadcast; cancelling needs this same value.
     */
    @DatabaseField
    private int code;

    @DatabaseField
    private long time;

    @DatabaseField
    private String type;

    @DatabaseField
    private String datetime;

    @DatabaseField
    private String objectId;

    @DatabaseField
    private String profileId;

    public void setCode(int code) {
        this.code = code;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getObjectId() {
        return objectId;
    }

    public int getCode() {
        return code;
    }
}
