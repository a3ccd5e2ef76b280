/*
 * Gives one process-wide key/value store over the app's default SharedPreferences, built lazily
 * from the first context any getInstance call receives. The domain helpers build keys from a
 * prefix plus ids, such as "timestamp_" + type + "_" + id, and read them back with a fixed
 * default, so the default also means nothing was stored. The counters read the stored total and
 * then write the new total with a commit.
 */
package com.jalbebex.smartNursery.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.jalbebex.framework.app.AppContext;

/**
 * Process-wide wrapper over the app's default SharedPreferences. The put/remove methods apply
 * asynchronously; their "2" forms commit at once.
 */
public class SharedPreferenceManager {

    private static SharedPreferenceManager instance;

    private final SharedPreferences preferences;

    private SharedPreferenceManager(Context context) {
        // The application context is kept instead of the caller's, so the singleton does not keep
        // an activity alive.
        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * After the first call the context argument is ignored, and the instance made first serves
     * every caller.
     */
    public static synchronized SharedPreferenceManager getInstance(Context context) {
        if (instance == null) {
            instance = new SharedPreferenceManager(context);
        }
        return instance;
    }

    /**
     * Uses the context held by AppContext when no instance was created with a context yet.
     */
    public static synchronized SharedPreferenceManager getInstance() {
        if (instance == null) {
            instance = new SharedPreferenceManager(AppContext.getContext());
        }
        return instance;
    }

    public String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }

    public String getStringOrEmpty(String key) {
        return preferences.getString(key, "");
    }

    /**
     * An empty stored string counts as missing: with "" stored, getStringOrDefault(key, "x")
     * returns "x", while getString(key, "x") returns "".
     */
    public String getStringOrDefault(String key, String defaultValue) {
        String value = preferences.getString(key, null);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public String getApiKey() {
        return preferences.getString("api_key", null);
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void putString(String key, String value) {
        // apply changes the in-memory values at once and writes to disk in the background, so a
        // read straight after sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public void putString2(String key, String value) {
        // commit writes to disk before returning; its boolean success result is dropped here.
        preferences.edit().putString(key, value).commit();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void putInt2(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    public void putLong(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putBoolean2(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }

    public void remove2(String key) {
        preferences.edit().remove(key).commit();
    }

    /**
     * Media-list timestamp of a media type on one device (or account).
     */
    public void setTimestamp(int type, String id, int timestamp) {
        // Key example: type 2 and id "abc" give "timestamp_2_abc", the same entry that
        // setScopedInt("timestamp_2", "abc", v) writes.
        putInt2("timestamp_" + type + "_" + id, timestamp);
    }

    public int getTimestamp(int type, String id) {
        // -1 means no timestamp was ever stored for this type and id.
        return getInt("timestamp_" + type + "_" + id, -1);
    }

    /**
     * An int kept per scope (e.g. media type) and id (e.g. device mac).
     */
    public void setScopedInt(String scope, String id, int value) {
        putInt2(scope + "_" + id, value);
    }

    public int getScopedInt(String scope, String id) {
        // Missing entries read as 0, unlike getTimestamp's -1.
        return getInt(scope + "_" + id, 0);
    }

    public void setMusicVersion(String type, String mac, String version) {
        putString2("music_version_" + type + "_" + mac, version);
    }

    public void setMusicVersion(String type, String mac, int version) {
        // The number is stored as text, so 12 becomes "12" and getMusicVersion returns a string
        // either way.
        setMusicVersion(type, mac, String.valueOf(version));
    }

    public String getMusicVersion(String type, String mac) {
        return getString("music_version_" + type + "_" + mac, null);
    }

    public boolean isAudioDebugMode() {
        return getBoolean("audio_debug_mode", false);
    }

    /**
     * Time (ms) the air-filter change warning was last handled for a device; 0 when not set.
     */
    public void setAirFilterChange(String deviceKey, long time) {
        putLong("air_filter_change_" + deviceKey, time);
    }

    public long getAirFilterChange(String deviceKey) {
        return getLong("air_filter_change_" + deviceKey, 0L);
    }

    public void setUvLightExpired(String deviceKey, long time) {
        putLong("uv_light_expired_" + deviceKey, time);
    }

    public long getUvLightExpired(String deviceKey) {
        return getLong("uv_light_expired_" + deviceKey, 0L);
    }

    /**
     * Whether the hint screens of a model (by model-code prefix) are still to be shown.
     */
    public void setHintShown(String model, boolean show) {
        putBoolean2("hint_" + model, show);
    }

    public void addHumidifier(int count) {
        // Adds count to the stored total, which counts as 0 when absent, and commits it; a
        // negative count lowers it, so 3 stored plus -1 leaves 2.
        putInt2("humidifier_count", getInt("humidifier_count", 0) + count);
    }

    public void addDoorSensor(int count) {
        putInt2("door_sensor_count", getInt("door_sensor_count", 0) + count);
    }
}
