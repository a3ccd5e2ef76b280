/*
 * Sends a device's name, registration id, firmware version and time zone under snake_case JSON
 * keys.
 */
package com.jalbebex.framework.api.request;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.ApiKeyBase;

public class DeviceRegistrationRequest extends ApiKeyBase {

    @SerializedName("name")
    public String name;

    @SerializedName("registration_id")
    public String registrationId;

    @SerializedName("firmware_version")
    public String firmwareVersion;

    @SerializedName("time_zone")
    public String timeZone;

    /**
     * No API key is passed, so the base part comes from its no-arg constructor. All four values go
     * straight into public fields, which Gson writes as given.
     */
    public DeviceRegistrationRequest(String name, String registrationId, String firmwareVersion, String timeZone) {
        this.name = name;
        this.registrationId = registrationId;
        this.firmwareVersion = firmwareVersion;
        this.timeZone=timeZone;
    }
}
