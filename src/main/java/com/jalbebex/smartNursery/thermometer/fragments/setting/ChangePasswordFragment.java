/*
 * Provides the change-password screen: three password fields are checked as the user types, and
 * Save re-checks them all before sending a request through UserAuthService. onResume registers the
 * fragment as the service's listener and onPause clears it, so results arrive in onEvent between
 * those two calls. While a request is pending, the Save button is disabled and a spinning loading
 * overlay is shown. onEvent restores both, toasts the outcome and, on success, returns to the
 * dashboard through the host activity, which onAttach requires to be a ThermoDeviceCallback.
 */
package com.jalbebex.smartNursery.thermometer.fragments.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.account.AccountRequest;
import com.jalbebex.framework.service.account.UserAuthListener;
import com.jalbebex.framework.service.account.UserAuthService;
import com.jalbebex.smartNursery.thermometer.base.MessageFragment;
import com.jalbebex.smartNursery.thermometer.callback.ThermoDeviceCallback;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends MessageFragment implements UserAuthListener {
    /**
     * On a failure event, this status makes onEvent show the server's own message instead of the
     * generic one.
     */
    private final String unauthorizedStatus = "401";
    @BindView(R.id.old_change_pass)
    EditText mCurrentPassword;
    @BindView(R.id.new_change_pass)
    EditText mNewPassword;
    @BindView(R.id.confirm_new_change_pass)
    EditText mConfirmPassword;
    @BindView(R.id.show_old_change_pass)
    TextView mShowCurrentPassword;
    @BindView(R.id.show_new_change_pass)
    TextView mShowNewPassword;
    @BindView(R.id.show_confirm_new_change_pass)
    TextView mShowConfirmPassword;
    @BindView(R.id.save_change_pass)
    TextView mSave;
    @BindView(R.id.anim_image)
    ImageView mImageView;
    @BindView(R.id.loading_layout)
    View loadingLayout;

    /**
     * Per-field flags that only the show buttons toggle; clearing a field's text does not reset
     * them.
     */
    private boolean currentPasswordVisible;
    private boolean newPasswordVisible;
    private boolean confirmPasswordVisible;
    /**
     * Created in onCreate; onResume and onPause attach this fragment as its listener and then
     * detach it.
     */
    UserAuthService service;
    ThermoDeviceCallback listener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ChangePasswordFragment", "onCreate");
        service = new UserAuthService();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            // Casts the hosting activity rather than the passed context, so a host that doesn't
            // implement ThermoDeviceCallback fails here at attach time instead of later in
            // returnToDashboard.
            listener = (ThermoDeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement OnDashBoardActivityListener");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCurrentPassword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so the field shows its error from the first character
                // until the strength rule is met.
                validatePassword(mCurrentPassword);
            }
        });
        mNewPassword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                validatePassword(mNewPassword);
            }
        });
        mConfirmPassword.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits to the confirm field recheck the match; editing the new password
                // afterwards leaves the confirm field's error unchanged until save runs
                // validateInputs.
                validateConfirmPassword();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with clearListener in onPause, so the fragment is registered only between resume
        // and pause.
        service.setListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        service.clearListener();
    }


    @Override
    public void onDestroy() {
        AppLog.logNavigation("ChangePasswordFragment", "onDestroy");
        super.onDestroy();
    }

    @OnClick(R.id.show_old_change_pass)
    public void onShowOldPass() {
        // An empty field has nothing to reveal, so a toast asks for input and the visibility flag
        // is left unchanged.
        if (mCurrentPassword.getText().toString().length() > 0) {
            if (!currentPasswordVisible) {
                // HideReturnsTransformationMethod shows the text plainly, and the button label
                // then flips to offer the opposite action.
                mCurrentPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                currentPasswordVisible = true;
                mShowCurrentPassword.setText(R.string.hide);
            } else {
                mCurrentPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                currentPasswordVisible = false;
                mShowCurrentPassword.setText(R.string.show);
            }
        } else {
            Toast.makeText(mContext, R.string.please_enter_current_password, Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.show_new_change_pass)
    public void onShowNewPass() {
        // Same toggle as onShowOldPass, applied to the new password field and its own flag.
        if (mNewPassword.getText().toString().length() > 0) {
            if (!newPasswordVisible) {
                mNewPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                newPasswordVisible = true;
                mShowNewPassword.setText(R.string.hide);
            } else {
                mNewPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                newPasswordVisible = false;
                mShowNewPassword.setText(R.string.show);
            }
        } else {
            Toast.makeText(mContext, R.string.please_enter_new_password, Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.show_confirm_new_change_pass)
    public void onShowConfirm() {
        // Same toggle again, for the confirm field.
        if (mConfirmPassword.getText().toString().length() > 0) {
            if (!confirmPasswordVisible) {
                mConfirmPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                confirmPasswordVisible = true;
                mShowConfirmPassword.setText(R.string.hide);
            } else {
                mConfirmPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
                confirmPasswordVisible = false;
                mShowConfirmPassword.setText(R.string.show);
            }
        } else {
            Toast.makeText(mContext, R.string.please_enter_confirm_password, Toast.LENGTH_SHORT).show();
        }
    }

    @OnClick(R.id.save_change_pass)
    public void onSaveClick() {
        // validateInputs shows its own toast on failure, so a false result needs no further
        // handling here.
        if (validateInputs()) {
            submitPasswordChange();
        }
    }

    @Override
    public void onEvent(UserEvent event, String body) {
        {
            String status = null;
            String message = null;
            // The overlay and the button are restored before parsing, so every outcome, including
            // a body that fails to parse, leaves the screen usable again.
            showLoading(false);
            mSave.setEnabled(true);

            try {
                // If the body isn't a JSON object, or a key is missing, this throws; status and
                // message stay null, or only status is set, and the event alone then picks the
                // toast.
                JSONObject responseObject = new JSONObject(body);
                status = responseObject.getString("status");
                message = responseObject.getString("message");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Success toasts and leaves through the host activity. On failure, a status of "401"
            // with a non-empty message shows that message, while status "500", an empty message or
            // unparsed fields fall back to the generic retry text, as any other event does.
            if (event == UserAuthListener.UserEvent.USER_CHANGEPASSWORD_SUCCESS) {
                Toast.makeText(mContext, R.string.password_changed_successfully, Toast.LENGTH_SHORT).show();
                returnToDashboard();
            } else if (event == UserAuthListener.UserEvent.USER_CHANGEPASSSWORD_FAILURE) {
                // The server explains a rejected current password in its message
                if (status != null && status.equals(unauthorizedStatus) && !TextUtils.isEmpty(message)) {
                    Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mContext, R.string.password_not_changed_please_try_again, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(mContext, R.string.password_not_changed_please_try_again, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true and clears the field's error when the trimmed text matches the rule; otherwise
     * it sets the warning and returns false.
     */
    private boolean validatePassword(EditText mPassword) {
        boolean rValue;

        // At least one digit, one lowercase and one uppercase letter, 8 to 255 characters
        Pattern pattern = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,255})");
        // The text is trimmed first, so surrounding spaces neither count toward the length nor
        // help satisfy the rule.
        final String passwordInput = mPassword.getText().toString().trim();
        Matcher matcher = pattern.matcher(passwordInput);
        // Examples: "Abcdefg1" passes; "abcdefg1" fails because it has no uppercase letter; "Abc1"
        // fails because it is shorter than 8 characters.
        if (!matcher.find()) {

            mPassword.setError(getString(R.string.password_warning_message));

            rValue = false;
        } else {
            mPassword.setError(null);
            rValue = true;
        }

        return rValue;
    }

    /**
     * Compares the trimmed confirm text with the trimmed new password, so "Abcdefg1 " and
     * "Abcdefg1" count as equal. Two empty fields also match, which is why validateInputs checks
     * for emptiness first.
     */
    private boolean validateConfirmPassword() {
        boolean rValue;
        final String passwordInput = mConfirmPassword.getText().toString().trim();
        final String mNewPasswordValue = mNewPassword.getText().toString().trim();

        if (!passwordInput.equals(mNewPasswordValue)) {
            mConfirmPassword.setError(getString(R.string.re_password_warning_message));
            rValue = false;
        } else {
            mConfirmPassword.setError(null);
            rValue = true;
        }
        return rValue;
    }

    private boolean validateInputs() {
        boolean rValue = false;
        // The checks run in order and stop at the first failure, so only one toast appears.
        // Emptiness is tested on trimmed text, so a field holding only spaces counts as empty.
        if (mCurrentPassword.getText().toString().trim().length() == 0
                || mNewPassword.getText().toString().trim().length() == 0
                || mConfirmPassword.getText().toString().trim().length() == 0) {
            Toast.makeText(mContext, R.string.please_enter_all_fields, Toast.LENGTH_SHORT).show();
        } else if (!validatePassword(mCurrentPassword)) {
            Toast.makeText(mContext, R.string.currentpwd_error_message, Toast.LENGTH_SHORT).show();
        } else if (!validatePassword(mNewPassword)) {
            Toast.makeText(mContext, R.string.newpwd_error_message, Toast.LENGTH_SHORT).show();
        } else if (!validateConfirmPassword()) {
            Toast.makeText(mContext, R.string.passwd_match_new_conf, Toast.LENGTH_SHORT).show();
        } else {
            rValue = true;
        }
        return rValue;
    }

    private void submitPasswordChange() {
        // The button is disabled first so that a second tap cannot send a duplicate request;
        // onEvent re-enables it.
        mSave.setEnabled(false);
        showLoading(true);
        AccountRequest request = new AccountRequest();
        request.setEmail(mCurrentPassword.getText().toString());
        request.setPassword(mNewPassword.getText().toString());
        request.setNewPassword(mConfirmPassword.getText().toString());
        request.setName(SharedPreferenceManager.getInstance().getString("api_key", ""));
        // The outcome arrives later through onEvent, not as a return value.
        service.changePassword(request);
    }

    public void showLoading(boolean isLoading) {
        // loadingLayout is null before the view is bound and after unbind, and in those states the
        // call does nothing.
        if (loadingLayout != null) {
            if (isLoading) {
                loadingLayout.setVisibility(View.VISIBLE);
                Animation a = AnimationUtils.loadAnimation(mContext, R.anim.image_rotate);
                mImageView.startAnimation(a);
            } else {
                // mImageView is used without its own check because the binder sets and clears it
                // together with loadingLayout.
                mImageView.clearAnimation();
                loadingLayout.setVisibility(View.GONE);
            }
        }
    }

    private void returnToDashboard() {
        // Leaving the screen is delegated to the host activity's onIgnore callback, using the
        // activity that onAttach cast.
        listener.onIgnore();
    }
}
