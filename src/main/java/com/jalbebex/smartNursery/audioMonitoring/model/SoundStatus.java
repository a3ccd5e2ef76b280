/*
 * Gson model of a sound status JSON object. The keys "error", "name", "setup", "size", "mode" and
 * "timestamp" map onto read-only fields, and the "name" key fills a list of strings. Instances
 * come only from parse, because there are no setters or public constructor arguments.
 */
package com.jalbebex.smartNursery.audioMonitoring.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.logging.AppLog;

import java.util.List;

public class SoundStatus {
    @SerializedName("error")
    private int error;

    @SerializedName("name")
    private List<String> names;

    @SerializedName("setup")
    private int setup;

    @SerializedName("size")
    private int size;

    @SerializedName("mode")
    private int mode;

    @SerializedName("timestamp")
    private int timestamp;

    public int getError() {
        return error;
    }

    public List<String> getNames() {
        return names;
    }

    public int getSetup() {
        return setup;
    }

    public int getSize() {
        return size;
    }

    public int getMode() {
        return mode;
    }

    public int getTimestamp() {
        return timestamp;
    }

    /**
     * A new Gson is built on each call. Any exception during parsing is logged with its message
     * and swallowed, so callers get null and must check for it before reading fields.
     */
    public static SoundStatus parse(String json) {
        Gson gson = new Gson();
        SoundStatus response = null;
        try {
            response = gson.fromJson(json, SoundStatus.class);
        } catch (Exception e) {
            AppLog.logNavigation("Parse Media list", e.getMessage());
        }
        return response;
    }
}
