/*
 * Holds a profile's device settings as three strings that Gson maps by their JSON keys. Being
 * Serializable lets UserProfile store the whole object in one serialized database column.
 */
package com.jalbebex.smartNursery.thermometer.calendar;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class ProfileSettings implements Serializable {

    @DatabaseField
    @SerializedName("device_profile_id")
    private String deviceProfileId;

    @DatabaseField
    @SerializedName("device_id")
    private String deviceId;

    /**
     * Kept as a String, as it is copied straight from the profile settings map.
     */
    @DatabaseField
    @SerializedName("IS_ACCOUNT_PROFILE")
    private String isAccountProfile;

    public void setDeviceProfileId(String deviceProfileId) {
        this.deviceProfileId = deviceProfileId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setIsAccountProfile(String isAccountProfile) {
        this.isAccountProfile = isAccountProfile;
    }
}
