/*
 * Maps a JSON reply onto an object with Gson, binding each field to the JSON key named in its
 * @SerializedName annotation.
 */
package com.jalbebex.smartNursery.audioMonitoring.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.logging.AppLog;

public class ResponseEntry {
    @SerializedName("error")
    private int error;
    @SerializedName("name")
    private String name;
    @SerializedName("pos")
    private int pos;
    @SerializedName("type")
    private String type;

    public int getError() {
        return error;
    }

    public String getName() {
        return name;
    }

    public int getPos() {
        return pos;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns null when Gson throws, after logging the exception, and Gson also yields null for
     * null or empty input. Keys absent from the JSON leave the Java defaults: 0 for error and pos,
     * null for name and type.
     */
    public static ResponseEntry parse(String response)
    {
        ResponseEntry entry = null;
        try
        {
            entry = new Gson().fromJson(response, ResponseEntry.class);
        }
        catch (Exception ex)
        {
            AppLog.error("Parser", ex.toString());
        }

        return entry;
    }
}
