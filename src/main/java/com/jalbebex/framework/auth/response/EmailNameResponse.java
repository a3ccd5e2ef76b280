package com.jalbebex.framework.auth.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

/**
 * Reply of the change-password call: the account's email and name under "data".
 */
public class EmailNameResponse extends BaseResponse {

    @SerializedName("data")
    private AccountData data;

    @Override
    public String toString() {
        return (data != null) ? "{ email: " + data.email + ", name: " + data.name + " }" : "{}";
    }

    class AccountData {

        @SerializedName("email")
        private String email;

        @SerializedName("name")
        private String name;
    }
}
