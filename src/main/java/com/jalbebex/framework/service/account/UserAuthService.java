/*
 * Wraps UserApi calls for registration, login, forgot-password and change-password, turning each
 * Volley callback into one UserAuthListener event with a string payload. The single listener
 * field, set by setListener and cleared by clearListener, is read only when a response arrives, so
 * events go to whichever listener is set at that moment and are dropped if none is. register and
 * login take a Context, while forgotPassword and changePassword get UserApi through AppContext.
 * Failure payloads differ: register and login send the raw error body, changePassword sends
 * VolleyError.toString() of it, and forgotPassword sends the original error's toString().
 */
package com.jalbebex.framework.service.account;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.auth.request.LoginForm;
import com.jalbebex.framework.auth.request.LoginRequest;
import com.jalbebex.framework.auth.request.PasswordChangeRequest;
import com.jalbebex.framework.auth.request.RegisterRequest;
import com.jalbebex.framework.auth.response.AuthTokenResponse;
import com.jalbebex.framework.auth.response.EmailNameResponse;
import com.jalbebex.framework.registration.response.StatusResponse;
import com.jalbebex.framework.auth.response.UserResponse;
import com.jalbebex.framework.user.api.UserApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This class is oracle for handling different user related activities like Registration, Login, password changes etc,
 * It is wrapper over networking stack and takes care of events form server and deliver to the caller.
 *
 */
public class UserAuthService {

    /**
     * Only one listener is held. Every callback null-checks it because clearListener may run
     * before a response arrives.
     */
    private UserAuthListener listener;

