/*
 * Holds one event with an id, a numeric alert code, an alert name, a timestamp and a value kept as
 * text.
 */
package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;

public class EventItem {

    @SerializedName("id")
    private int id;

    @SerializedName("alert")
    private int alert;

    @SerializedName("value")
    private String value;

    @SerializedName("alert_name")
    private String alertName;

    @SerializedName("time_stamp")
    private String timeStamp;

    public int getAlert() {
        return alert;
    }

    public void setAlert(int alert) {
        this.alert = alert;
    }

    public String getValue() {
        return value;
    }

    public String getAlertName() {
        return alertName;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getId() {
        return id;
    }

    /**
     * A value of "42" gives 42, while null, "abc" or "3.5" all throw from parseInt and give 0. A
     * return of 0 therefore cannot be told apart from an unparsable value.
     */
    public int getIntValue() {
        int i = 0;
        try {
            i = Integer.parseInt(value);
        } catch (Exception ig) {
            // not a number, keep 0
        }
        return i;
    }
}
