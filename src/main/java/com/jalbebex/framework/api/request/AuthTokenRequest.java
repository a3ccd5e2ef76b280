/*
 * Passes an API key to the base class and keeps a registration id beside it. When Gson is built to
 * honour @Expose, the id is never written to or read from the JSON body.
 */
package com.jalbebex.framework.api.request;

import com.google.gson.annotations.Expose;
import com.jalbebex.framework.api.base.ApiKeyBase;

public class AuthTokenRequest extends ApiKeyBase {

    @Expose(serialize = false, deserialize = false)
    private String registrationId;

    public AuthTokenRequest(String apiKey, String device) {
        super(apiKey);
        this.registrationId = device;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    @Override
    public String toString() {
        return "auth token: " + getApiKey() + ", regId: " + registrationId;
    }
}
