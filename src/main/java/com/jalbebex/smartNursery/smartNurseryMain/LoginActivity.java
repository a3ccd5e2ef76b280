/*
 * Signs a user in with an email or user name and a password, then loads the profile and opens the
 * dashboard. onClick checks connectivity and runs validateInputs, whose validators show or hide
 * error labels, before passing Credentials to UserAuthService and showing a blocking progress
 * dialog. The service's listener is set to this activity in onResume and cleared in onPause, and
 * results come back through onEvent. On success the auth token is stored in shared preferences and
 * used both to fetch the user profile and to start the MQTT session. Failures become toasts chosen
 * from the JSON status.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.base.ApiKeyBase;
import com.jalbebex.framework.user.api.UserApi;
import com.jalbebex.framework.auth.response.UserResponse;
import com.jalbebex.framework.service.account.Credentials;
import com.jalbebex.framework.service.account.UserAuthListener;
import com.jalbebex.framework.service.account.UserAuthService;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.security.RootChecker;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener, UserAuthListener {

    private TextView signUpLink, forgotPasswordLink;

    private EditText passwordField, usernameField;

    private Button loginButton;

    private TextView emailErrorView, passwordErrorView, showPasswordToggle;

    /**
     * Created once in onCreate. Its listener is set to this activity in onResume and cleared in
     * onPause.
     */
    private UserAuthService loginService;

    /**
     * Holds the dialog shown during a login. showProgressDialog replaces it and
     * dismissProgressDialog hides it.
     */
    private ProgressDialog progressDialog;

    private final String unauthorizedStatus = "401";

    /**
     * Tracks whether the password is shown as plain text, so the toggle knows which transformation
     * to apply next. It starts false in onCreate.
     */
    private boolean passwordVisible;

    private final String notFoundStatus = "404";

    /* SharedPrefrence manager instance */
    private SharedPreferenceManager prefs;


    /* Connectivity manager to check for Connectivity */
    NetworkChecker connectivityChecker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("LoginActivity", "onCreate");
        // The title feature must be requested before setContentView, or the framework throws, so
        // this order must be kept.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        usernameField = (EditText) findViewById(R.id.et_loginname);
        passwordField = (EditText) findViewById(R.id.et_login_password);
        loginButton = (Button) findViewById(R.id.btn_login_btn);

        emailErrorView = (TextView) findViewById(R.id.tv_email_error);

        passwordErrorView = (TextView) findViewById(R.id.tv_password_error);

        showPasswordToggle = (TextView) findViewById(R.id.tv_showpassword);
        signUpLink = (TextView) findViewById(R.id.tv_signup);
        forgotPasswordLink = (TextView) findViewById(R.id.tv_forgetpassword);
        forgotPasswordLink.setOnClickListener(this);
        signUpLink.setOnClickListener(this);
        showPasswordToggle.setOnClickListener(this);
        loginButton.setOnClickListener(this);

        loginService = new UserAuthService();
        prefs = SharedPreferenceManager.getInstance(getApplicationContext());
        passwordVisible = false;

        // Checked before each login attempt, so no request is sent without a network.
        connectivityChecker = new NetworkChecker(getApplicationContext());

        // Hides the email error label as soon as the user edits the field, so an error from the
        // last validation does not stay on screen. The other two callbacks are not needed.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (emailErrorView.getVisibility() == View.VISIBLE) {
                    emailErrorView.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Same pattern as the user name field, for the password error label.
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordErrorView.getVisibility() == View.VISIBLE) {
                    passwordErrorView.setVisibility(View.INVISIBLE);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tv_forgetpassword:

                startActivity(new Intent(getApplicationContext(), ForgetPasswordActivity.class));
                finish();

                break;
            case R.id.btn_login_btn:


                // Validation runs only when a network is available. Otherwise a toast asks the
                // user to enable it and nothing is sent.
                if (connectivityChecker.isNetworkAvailable()) {

                    if (validateInputs()) {
                        Credentials cred = new Credentials();
                        cred.setEmail(usernameField.getText().toString());
                        cred.setPassword(passwordField.getText().toString());
                        // The request starts before the dialog is shown. The result arrives later
                        // through onEvent, which closes the dialog on the forbidden and failure
                        // paths, and on success only after the profile request ends.
                        loginService.login(LoginActivity.this, cred);
                        showProgressDialog();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.enable_internet_connection, Toast.LENGTH_SHORT).show();
                }

                break;


            case R.id.tv_signup:

                startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
                finish();
                break;

            case R.id.tv_showpassword:
                // An empty field is not toggled; a toast asks for a password instead.
                if (passwordField.getText().toString().length() > 0) {
                    // HideReturnsTransformationMethod shows the characters as typed and
                    // PasswordTransformationMethod masks them. The toggle label switches between
                    // hide and show to match.
                    if (passwordVisible == false) {
                        // show password
                        passwordField.setTransformationMethod(
                                HideReturnsTransformationMethod.getInstance());
                        passwordVisible = true;
                        showPasswordToggle.setText(R.string.hide);


                    } else {
                        // hide password
                        passwordField.setTransformationMethod(
                                PasswordTransformationMethod.getInstance());
                        passwordVisible = false;
                        showPasswordToggle.setText(R.string.show);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.please_enter_password, Toast.LENGTH_SHORT).show();
                }

                break;


        }
    }

    @Override
    public void onEvent(UserEvent event, String message) {

        // The success message is parsed as a JSON object with an auth-token field. Any exception
        // in this block is caught below and only logged.
        if (event == UserEvent.USER_LOGIN_SUCESS) {

            AnalyticsTracker.getInstance().logLogin(AnalyticsTracker.LoginStatus.LOGIN_STATUS_SUCCESS);

            try {
                JSONObject jobj = new JSONObject(message);
                String authToken = jobj.getString("auth-token");
                Log.d("LoginActivity", "auth-token received");

                // The token is saved under api_key and register_success is set. Both are written
                // before the profile request, so they remain even if that request fails.
                prefs.putString("api_key", authToken);
                prefs.putString("register_success", "success");

                ApiKeyBase apiKey = new ApiKeyBase();
                apiKey.setApiKey(authToken);
                UserApi api = UserApi.getInstance(this);
                // The profile lookup runs asynchronously. Only its success callback saves email,
                // name and user id and moves on to the dashboard; its error callback just closes
                // the dialog and asks the user to retry.
                api.getUser(apiKey, new Response.Listener<UserResponse>() {
                    @Override
                    public void onResponse(final UserResponse response) {
                        prefs.putString("login_email", response.getEmail());
                        prefs.putString("login_name", response.getName());
                        prefs.putString("user_id", response.getUuid());
                        dismissProgressDialog();
                        Toast.makeText(getApplicationContext(), R.string.login_successful, Toast.LENGTH_SHORT).show();
                        //Check Rooted device
                        RootChecker rootChecker = new RootChecker();
                        // A rooted device only triggers a warning toast; login continues anyway.
                        if (rootChecker.isDeviceRooted()) {
                            Toast.makeText(LoginActivity.this, getString(R.string.phone_rooted), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // finishAffinity closes this activity and the ones below it in the task
                        // that share its affinity before the dashboard starts.
                        finishAffinity();
                        Intent intent = new Intent(LoginActivity.this, DashBoardActivity.class);
                        startActivity(intent);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        Toast.makeText(getApplicationContext(), R.string.login_fail_please_try_again, Toast.LENGTH_SHORT).show();
                    }
                });

                //Start mqtt session
                AppLog.debug("LoginActivity", "onUserLoginStatus");
                // The MQTT session starts right after the profile request is queued, without
                // waiting for that request's result.
                if (authToken != null) {
                    AppLog.info("LoginActivity", "apiKey received");
                    MqttSessionManager.initialize(authToken);
                }
            } catch (Exception e) {
                Log.d("Exception", "Authtoken error=" + e);
            }
        } else if (event == UserEvent.USER_LOGIN_FORBIDDEN) {
            dismissProgressDialog();
            Toast.makeText(getApplicationContext(), getString(R.string.account_blocked), Toast.LENGTH_SHORT).show();

        } else if (event == UserEvent.USER_LOGIN_FAILURE) {

            dismissProgressDialog();

            AnalyticsTracker.getInstance().logLogin(AnalyticsTracker.LoginStatus.LOGIN_STATUS_FAILURE);

            try {
                // The failure message is read as JSON with a status field. "401" and "404" both
                // show the invalid-credentials toast. Any other status, or a message that is not
                // valid JSON, shows the generic retry toast.
                JSONObject jsonObject = new JSONObject(message);
                String status = jsonObject.getString("status");

                if (status.equals("401") || status.equals("404")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.invalid_login_credentials), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.login_fail_please_try_again, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(getApplicationContext(), R.string.login_fail_please_try_again, Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

        } else {
            // Any other event only shows the retry toast.
            Toast.makeText(getApplicationContext(), R.string.login_fail_please_try_again, Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        loginService.setListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        loginService.clearListener();
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("LoginActivity", "onDestroy");
        super.onDestroy();
    }

    /**
     * Any dialog still showing is dismissed first, so repeated calls do not stack dialogs. The new
     * dialog is not cancelable, so the user cannot back out of it while the request is pending.
     */
    private void showProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setMessage(getResources().getString(R.string.login_progress));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Accepts a dialog that was never created or is already hidden, so each result path can call
     * it.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Back leaves login for the launch screen with a right-slide animation and finishes this
     * activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.overridePendingTransition(R.anim.trans_right_in,
                R.anim.trans_right_out);
        startActivity(new Intent(this, LaunchScreenActivity.class));
        finish();
    }

    /**
     * Shows the error label when the text does not match Patterns.EMAIL_ADDRESS and hides it
     * otherwise. The label text is not changed here.
     */
    private boolean validateEmail() {

        if (!Patterns.EMAIL_ADDRESS.matcher(usernameField.getText().toString()).matches()) {

            emailErrorView.setVisibility(View.VISIBLE);

        } else {
            emailErrorView.setVisibility(View.INVISIBLE);
        }

        return Patterns.EMAIL_ADDRESS.matcher(usernameField.getText().toString()).matches();

    }

    /**
     * Accepts a trimmed name of 5 to 25 characters. For example, "bob" (3) fails and sets the
     * label to the name error text, while "nursery1" (8) passes.
     */
    private boolean validateName() {

        if (usernameField.getText().toString().trim().length() < 5 || usernameField.getText().toString().trim().length() > 25) {
            emailErrorView.setVisibility(View.VISIBLE);
            emailErrorView.setText(R.string.enter_valid_name);
            return false;
        } else {
            emailErrorView.setVisibility(View.INVISIBLE);
        }


        return true;


    }

    private boolean validateLoginName() {

        String val = usernameField.getText().toString().trim();
        if (val.contains(".com")) {
            return validateEmail();

        } else {
            return validateName();

        }


    }


    /**
     * The lookaheads require at least one digit, one lowercase letter and one uppercase letter,
     * plus at least eight characters in all. The value is trimmed first. "Nursery1" passes;
     * "nursery1" fails because it has no uppercase letter.
     */
    private boolean validatePassword() {
        String regEx = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,255})";
        String val = passwordField.getText().toString().trim();
        Matcher matchTest = Pattern.compile(regEx).matcher(val);
        boolean found = matchTest.find();

        if (!found) {

            passwordErrorView.setVisibility(View.VISIBLE);

        } else {

            passwordErrorView.setVisibility(View.INVISIBLE);

        }

        return found;
    }


    /**
     * The checks run in order and stop at the first failure, each with its own toast: an empty
     * field after trimming, then the login name, then the password. Returns true only when all
     * pass.
     */
    private boolean validateInputs() {
        if (usernameField.getText().toString().trim().length() == 0 || passwordField.getText().toString().trim().length() == 0) {
            Toast.makeText(getBaseContext(), R.string.please_enter_all_fields, Toast.LENGTH_SHORT).show();
        } else if (!validateLoginName()) {
            Toast.makeText(getApplicationContext(), R.string.username_error_message, Toast.LENGTH_SHORT).show();
        } else if (!validatePassword()) {
            Toast.makeText(getApplicationContext(), R.string.paswd_error_message, Toast.LENGTH_SHORT).show();
        } else {
            return true;
        }
        return false;
    }
}
