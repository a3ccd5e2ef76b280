/*
 * Request body holding only a "login" field, set before Gson serializes it.
 */
package com.jalbebex.framework.auth.request;

import com.google.gson.annotations.SerializedName;

public class LoginForm {

    @SerializedName("login")
    private String login;

    public void setLogin(String login) {
        this.login = login;
    }
}
