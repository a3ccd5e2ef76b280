/*
 * Sign-up form values read by UserAuthService.register: email, password, confirmation and name.
 * Name is taken straight from the package-private field because it has no getter. Password and
 * confirmation are passed on separately and are not compared here.
 */
package com.jalbebex.framework.service.account;

public class RegistrationInfo {
    String email;
    String password;

    String name;
    String confirmation;
    String locale;

    public void setName(String name) {
        this.name = name;
    }

    public void setPassword(String p){
        this.password = p;
    }

    public String getPassword()
    {
        return password;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public void setConfirmation(String cPassword) {
        this.confirmation = cPassword;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
