/*
 * Gson fills the status fields through BaseResponse and the account fields into the inner
 * UserData, and each getter returns one field of that object.
 */
package com.jalbebex.framework.auth.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

/**
 * The user account under "data" (register and me.json replies).
 */
public class UserResponse extends BaseResponse {

    @SerializedName("data")
    private UserData data;

    /**
     * Each getter dereferences data directly, so calling one on a reply that has no "data" object
     * throws NullPointerException.
     */
    public String getId() {
        return data.id;
    }

    public String getName() {
        return data.name;
    }

    public String getEmail() {
        return data.email;
    }

    public String getUuid() {
        return data.uuid;
    }

    public String getAuthenticationToken() {
        return data.authenticationToken;
    }

    class UserData {

        @SerializedName("id")
        private String id;

        @SerializedName("name")
        private String name;

        @SerializedName("email")
        private String email;

        @SerializedName("uuid")
        private String uuid;

        @SerializedName("authentication_token")
        private String authenticationToken;
    }
}
