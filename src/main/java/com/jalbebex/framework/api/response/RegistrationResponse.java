/*
 * Reads an id, a registration id and an auth token nested under data. Each getter dereferences
 * data, so all of them need a data object in the JSON.
 */
package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

public class RegistrationResponse extends BaseResponse {

    @SerializedName("data")
    private RegistrationData data;

    public int getId() {
        return data.id;
    }

    public String getRegistrationId() {
        return data.registrationId;
    }

    public String getAuthToken() {
        return data.authToken;
    }

    class RegistrationData {

        @SerializedName("id")
        private int id;

        @SerializedName("registration_id")
        private String registrationId;

        @SerializedName("auth_token")
        private String authToken;
    }
}
