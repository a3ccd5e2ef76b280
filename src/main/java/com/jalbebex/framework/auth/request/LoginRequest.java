/*
 * Login body: Gson writes the constructor's two values as the JSON fields "login" and "password".
 */
package com.jalbebex.framework.auth.request;

import com.google.gson.annotations.SerializedName;

public class LoginRequest {

    @SerializedName("login")
    private String login;

    @SerializedName("password")
    private String password;

    public LoginRequest(String login, String password) {
        this.login = login;
        this.password = password;
    }
}
