/*
 * Sends a file name and a device registration id. No API key is passed, so the base part comes
 * from its no-arg constructor.
 */
package com.jalbebex.framework.api.request;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.ApiKeyBase;

public class FileRegistrationRequest extends ApiKeyBase {

    @SerializedName("fileName")
    public String fileName;

    @SerializedName("registration_id")
    public String registrationId;


    public FileRegistrationRequest(String fileName, String registrationId) {
        this.fileName = fileName;
        this.registrationId = registrationId;
    }
}
