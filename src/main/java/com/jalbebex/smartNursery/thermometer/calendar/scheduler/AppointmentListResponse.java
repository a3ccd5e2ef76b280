/*
 * Gson response model for a list call: "status", "message" and "data" are read into the fields and
 * the getters return them unchanged, with status left at 0 and the others null when a key is
 * absent.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AppointmentListResponse {
    @SerializedName("status")
    @Expose
    private int status;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("data")
    @Expose
    private List<Appointment> data;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<Appointment> getData() {
        return data;
    }

}