    /** used for invoking Registration
     * @param mContext Application context
     * @param mRegInfo contains information about user, email address and password.
     * */
    public void register(Context mContext,RegistrationInfo mRegInfo){

        // The four values are copied into RegisterRequest as they are, with no null check and no
        // check that password and confirmation match.
        final RegisterRequest regRequest = new RegisterRequest();
        // Each field is read from its own RegistrationInfo value.
        String mname = mRegInfo.name;
        String mEmail = mRegInfo.getEmail();
        String mPassword = mRegInfo.getPassword();
        String mPasswordConfirmation = mRegInfo.getConfirmation();

        regRequest.setName(mname);
        regRequest.setEmail(mEmail);
        regRequest.setPassword(mPassword);
        regRequest.setPasswordConfirmation(mPasswordConfirmation);

        final UserApi sRegUser = UserApi.getInstance(mContext);
        sRegUser.register(regRequest, new Response.Listener<UserResponse>() {
            @Override
            public void onResponse(UserResponse response) {
                // The success payload is a JSON object string with ID, EMAIL, NAME and AUTH_TOKEN
                // keys; org.json leaves out a key whose value is null. A JSONException is only
                // printed, and the partly filled object is still sent, so the success event fires
                // either way.
                JSONObject myObject = new JSONObject();
                try{
                    myObject.put("ID", response.getId());
                    myObject.put("EMAIL", response.getEmail());
                    myObject.put("NAME", response.getName());
                    myObject.put("AUTH_TOKEN", response.getAuthenticationToken());
                }catch (JSONException e1){
                    e1.printStackTrace();
                }
                if (listener != null) {
                    listener.onEvent(UserAuthListener.UserEvent.USER_REGISTERATION_SUCESS, myObject.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // networkResponse is null when no HTTP response came back, such as on a
                    // timeout or lost connection, so this line then throws and the catch sends
                    // "Error without reason" instead.
                    String json = new String(error.networkResponse.data);
                    // The listener gets the raw server body (getMessage): toString would put
                    // "com.android.volley.VolleyError: " before it, and the screen parses it as
                    // JSON for its status.
                    VolleyError serverError = new VolleyError(json);
                    Log.d("ErrorResponse", "Registration error response =" +serverError);
                    if (listener != null) {
                        listener.onEvent(UserAuthListener.UserEvent.USER_REGISTRATION_FAILURE, serverError.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onEvent(UserAuthListener.UserEvent.USER_REGISTRATION_FAILURE, "Error without reason");
                    }
                }
            }
        });
    }

    /** used for invoking login
     * @param mContext Application context
     * @param mCredentials contains information about username and password.
     * */
    public void login(Context mContext,Credentials mCredentials){

        // Email and password go straight from Credentials into the request; nulls are passed on
        // unchanged.
        final LoginRequest loginRequest = new LoginRequest(mCredentials.getEmail(), mCredentials.getPassword());
        UserApi sRegUser = UserApi.getInstance(mContext);
        sRegUser.authenticate(loginRequest, new Response.Listener<AuthTokenResponse>() {
            @Override
            public void onResponse(AuthTokenResponse response) {
                // The success payload is AuthTokenResponse.toString(), so what the listener
                // receives depends on that class's toString.
                if (listener != null) {
                    listener.onEvent(UserAuthListener.UserEvent.USER_LOGIN_SUCESS, response.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // Read first because it picks the event: 403 becomes USER_LOGIN_FORBIDDEN and
                    // every other status becomes USER_LOGIN_FAILURE, both carrying the raw body. A
                    // missing networkResponse throws here and falls into the catch, so timeouts
                    // and connection failures arrive as USER_LOGIN_FAILURE with "Error without
                    // reason".
                    int statusCode = error.networkResponse.statusCode;
                    Log.d("Login", "Status code is  =" + statusCode);
                    String json = new String(error.networkResponse.data);
                    VolleyError serverError = new VolleyError(json);

                    // The raw server body (getMessage), which the screen parses as JSON; toString
                    // would prefix it with "com.android.volley.VolleyError: ".
                    if(statusCode == 403){
                        if (listener != null) {
                            listener.onEvent(UserAuthListener.UserEvent.USER_LOGIN_FORBIDDEN, serverError.getMessage());
                        }
                    }else {
                        if (listener != null) {
                            listener.onEvent(UserAuthListener.UserEvent.USER_LOGIN_FAILURE, serverError.getMessage());
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onEvent(UserAuthListener.UserEvent.USER_LOGIN_FAILURE, "Error without reason");
                    }
                }
            }
        });
    }

    /** used for invoking forgot Password
     * */
    public void forgotPassword(AccountRequest accountRequest){
        // The reset address comes from resetEmail, not email, and is sent as the form's login.
        LoginForm loginForm = new LoginForm();
        loginForm.setLogin(accountRequest.getResetEmail());
        UserApi sRegUser = UserApi.getInstance(AppContext.getContext());
        sRegUser.forgotPassword(loginForm, new Response.Listener<StatusResponse>() {
            @Override
            public void onResponse(StatusResponse response) {
                if (listener != null) {
                    listener.onEvent(UserAuthListener.UserEvent.USER_FORGETPASSWORD_SUCCESS, response.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                    // Unlike the other failures, this sends the VolleyError's own toString(), the
                    // class name plus its message, rather than the server body. No networkResponse
                    // is read, so there is no catch path here.
                    listener.onEvent(UserAuthListener.UserEvent.USER_FORGETPASSWORD_FAILURE, error.toString());
                }
            }
        });
    }

    /** used for invoking Change Password
     * @param accountRequest contains object with various input data like Name,email,password etc.
     * */
    public void changePassword(AccountRequest accountRequest){
        // The constructor takes new password, email, current password, then name; swapping the two
        // password arguments would send each in the other's role.
        final PasswordChangeRequest regRequest = new PasswordChangeRequest(accountRequest.getNewPassword(),accountRequest.getEmail(),accountRequest.getPassword(),accountRequest.getName());

        UserApi sRegUser = UserApi.getInstance(AppContext.getContext());
        sRegUser.changePassword(regRequest, new Response.Listener<EmailNameResponse>() {
            @Override
            public void onResponse(EmailNameResponse response) {
                if (listener != null) {
                    listener.onEvent(UserAuthListener.UserEvent.USER_CHANGEPASSWORD_SUCCESS, response.toString());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    String json = new String(error.networkResponse.data);
                    VolleyError serverError = new VolleyError(json);

                    if (listener != null) {
                        // toString() puts the class name before the body, so {"error":"x"} arrives
                        // as com.android.volley.VolleyError: {"error":"x"}, unlike register and
                        // login, which send getMessage().
                        listener.onEvent(UserAuthListener.UserEvent.USER_CHANGEPASSSWORD_FAILURE, serverError.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onEvent(UserAuthListener.UserEvent.USER_CHANGEPASSSWORD_FAILURE, "Error without reason");
                    }
                }
            }
        });
    }

    /** used for register listener to this service instance
     * */
    public void setListener(UserAuthListener mListener) {
        // Replaces any earlier listener; callbacks still pending from earlier calls will report to
        // this one.
        this.listener = mListener;
    }

    /** used for unregistering listener to this service instance
     * */
    public void clearListener() {
        // After this, responses still in flight produce no event.
        this.listener = null;
    }

}
