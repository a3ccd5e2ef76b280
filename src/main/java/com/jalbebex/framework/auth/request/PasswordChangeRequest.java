/*
 * Password change body: Gson writes current_password, password and password_confirmation together
 * with the api_key field it also serializes from ApiKeyBase.
 */
package com.jalbebex.framework.auth.request;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.ApiKeyBase;

public class PasswordChangeRequest extends ApiKeyBase {

    @SerializedName("password_confirmation")
    private String passwordConfirmation;

    @SerializedName("current_password")
    private String currentPassword;

    @SerializedName("password")
    private String password;

    /**
     * The arguments come in an unusual order: confirmation, then current password, then new
     * password, then the key.
     */
    public PasswordChangeRequest(String passwordConfirmation, String currentPassword, String password, String apiKey) {
        super(apiKey);
        this.passwordConfirmation = passwordConfirmation;
        this.currentPassword = currentPassword;
        this.password = password;
    }
}
