/*
 * Email and password pair that UserAuthService.login passes unchanged into a LoginRequest; either
 * may be null if never set.
 */
package com.jalbebex.framework.service.account;

public class Credentials {

    String email;
    String password;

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
}
