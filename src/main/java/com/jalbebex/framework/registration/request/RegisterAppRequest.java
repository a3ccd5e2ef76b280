/*
 * JSON body for app registration, holding the name, device code and software version under the
 * snake_case keys given by the annotations, with the API key kept in the ApiKeyBase part.
 */
package com.jalbebex.framework.registration.request;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.ApiKeyBase;

public class RegisterAppRequest extends ApiKeyBase{

    @SerializedName("name")
    private String name;

    @SerializedName("device_code")
    private String deviceCode;


    @SerializedName("software_version")
    private String softwareVersion;

    public RegisterAppRequest(String apiKey, String name, String deviceCode, String softwareVersion) {
        super(apiKey);
        this.name = name;
        this.deviceCode = deviceCode;
        this.softwareVersion = softwareVersion;
    }

}
