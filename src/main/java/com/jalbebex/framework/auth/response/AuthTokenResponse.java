package com.jalbebex.framework.auth.response;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

/**
 * Reply of the login call: the user's token under "data". toString gives {"auth-token": token},
 * which is what the login screen reads.
 */
public class AuthTokenResponse extends BaseResponse {

    @SerializedName("data")
    private TokenData data;

    public String getAuthenticationToken() {
        return data != null ? data.authenticationToken : null;
    }

    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        json.addProperty("auth-token", getAuthenticationToken());
        return json.toString();
    }

    class TokenData {

        @SerializedName("authentication_token")
        private String authenticationToken;
    }
}
