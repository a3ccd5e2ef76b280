/*
 * Pairs an API key with a device registration id and a name to send. Only name carries its own
 * JSON key. The registration id can be replaced after construction and, when Gson honours @Expose,
 * never enters the JSON body.
 */
package com.jalbebex.framework.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.ApiKeyBase;

public class DeviceNameRequest extends ApiKeyBase {

    @Expose(serialize = false, deserialize = false)
    private String registrationId;

    @SerializedName("name")
    public String name;

    public DeviceNameRequest(String apiKey, String device) {
        super(apiKey);
        registrationId = device;
    }


    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
