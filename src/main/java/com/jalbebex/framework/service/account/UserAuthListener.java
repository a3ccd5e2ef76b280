/*
 * Callback through which UserAuthService reports each request outcome as one of the UserEvent
 * values plus a string payload.
 */
package com.jalbebex.framework.service.account;

public interface UserAuthListener {

    enum UserEvent {
        USER_REGISTERATION_SUCESS,
        USER_REGISTRATION_FAILURE,
        USER_LOGIN_SUCESS,
        USER_LOGIN_FAILURE,
        USER_LOGIN_FORBIDDEN,
        USER_ACCOUNT_STATUS_UPDATE,
        USER_CHANGEPASSWORD_SUCCESS,
        USER_CHANGEPASSSWORD_FAILURE,
        USER_FORGETPASSWORD_SUCCESS,
        USER_FORGETPASSWORD_FAILURE
    }

    /**
     * Depending on the event, data is a JSON string, a raw server body, a toString() value, or
     * "Error without reason".
     */
    void onEvent(UserEvent event, String data);
}
