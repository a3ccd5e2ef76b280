/*
 * Holds one device's record as the server sends it: identity, network, firmware, plan and location
 * fields under snake_case keys. Only name, availability and registration id have setters, so the
 * other values stay as parsed from the JSON.
 */
package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DeviceInfo implements Serializable{

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("registration_id")
    private String registrationId;

    @SerializedName("mac_address")
    private String macAddress;

    /**
     * Parsed as a float, so a time zone such as 5.5 keeps its fraction, unlike the string sent in
     * DeviceRegistrationRequest.
     */
    @SerializedName("time_zone")
    private float timeZone;

    /**
     * Stays false when is_available is absent from the JSON.
     */
    @SerializedName("is_available")
    private boolean available;

    @SerializedName("device_model_id")
    private int deviceModelId;

    @SerializedName("firmware_version")
    private String firmwareVersion;

    /**
     * firmwareStatus, planId, hostSsid, hostRouter, mqttTopicCode and derivedKey have no getters;
     * in this class only toString reads them.
     */
    @SerializedName("firmware_status")
    private int firmwareStatus;

    @SerializedName("plan_id")
    private String planId;

    @SerializedName("registration_at")
    private String registrationAt;

    @SerializedName("host_ssid")
    private String hostSsid;

    @SerializedName("host_router")
    private String hostRouter;

    @SerializedName("mqtt_topic_code")
    private String mqttTopicCode;

    @SerializedName("derived_key")
    private String derivedKey;

    @SerializedName("device_location")
    private DeviceLocation deviceLocation;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public float getTimeZone() {
        return timeZone;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public int getDeviceModelId() {
        return deviceModelId;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getRegistrationAt() {
        return registrationAt;
    }

    public DeviceLocation getDeviceLocation() {
        return deviceLocation;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Lists most string fields but leaves out id, time zone, availability, model id, registration
     * time and location.
     */
    @Override
    public String toString() {
        return "{ Name :- " + name + ", and registration id :- " + registrationId+ ", and mac address :- "+ macAddress
                +", and firmware version :- "+ firmwareVersion +", and firmware status :- "+ firmwareStatus +", and plan id :- "+ planId
                +", and host router :- "+hostRouter +", and host ssid :- "+hostSsid +", and mqtt topic code :- "+mqttTopicCode
                +", and derived key:- "+ derivedKey+ "} ";
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }
}
