/*
 * Holds a humidifier's last reported state as int fields, plus the String ipl, that Gson can fill
 * by their snake_case keys or that updateFromJson can overwrite from a raw JSON string. Each
 * successful updateFromJson call rewrites every int field, with absent keys becoming 0, while ipl
 * keeps its old value unless the update carries a non-empty one. setOffline zeroes the same int
 * fields and marks the wrapped device unavailable but leaves ipl alone. The inherited getters
 * getCount, getId and getRegId return power, buzzer and ipl respectively.
 */
package com.jalbebex.smartNursery.adapter;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.smartNursery.audioMonitoring.model.DeviceInfo;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class HumidifierStatus extends ProfileItem implements DeviceInfo, Serializable {
    @SerializedName(value = "power")
    private int power;
    @SerializedName(value = "mist_level")
    private int mistLevel;
    @SerializedName(value = "timer")
    private int timer;
    @SerializedName(value = "filter_timer")
    private int filterTimer;
    @SerializedName(value = "hum_measure")
    private int humMeasure;
    @SerializedName(value = "low_water")
    private int lowWater;
    @SerializedName(value = "hot_mist")
    private int hotMist;
    @SerializedName(value = "air_purification")
    private int airPurification;
    @SerializedName(value = "baby_mode")
    private int babyMode;
    @SerializedName(value = "hum_set")
    private int humSet;
    @SerializedName(value = "controlling_hum")
    private int controllingHum;
    @SerializedName(value = "nlight_level")
    private int nlightLevel;
    @SerializedName(value = "buzzer")
    private int buzzer;
    @SerializedName(value = "timer_left_hour")
    private int timerLeftHour;
    @SerializedName(value = "timer_left_minute")
    private int timerLeftMinute;
    /**
     * ipl is the only String field and the only one updateFromJson can leave unchanged.
     */
    @SerializedName(value = "ipl")
  private String ipl;

    /**
     * All fields start at 0 or null until updateFromJson or a Gson fill runs.
     */
    public HumidifierStatus(com.jalbebex.framework.api.response.DeviceInfo device, Callback callback) {
        super(device, callback);
    }

    /**
     * Only the JSONObject constructor can throw here, so malformed input changes no field, while
     * valid JSON such as {"power":1} sets power to 1 and every other int field to 0.
     */
    public void updateFromJson(String jsonString) {
    try {
      JSONObject jsonObject = new JSONObject(jsonString);
      power = jsonObject.optInt("power", 0);
      mistLevel = jsonObject.optInt("mist_level", 0);
      timer = jsonObject.optInt("timer", 0);
      filterTimer = jsonObject.optInt("filter_timer", 0);
      humMeasure = jsonObject.optInt("hum_measure", 0);
      lowWater = jsonObject.optInt("low_water", 0);
      hotMist = jsonObject.optInt("hot_mist", 0);
      airPurification = jsonObject.optInt("air_purification", 0);
      babyMode = jsonObject.optInt("baby_mode", 0);
      humSet = jsonObject.optInt("hum_set", 0);
      controllingHum = jsonObject.optInt("controlling_hum", 0);
      nlightLevel = jsonObject.optInt("nlight_level", 0);
      buzzer = jsonObject.optInt("buzzer", 0);
      timerLeftHour = jsonObject.optInt("timer_left_hour", 0);
      timerLeftMinute = jsonObject.optInt("timer_left_minute", 0);
      // With null as the fallback a missing key yields null, and TextUtils.isEmpty treats both
      // null and "" as empty.
      String tmp = jsonObject.optString("ipl", null);
      // keep the previous value when the update carries no ipl
      this.ipl = TextUtils.isEmpty(tmp)? this.ipl : tmp;
    } catch (JSONException e) {
      // The failure is only printed, so the caller cannot tell that nothing was updated.
      e.printStackTrace();
    }
    }

    /**
     * ipl is not cleared, so getRegId still returns the last value after the device goes offline.
     */
    public void setOffline() {
        power = 0;
        mistLevel = 0;
        timer = 0;
        filterTimer = 0;
        humMeasure = 0;
        lowWater = 0;
        hotMist = 0;
        airPurification = 0;
        babyMode = 0;
        humSet = 0;
        controllingHum = 0;
        nlightLevel = 0;
        buzzer = 0;
        timerLeftHour = 0;
        timerLeftMinute = 0;
        getDevice().setAvailable(false);
    }

    /**
     * Only power, mistLevel and timer have setters; the other fields change only through
     * updateFromJson or setOffline.
     */
    public void setPower(int power) {
        this.power = power;
    }

    public void setMistLevel(int mistLevel) {
        this.mistLevel = mistLevel;
    }

    public void setTimer(int timer) {
        this.timer = timer;
    }

    /**
     * Returns the power field, which HumidifierViewHolder reads as 0 for off, 1 for on and -1 for
     * a timeout.
     */
    @Override
    public int getCount() {
        return power;
    }

    public int getMistLevel() {
        return mistLevel;
    }

    public int getTimer() {
        return timer;
    }

    public int getFilterTimer() {
        return filterTimer;
    }

    public int getHumMeasure() {
        return humMeasure;
    }

    public int getLowWater() {
        return lowWater;
    }

    public int getHotMist() {
        return hotMist;
    }

    public int getAirPurification() {
        return airPurification;
    }

    public int getBabyMode() {
        return babyMode;
    }

    public int getHumSet() {
        return humSet;
    }

    /**
     * Returns the field filled from the controlling_hum key.
     */
    public int getHumidityMode() {
        return controllingHum;
    }

    public int getNlightLevel() {
        return nlightLevel;
    }

    /**
     * Returns the buzzer field.
     */
    @Override
    public int getId() {
        return buzzer;
    }

    public int getTimerLeftHour() {
        return timerLeftHour;
    }

    public int getTimerLeftMinute() {
        return timerLeftMinute;
    }

    /**
     * Returns ipl, which stays null until an update carries a non-empty value.
     */
    @Override
    public String getRegId() {
        return ipl;
    }
}
