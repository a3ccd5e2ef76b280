/*
 * Gson response model holding a single Appointment under "data" beside the "status" and "message"
 * keys; the getters return only what was parsed, and fields keep their defaults when a key is
 * absent.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppointmentResponse {

    @SerializedName("status")
    @Expose
    private int status;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("data")
    @Expose
    private Appointment data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Appointment getData() {
        return data;
    }


}
