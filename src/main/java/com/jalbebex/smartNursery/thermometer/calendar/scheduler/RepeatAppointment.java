/*
 * Holds the repeat rule of one appointment as a numeric type and an until-time string, serialized
 * to JSON via Gson and stored as an ORMLite row keyed by appointment id. The fragment's copy logic
 * treats type 1 as daily, 2 as weekly, 3 as monthly, and 0 and 4 as producing no copies.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class RepeatAppointment implements Serializable {

    @DatabaseField
    @Expose
    @SerializedName("type")
    private int type;

    @DatabaseField
    @Expose
    @SerializedName("until_time")
    private String untilTime;

    /**
     * Table key; it has no Expose or SerializedName annotation and no getter here.
     */
    @DatabaseField(id = true)
    private String appointmentId;

    public RepeatAppointment() {
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUntilTime(String untilTime) {
        this.untilTime = untilTime;
    }

    public int getType() {
        return type;
    }

    public String getUntilTime() {
        return untilTime;
    }

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }


}
