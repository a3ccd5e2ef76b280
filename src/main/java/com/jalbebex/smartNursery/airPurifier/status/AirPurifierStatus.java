/*
 * Holds an air purifier's last reported state as integer fields, filled from the JSON stored under
 * the "get_sys_info" key of the inherited properties map. reset() refreshes every field from that
 * JSON. reset4() forces a default offline state and marks the device unavailable. The getters
 * expose the values, some of them through overridden accessors such as getCount, getId and
 * getRegId.
 */
package com.jalbebex.smartNursery.airPurifier.status;

import android.text.TextUtils;

import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.audioMonitoring.model.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class AirPurifierStatus extends ProfileItem implements DeviceInfo {

	private int power;
	private int fanSpeed;
	private int timerLeftHour;
	private int timerLeftMinute;
	private int filterTimer;
	private int otaStatus;
	private int airQuality;
	private int uvBulb;
	private int uvBulbTimer;
	private int nlightLevel;
	private int buzzer;
	private int childLock;
	private int operateTime;
	private String ipl;

	public AirPurifierStatus(com.jalbebex.framework.api.response.DeviceInfo device, Callback callback) {
		super(device, callback);
	}

	@Override
	public void reset() {
		try {
			// Only this constructor can throw here, because optInt and optString do not. On
			// malformed JSON the catch leaves every field at its previous value.
			JSONObject json = new JSONObject(properties.get("get_sys_info"));
			// Each missing or non-numeric key falls back to 0.
			power = json.optInt("power", 0);
			fanSpeed = json.optInt("fan_speed", 0);
			timerLeftHour = json.optInt("timer_left_hour", 0);
			timerLeftMinute = json.optInt("timer_left_minute", 0);
			filterTimer = json.optInt("filter_timer", 0);
			otaStatus = json.optInt("ota_status", 0);
			airQuality = json.optInt("air_quality", 0);
			uvBulb = json.optInt("uv_bulb", 0);
			uvBulbTimer = json.optInt("uv_bulb_timer", 0);
			nlightLevel = json.optInt("nlight_level", 0);
			buzzer = json.optInt("buzzer", 0);
			childLock = json.optInt("child_lock", 0);
			operateTime = json.optInt("operate_time", 0);
			String value = json.optString("ipl", null);
			// A missing or empty "ipl" keeps the previous ipl instead of blanking it, so one
			// partial report does not erase a known value.
			this.ipl = TextUtils.isEmpty(value) ? ipl : value;

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void reset4() {
		power = 0;
		fanSpeed = 0;
		timerLeftHour = 0;
		timerLeftMinute = 0;
		filterTimer = 0;
		otaStatus = 0;
		airQuality = 0;
		uvBulb = 0;
		uvBulbTimer = 0;
		nlightLevel = 0;
		// Unlike the other fields, buzzer is set to 1, not 0.
		buzzer = 1;
		childLock = 0;
		operateTime = 0;
		com.jalbebex.framework.api.response.DeviceInfo device = getDevice();
		// Marks the shared device object unavailable, so code reading it sees the purifier as
		// offline after this reset.
		device.setAvailable(false);
	}

	@Override
	public int getCount() {
		// Returns the power value through the overridden count accessor.
		return power;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getFanSpeed() {
		return fanSpeed;
	}

	public void setFanSpeed(int fanSpeed) {
		this.fanSpeed = fanSpeed;
	}

	public int getTimerLeftHour() {
		return timerLeftHour;
	}

	public void setTimerLeftHour(int timerLeftHour) {
		this.timerLeftHour = timerLeftHour;
	}

	public int getTimerLeftMinute() {
		return timerLeftMinute;
	}

	public void setTimerLeftMinute(int timerLeftMinute) {
		this.timerLeftMinute = timerLeftMinute;
	}

	public int getFilterTimer() {
		return filterTimer;
	}

	public void setFilterTimer(int filterTimer) {
		this.filterTimer = filterTimer;
	}

	public int getAirQuality() {
		return airQuality;
	}

	public void setAirQuality(int airQuality) {
		this.airQuality = airQuality;
	}

	public int getUvBulb() {
		return uvBulb;
	}

	public void setUvBulb(int uvBulb) {
		this.uvBulb = uvBulb;
	}

	public int getUvBulbTimer() {
		return uvBulbTimer;
	}

	public void setUvBulbTimer(int uvBulbTimer) {
		this.uvBulbTimer = uvBulbTimer;
	}

	public int getNlightLevel() {
		return nlightLevel;
	}

	@Override
	public int getId() {
		// Returns the buzzer value through the overridden id accessor.
		return buzzer;
	}

	public int getChildLock() {
		return childLock;
	}

	@Override
	public String getRegId() {
		// Returns the ipl string through the overridden registration-id accessor. It stays null
		// until a report carries a non-empty ipl.
		return ipl;
	}
}
