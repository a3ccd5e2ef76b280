/*
 * Mutable holder of account form input that UserAuthService reads for password changes and resets:
 * changePassword uses newPassword, email, password and name, while forgotPassword uses only
 * resetEmail. The fields are package-private, and unset ones stay null.
 */
package com.jalbebex.framework.service.account;

public class AccountRequest {

    String email;
    String password;
    String name;
    String newPassword;
    String resetEmail;

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }


    public void setNewPassword(String password) {
        this.newPassword = password;
    }

    public String getNewPassword() {
        return newPassword;
    }

    /**
     * Kept apart from email: only this value is sent as the login of a forgot-password request.
     */
    public void setResetEmail(String email) {
        this.resetEmail = email;
    }

    public String getResetEmail() {
        return resetEmail;
    }
}
