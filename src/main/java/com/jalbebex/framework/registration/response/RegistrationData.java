/*
 * Registration record the backend returns under "data". Gson fills the private fields by their
 * snake_case keys, including the sns_endpoint value and the device's registration id. The fields
 * are exposed only through read-only getters. There are no setters or constructor, so values come
 * solely from deserialization.
 */
package com.jalbebex.framework.registration.response;

import com.google.gson.annotations.SerializedName;

public class RegistrationData {

    @SerializedName("id")
    private int appId;

    @SerializedName("name")
    private String appName;

    @SerializedName("software_version")
    private String softwareVersion;

    @SerializedName("notification_type")
    private String notificationType;

    @SerializedName("registration_id")
    private String registrationId;

    @SerializedName("sns_endpoint")
    private String snsEndpoint;

    @SerializedName("device_code")
    private String deviceCode;

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getAppName() {
        return appName;
    }

    public int getAppId() {
        return appId;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public String getSnsEndpoint() {
        return snsEndpoint;
    }
}
