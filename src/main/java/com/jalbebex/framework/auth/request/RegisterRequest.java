/*
 * Registration body filled through setters; Gson writes name, email, password and
 * password_confirmation, and by default leaves out any field still null.
 */
package com.jalbebex.framework.auth.request;

import com.google.gson.annotations.SerializedName;

public class RegisterRequest {

    @SerializedName("name")
    private String name;

    @SerializedName("email")
    private String email;

    @SerializedName("password")
    private String password;

    /**
     * Sent exactly as set; nothing in this class compares it with password.
     */
    @SerializedName("password_confirmation")
    private String passwordConfirmation;

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordConfirmation(String passwordConfirmation) {
        this.passwordConfirmation = passwordConfirmation;
    }
}
