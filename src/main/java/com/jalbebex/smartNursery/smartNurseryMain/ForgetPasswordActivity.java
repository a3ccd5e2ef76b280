/*
 * Checks an e-mail address typed by the user and asks UserAuthService to send a reset link to it,
 * then reports the result that arrives later through onEvent. The activity is the service's
 * listener only while resumed: it registers in onResume and clears in onPause. setBusy(true) runs
 * right before the request and setBusy(false) on either outcome, so the send button stays disabled
 * while a request is pending. The back link, the back key and a successful send all leave through
 * openLogin.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.account.AccountRequest;
import com.jalbebex.framework.service.account.UserAuthListener;
import com.jalbebex.framework.service.account.UserAuthService;
import com.jalbebex.smartnursery.R;

/**
 * Asks the server to send a password reset link to an e-mail address, opened from the login
 * screen's link. The login screen finishes when it opens this one, so leaving goes back to it.
 */
public class ForgetPasswordActivity extends Activity implements View.OnClickListener, UserAuthListener {

    private EditText emailField;
    private TextView emailErrorView;
    private Button sendButton;
    private ProgressBar progressBar;
    private UserAuthService authService;
    private NetworkChecker connectivityChecker;
    /**
     * Address of the pending request, kept so the success toast names the address that was sent
     * even if the field was edited meanwhile.
     */
    private String requestedEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ForgetPasswordActivity", "onCreate");
        setContentView(R.layout.activity_forget_password);

        emailField = (EditText) findViewById(R.id.et_forget_email);
        emailErrorView = (TextView) findViewById(R.id.tv_forget_email_error);
        sendButton = (Button) findViewById(R.id.btn_forget_send);
        progressBar = (ProgressBar) findViewById(R.id.prg_forget);
        TextView backToLogin = (TextView) findViewById(R.id.tv_forget_back_login);

        sendButton.setOnClickListener(this);
        backToLogin.setOnClickListener(this);

        authService = new UserAuthService();
        connectivityChecker = new NetworkChecker(getApplicationContext());

        // Any edit hides the error that a failed check showed, so the error only describes the
        // text it was shown for.
        emailField.addTextChangedListener(new TextWatcher() {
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
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and cleared in onPause, so results are handled only while this screen is
        // in front.
        authService.setListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        authService.clearListener();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_forget_send:
                sendResetLink();
                break;
            case R.id.tv_forget_back_login:
                openLogin();
                break;
            default:
                break;
        }
    }

    private void sendResetLink() {
        String email = emailField.getText().toString().trim();
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailErrorView.setVisibility(View.VISIBLE);
            return;
        }
        // Offline: a toast only, and since setBusy was not called yet the button stays enabled for
        // a retry.
        if (!connectivityChecker.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), R.string.enable_internet_connection, Toast.LENGTH_SHORT).show();
            return;
        }
        // Stored before the request so onEvent can name the address when success arrives.
        requestedEmail = email;
        AccountRequest request = new AccountRequest();
        request.setResetEmail(email);
        setBusy(true);
        authService.forgotPassword(request);
    }

    private void setBusy(boolean busy) {
        progressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
        sendButton.setEnabled(!busy);
    }

    /**
     * Only the two forget-password events are handled; any other event is ignored. On failure the
     * screen stays open with the button enabled again, and the server's data is logged.
     */
    @Override
    public void onEvent(UserEvent event, String data) {
        if (event == UserEvent.USER_FORGETPASSWORD_SUCCESS) {
            setBusy(false);
            Toast.makeText(getApplicationContext(), getString(R.string.forget_password_sent, requestedEmail),
                    Toast.LENGTH_LONG).show();
            openLogin();
        } else if (event == UserEvent.USER_FORGETPASSWORD_FAILURE) {
            setBusy(false);
            AppLog.error("ForgetPasswordActivity", "reset link failed: " + data);
            Toast.makeText(getApplicationContext(), R.string.forget_password_failed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not just close this screen; it opens the login screen again.
        openLogin();
    }

    /**
     * Starts the login screen with a slide from the right and finishes this one, so it does not
     * stay on the back stack.
     */
    private void openLogin() {
        startActivity(new Intent(this, LoginActivity.class));
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        finish();
    }
}
