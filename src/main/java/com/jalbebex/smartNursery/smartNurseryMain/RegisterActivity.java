/*
 * Runs the sign-up form. The four text fields are checked on every edit, and the create-account
 * button runs the full check in validateForm before sending a RegistrationInfo through
 * UserAuthService. The service reports back through onEvent; its listener is set in onResume and
 * cleared in onPause. On success, onEvent stores a profile row and login preferences, records
 * terms consent through the GDPR view model and opens the dashboard; on failure, it maps the
 * server status to a message. At start-up, the country code (from preferences or a network lookup)
 * decides whether the marketing checkbox reads as opt-in or opt-out, and that same flag later
 * decides how the checkbox is interpreted.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.logging.SdkPreferences;
import com.jalbebex.framework.currency.CurrencyClient;
import com.jalbebex.framework.service.account.RegistrationInfo;
import com.jalbebex.framework.service.account.UserAuthListener;
import com.jalbebex.framework.service.account.UserAuthService;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.cloud.location.model.response.CountryInfo;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.AccountInfo;
import com.jalbebex.framework.service.security.RootChecker;
import com.jalbebex.smartNursery.gdpr.model.local.ConsentEntity;
import com.jalbebex.smartNursery.gdpr.viewmodel.GDPRViewModel;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Register Activity Class This class for register new hubble user.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, UserAuthListener {

	
	/*
	 * UI objects
	 */
	private EditText nameEditText;
	private EditText emailEditText;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private TextView nameErrorText;
	private TextView passwordErrorText;
	private TextView confirmPasswordErrorText;
	private TextView emailErrorText;
	private TextView mailInformText;
	private ImageView nameCheckIcon;
	private ImageView emailCheckIcon;
	private ImageView passwordCheckIcon;
	private ImageView confirmPasswordCheckIcon;
	private LinearLayout progressLayout;
	private TextView showPasswordText;
	private TextView showConfPasswordText;
	private TextView signInText;
	private TextView termsText;
	private CheckBox termsCheckBox;
	private CheckBox offerCheckBox;
	private TextView offerText;

	Context appContext;
	/**
	 * Holds the DeviceDatabase singleton; onEvent inserts the new account's profile through it.
	 */
	private DeviceDatabase sessionManager;
	/**
	 * Whether each password field currently shows plain text. Both start false and are flipped by
	 * the show/hide labels in onClick.
	 */
	private boolean passwordVisible;
	private boolean confirmPasswordVisible;
	/* UI Objects */
	private Button createAccountButton;
	private Button takeMeInButton;
	private Button resendLinkButton;
	/*
	 * Internal application instances or objects for services
	 */
	UserAuthService registrationService;

	/*
	 * logging and Error reporting
	 */
	private final String TAG = RegisterActivity.class.getSimpleName();
	// Error status definition for internal server.
	private final String userExistsStatus = "422";
	/**
	 * Both statuses are compared as strings with the status field of a failure response: 422
	 * selects the name-taken message and 409 the email-taken message.
	 */
	private final String emailExistsStatus = "409";

	/**
	 * Consulted before sending a registration; when it reports no connection, only a toast is
	 * shown and nothing is sent.
	 */
	NetworkChecker connectivityChecker;

	private GDPRViewModel viewModel;
	/**
	 * Starts true, so the opt-in reading applies until setupOfferText decides otherwise; a failed
	 * or empty network lookup also falls back to true.
	 */
	private boolean isGdprCountry = true;
	/**
	 * Taken from preferences or from the lookup, and compared upper-cased against the gdpr_country
	 * string array.
	 */
	private String countryCode;



	/**
	 * {@inheritDoc}
	 * 
	 * Load all UI components and instantiates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logNavigation(RegisterActivity.class.getSimpleName(),"onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title feature is requested before setContentView, which it must be, and the window
		// is also made fullscreen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Load the layout when activity created.
		setContentView(R.layout.activity_signup);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		// The application context is kept for resource lookups in the asynchronous country
		// callback, which checks it for null before use.
		appContext = getApplicationContext();

		// Scoped to this activity; submitGdprConsent saves consent rows through it.
		viewModel = ViewModelProviders.of(this).get(GDPRViewModel.class);

		/*
		 * Initialize all UI objects.
		 */

		progressLayout = (LinearLayout) findViewById(R.id.signup_ll_progress_create_account);
		emailEditText = (EditText) findViewById(R.id.et_singup_email);
		nameEditText = (EditText) findViewById(R.id.et_signup_name);
		passwordEditText = (EditText) findViewById(R.id.et_signup_password);
		confirmPasswordEditText = (EditText) findViewById(R.id.et_signup_confirmpassword);
		nameCheckIcon = (ImageView) findViewById(R.id.img_signupname_check);
		emailCheckIcon = (ImageView) findViewById(R.id.img_signup_email_check);
		passwordCheckIcon = (ImageView) findViewById(R.id.img_signup_signup_password_check);
		confirmPasswordCheckIcon = (ImageView) findViewById(R.id.img_signup_confirm_password_check);

		createAccountButton = (Button) findViewById(R.id.btn_createaccount);
		takeMeInButton = (Button) findViewById(R.id.signup_success_btn_take_me_in);
		resendLinkButton = (Button) findViewById(R.id.signup_success_btn_resend_link);

		confirmPasswordErrorText = (TextView) findViewById(R.id.tv_signup_confirm_passworderror);
		nameErrorText = (TextView) findViewById(R.id.tv_signup_name_error);
		emailErrorText = (TextView) findViewById(R.id.tv_signup_email_error);
		passwordErrorText = (TextView) findViewById(R.id.tv_signup_password_error);
		showPasswordText = (TextView) findViewById(R.id.tv_signup_showpassword);
		showConfPasswordText = (TextView) findViewById(R.id.tv_signup_showconfpassword);
		signInText = (TextView) findViewById(R.id.tv_reg_singin);
		mailInformText = (TextView) findViewById(R.id.signup_success_txt_mail_inform);
		termsText = (TextView) findViewById(R.id.termsandconditions);

		// The terms string is parsed as HTML. Then each URLSpan is replaced by a
		// Util.URLSpanNoUnderline with the same URL over the same range, and the links stay
		// clickable through LinkMovementMethod.
		termsText.setText(Html.fromHtml(getString(R.string.terms_condition)));
		termsText.setMovementMethod(LinkMovementMethod.getInstance());
		// setMovementMethod switches the TextView to a spannable buffer, which is why this cast
		// holds.
		Spannable spannable = (Spannable) termsText.getText();
		URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		for (URLSpan span : spans) {
			// Start and end are read before removeSpan, because a span that has been removed no
			// longer reports a position.
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			span = new Util.URLSpanNoUnderline(span.getURL());
			spannable.setSpan(span, start, end, 0);
		}
		// Sets the edited spannable back on the view.
		termsText.setText(spannable);

		termsCheckBox = (CheckBox) findViewById(R.id.termscheckbox);
		offerCheckBox = (CheckBox) findViewById(R.id.offercheckbox);

		// Add On click listener to the UI objects.
		termsCheckBox.setOnClickListener(this);
		// There are two terms views: the tv_ one opens TermAndConditionActivity, while clicks on
		// the checkbox and the link text are handled in onClick.
		findViewById(R.id.tv_termsandconditions).setOnClickListener(this);
		termsText.setOnClickListener(this);
		showConfPasswordText.setOnClickListener(this);
		signInText.setOnClickListener(this);
		showPasswordText.setOnClickListener(this);
		takeMeInButton.setOnClickListener(this);
		resendLinkButton.setOnClickListener(this);
		createAccountButton.setOnClickListener(this);

		registrationService = new UserAuthService();
		sessionManager = DeviceDatabase.getInstance();
		passwordVisible = false;
		confirmPasswordVisible = false;
		connectivityChecker = new NetworkChecker(getApplicationContext());
		/**
		 * Text watcher for changes in the name text box. It will trigger on
		 * each key stroke.
		 */
		nameEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Validates on each keystroke, so the error text and check icon track the current
				// text.
				validateName();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Runs before afterTextChanged, so the error is hidden first and then shown again by
			// validation only if the new text still fails.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (nameErrorText.getVisibility() == View.VISIBLE) {
					nameErrorText.setVisibility(View.INVISIBLE);
				}
			}

		});

		/**
		 * Text watcher for changes in the email text box. It will trigger on
		 * each key stroke.
		 */
		emailEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// The email is re-checked on every change.
				validateEmail();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (emailErrorText.getVisibility() == View.VISIBLE) {
					emailErrorText.setVisibility(View.INVISIBLE);
				}
			}

		});
		/**
		 * Text watcher for changes in the password text box. It will trigger on
		 * each key stroke.
		 */
		passwordEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Only the password itself is re-checked here; the confirm field keeps its match
				// state until the confirm field is edited.
				validatePassword();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (passwordErrorText.getVisibility() == View.VISIBLE) {
					passwordErrorText.setVisibility(View.INVISIBLE);
				}
			}
		});
		/**
		 * Text watcher for changes in the confirm password text box. It will
		 * trigger on each key stroke.
		 */
		confirmPasswordEditText.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
				// Compares against the current password text each time.
				validateConfirmPassword();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (confirmPasswordErrorText.getVisibility() == View.VISIBLE) {
					confirmPasswordErrorText.setVisibility(View.INVISIBLE);
				}
			}
		});
		// Runs last, after the views it uses are bound; it may start a network lookup and show the
		// progress overlay.
		setupOfferText();
	}


	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with clearListener in onPause.
		registrationService.setListener(this);
	}

	/**
	 * {@inheritDoc}.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		registrationService.clearListener();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		AppLog.logNavigation(RegisterActivity.class.getSimpleName(),"onDestroy");
		super.onDestroy();

	}


	private void setupOfferText() {

		offerText = (TextView) findViewById(R.id.offercheckboxtext);

		// Country code stored in the SDK preferences; when it is absent or empty, the code is
		// fetched over the network instead.
		countryCode = SdkPreferences.getInstance().getString("Country", null);
		Log.d(TAG, "Country code :- " + countryCode);

		if (countryCode != null && countryCode.length() > 0) {

			String[] gdpr_countries = appContext.getResources().getStringArray(R.array.gdpr_country);
			List<String> country_list = Arrays.asList(gdpr_countries);
			// Upper-cased with the English locale, so the lookup does not depend on the device's
			// language; for example, 'de' becomes 'DE' before the check.
			if (country_list.contains(countryCode.toUpperCase(Locale.ENGLISH))) {
				isGdprCountry = true;
			} else {
				isGdprCountry = false;
			}
			// GDPR countries get the opt-in wording and others the opt-out wording, which onEvent
			// reads with the checkbox inverted.
			if (isGdprCountry) {
				offerText.setText(getResources().getString(R.string.offer_hubble_condition));
			} else {
				offerText.setText(getResources().getString(R.string.offer_hubble_opt_out));
			}


		} else {
			// The progress overlay covers the lookup; both the success and the error listener hide
			// it.
			showProgress();

			Response.Listener<CountryInfo> countryInfo = new Response.Listener<CountryInfo>() {
				@Override
				public void onResponse(CountryInfo result) {
					hideProgress();
					// A null result keeps the earlier countryCode; if that is null, the else
					// branch below falls back to GDPR handling.
					if (null != result) {
						countryCode = result.getCountryCode();
					}
					if (null != appContext && null != countryCode) {
						String[] gdpr_countries = appContext.getResources().getStringArray(R.array.gdpr_country);
						List<String> country_list = Arrays.asList(gdpr_countries);
						isGdprCountry = country_list.contains(countryCode.toUpperCase(Locale.ENGLISH));

						if (isGdprCountry) {
							offerText.setText(getResources().getString(R.string.offer_hubble_condition));
						} else {
							offerText.setText(getResources().getString(R.string.offer_hubble_opt_out));
						}
					} else {
						// An unknown country is treated as a GDPR country, with the opt-in
						// wording.
						isGdprCountry = true;
						offerText.setText(getResources().getString(R.string.offer_hubble_condition));
					}
				}
			};

			Response.ErrorListener error = new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					hideProgress();
					// A failed lookup gets the same GDPR fallback as an unknown country.
					isGdprCountry = true;
					offerText.setText(getResources().getString(R.string.offer_hubble_condition));
				}
			};

			// The country comes from CurrencyClient.fetchCurrency. Nothing here writes it back to
			// preferences, so the lookup runs again on each creation while the preferences hold no
			// code.
			CurrencyClient.getInstance(getApplicationContext()).fetchCurrency(countryInfo, error);
		}

	}


	/**
	 * Clicks call backs on buttons.
	 * 
	 * @param view
	 *            which is clicked.
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.btn_createaccount:
			// validateForm shows its own toast for the first rule that fails, so nothing more is
			// shown here on failure.
			if (validateForm()) {
				if (connectivityChecker.isConnected()) {
					RegistrationInfo info = new RegistrationInfo();
					// All four values are trimmed before sending, matching how the validators read
					// them, except that validateEmail checks the untrimmed email.
					info.setName(nameEditText.getText().toString().trim());
					info.setEmail(emailEditText.getText().toString().trim());
					info.setPassword(passwordEditText.getText().toString().trim());
					info.setConfirmation(confirmPasswordEditText.getText().toString().trim());
					info.setLocale("55555555");
					registrationService.register(this, info);
					// Progress is shown after the request is handed off; onEvent hides it whatever
					// the outcome.
					showProgress();
				} else {
					Toast.makeText(getApplicationContext(), R.string.enable_internet_connection, Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.signup_success_btn_take_me_in:
			// This path records consent and opens the dashboard without the profile and preference
			// writes that onEvent performs.
			submitGdprConsent();

			intent = new Intent(this, DashBoardActivity.class);
			startActivity(intent);
			finish();

			Toast.makeText(getApplicationContext(), R.string.register_success_message, Toast.LENGTH_SHORT).show();
			break;
		case R.id.termscheckbox:
			// Clears the error that validateForm set once the box is ticked; unticking does not
			// restore it.
			if (termsCheckBox.isChecked())
				termsText.setError(null);
			break;
		case R.id.tv_reg_singin:
			Intent login_intent = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(login_intent);
			finish();
			break;
		case R.id.tv_signup_showconfpassword:
			// Toggling is refused with a toast while the field is empty; otherwise the
			// transformation, the flag and the label all flip together.
			if (confirmPasswordEditText.getText().toString().length() > 0) {
				if (!confirmPasswordVisible) {
					confirmPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					confirmPasswordVisible = true;
					showConfPasswordText.setText(R.string.hide);
				} else {
					confirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
					confirmPasswordVisible = false;
					showConfPasswordText.setText(R.string.show);

				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.please_enter_confirm_password, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_signup_showpassword:

			// Same toggle as the confirm field, applied to the password field and its own flag.
			if (passwordEditText.getText().toString().length() > 0) {
				if (!passwordVisible) {
					passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
					passwordVisible = true;
					showPasswordText.setText(R.string.hide);
				} else {
					passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
					passwordVisible = false;
					showPasswordText.setText(R.string.show);
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.please_enter_password, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tv_termsandconditions:
			Intent terms_intent = new Intent(this, TermAndConditionActivity.class);
			startActivity(terms_intent);
			break;
		default:
			break;
		}
	}


	@Override
	public void onEvent(UserEvent event, String json_response) {
		Intent intent;
		// Progress is hidden first, whatever the event type.
		hideProgress();
		// equals here and == below behave the same for enum constants.
		if (event.equals(UserEvent.USER_REGISTERATION_SUCESS)) {
			AnalyticsTracker.getInstance().logSignup(AnalyticsTracker.SignupStatus.SIGNUP_STATUS_SUCCESS);

			String name = nameEditText.getText().toString().trim();
			String email = emailEditText.getText().toString().trim();
			String pass = passwordEditText.getText().toString().trim();

			String type = null;
			String api_key = null;

			// If ID or AUTH_TOKEN is missing, JSONException stops the parse, so type may be set
			// while api_key stays null; a null type becomes an empty string below.
			try {
				JSONObject obj = new JSONObject(json_response);
				type = obj.getString("ID");
				api_key = obj.getString("AUTH_TOKEN");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Profile fields are filled from the form: the server ID goes into type and the email
			// into status, the other text fields are empty and priority is 0.
			AccountInfo info = new AccountInfo();
			info.setName(name);
			info.setDescription("");
			if (null != type) {
				info.setType(type);
			} else {
				info.setType("");
			}
			info.setStatus(email);
			info.setCode("");
			info.setUrl("");
			info.setPriority(0);
			info.setFooter("");

			sessionManager.insertProfile(info);

			// The checkbox meaning depends on the wording chosen in setupOfferText: in a GDPR
			// country checked means opted in, while elsewhere the text is an opt-out, so unchecked
			// means opted in. For example, a non-GDPR country with the box unchecked gives true.
			// The result is only logged here.
			boolean isOfferOptIn = false;
			if (isGdprCountry) {
				isOfferOptIn = offerCheckBox.isChecked();
			} else {
				isOfferOptIn = !offerCheckBox.isChecked();
			}
			Log.d(TAG, "isOfferOptIn - " + isOfferOptIn);
			// The context-taking getInstance call comes before the argument-less calls that write
			// the four values.
			SharedPreferenceManager.getInstance(this);
			SharedPreferenceManager.getInstance().putString("api_key", api_key);
			SharedPreferenceManager.getInstance().putString("register_success", "success");
			SharedPreferenceManager.getInstance().putString("login_name", name);
			SharedPreferenceManager.getInstance().putString("login_email", email);

			// A rooted device only triggers a warning toast; registration continues.
			RootChecker detector = new RootChecker();
			if (detector.isDeviceRooted()) {
				String rootStatus = getString(R.string.phone_rooted);
				Toast.makeText(this, rootStatus, Toast.LENGTH_SHORT).show();
			}
			// The form is cleared after the name and email were read above, so the stored values
			// come from before the reset.
			resetForm();

			submitGdprConsent();

			// Unlike the sign-in and take-me-in paths, this one does not call finish, so the
			// activity stays on the back stack.
			intent = new Intent(this, DashBoardActivity.class);
			startActivity(intent);

			Toast.makeText(getApplicationContext(), R.string.register_success_message, Toast.LENGTH_SHORT).show();
		} else if (event == UserEvent.USER_REGISTRATION_FAILURE) {
			AnalyticsTracker.getInstance().logSignup(AnalyticsTracker.SignupStatus.SIGNUP_STATUS_FAILURE);
			try {
				JSONObject json = new JSONObject(json_response);

				// A failure body is read for a string status; a body without one, or one that is
				// not JSON, falls through to the generic failure toast in the catch.
				String status = json.getString("status");
				if (status.equals(userExistsStatus)) {
					Toast.makeText(getApplicationContext(), getString(R.string.user_name_exist, nameEditText.getText().toString()), Toast.LENGTH_SHORT).show();

				} else if (status.equals(emailExistsStatus)) {
					Toast.makeText(getApplicationContext(), getString(R.string.email_exist, emailEditText.getText().toString()), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), R.string.register_fail_message, Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getApplicationContext(), R.string.register_fail_message, Toast.LENGTH_SHORT).show();

			}

		} else {
			// Any other event type also gets the generic failure message.
			Toast.makeText(getApplicationContext(), R.string.register_fail_message, Toast.LENGTH_SHORT).show();
		}
	}

	private void resetForm() {
		// Clearing the fields fires the text watchers, which mark each empty field as failing.
		// That is why the error views are hidden only after the clears.
		passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		confirmPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		emailEditText.getText().clear();
		passwordEditText.getText().clear();
		confirmPasswordEditText.getText().clear();
		nameEditText.getText().clear();
		emailErrorText.setVisibility(View.INVISIBLE);
		nameErrorText.setVisibility(View.INVISIBLE);
		passwordErrorText.setVisibility(View.INVISIBLE);
		confirmPasswordErrorText.setVisibility(View.INVISIBLE);
		showPasswordText.setText(R.string.show);
		showConfPasswordText.setText(R.string.show);

		/*
		 * set cursor to the first edit text field.
		 */
		nameEditText.requestFocus();
		// After both password fields are cleared, their empty texts match, so the confirm watcher
		// has shown this icon; it is hidden here.
		confirmPasswordCheckIcon.setVisibility(View.GONE);

	}

	private void showProgress() {
		// The rotation animation restarts on every call; hideProgress only hides the layout.
		ImageView progressIcon = (ImageView) findViewById(R.id.signup_img_prg_create_account);
		Animation imageRotation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_rotate);
		progressIcon.startAnimation(imageRotation);
		progressLayout.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		progressLayout.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Back leads to the launch screen instead of the previous activity, using the right-side
		// transition.
		super.onBackPressed();
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
		Intent mainIntent = new Intent(RegisterActivity.this, LaunchScreenActivity.class);
		startActivity(mainIntent);
		finish();
	}

	/**
	 * Validate the length of the name and update its error state.
	 * 
	 * @return true, if successful
	 * @return false, if failed.
	 */
	private boolean validateName() {
		boolean status = false;
		// Length is checked on trimmed text: 'ab' fails, while anything from 3 to 25 characters
		// passes.
		if ((nameEditText.getText().toString().trim().length() >= 3 && nameEditText.getText().toString().trim().length() <= 25)) {
			// The character check only decides the error text and icon. The method still returns
			// true for any valid length, which is why validateForm calls isUserNameValid
			// separately.
			status = isUserNameValid();
			updateValidationState(nameErrorText, nameCheckIcon, status);
			status = true;
		} else {
			updateValidationState(nameErrorText, nameCheckIcon, false);
		}

		return status;
	}

	/**
	 * Check for name is valid.
	 * 
	 * @return true, if successful
	 * @return false, if failed
	 */
	private boolean isUserNameValid() {

		// The pattern is anchored over the whole trimmed name and allows only ASCII letters,
		// digits, dot, hyphen and underscore: 'baby_1.a' matches, 'baby 1' does not. Because of *,
		// an empty string also matches, so length is left to validateName.
		String regex = "^[0-9a-zA-Z\\.\\-\\_]*$";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(nameEditText.getText().toString().trim());
		return matcher.find();
	}

	/**
	 * Check for password.
	 * 
	 * @return true, if successful
	 * @return false, if failed
	 */
	private boolean validatePassword() {
		// The lookaheads require a digit, a lowercase letter and an uppercase letter ahead of the
		// match start, followed by at least 8 characters. 'Nursery1' passes, while 'nursery1' (no
		// uppercase) and 'Nurse1' (six characters) fail.
		String regex = "((?=.*\\d)(?=.*[a-z])(?=.*[A-Z]).{8,255})";

		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(passwordEditText.getText().toString().trim());
		boolean status = matcher.find();
		updateValidationState(passwordErrorText, passwordCheckIcon, status);

		return status;
	}

	/**
	 * Check for Confirm password.
	 * 
	 * @return true, if successful
	 * @return false, if failed
	 */
	private boolean validateConfirmPassword() {
		boolean status = false;
		String enteredText = confirmPasswordEditText.getText().toString().trim();
		String fromText = passwordEditText.getText().toString().trim();
		// An exact, case-sensitive comparison of the trimmed texts; two empty fields count as a
		// match.
		status = enteredText.equals(fromText);
		updateValidationState(confirmPasswordErrorText, confirmPasswordCheckIcon, status);
		return status;
	}

	/**
	 * Check for email id.
	 * 
	 * @return true, if successful
	 * @return false, if failed
	 */
	private boolean validateEmail() {
		// Checks the untrimmed text with matches(), so a trailing space makes it fail.
		boolean status = android.util.Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText().toString()).matches();
		updateValidationState(emailErrorText, emailCheckIcon, status);
		return status;
	}

	/**
	 * Check for all the error fields
	 * 
	 * @return true, if successful
	 * @return false, if failed
	 */
	private boolean validateForm() {

		// Name emptiness is checked after trimming and the other three on raw text, so a name of
		// only spaces gets the empty-field message.
		if (emailEditText.getText().toString().length() != 0 && nameEditText.getText().toString().trim().length() != 0 && passwordEditText.getText().toString().length() != 0
				&& confirmPasswordEditText.getText().toString().length() != 0) {

			// Rules run in order and only the first failure is toasted; validators after it are
			// not called, so their error views keep their earlier state.
			if (!validateName()) {
				Toast.makeText(getApplicationContext(), R.string.name_error_message, Toast.LENGTH_SHORT).show();

			} else if (!isUserNameValid()) {
				Toast.makeText(getApplicationContext(), R.string.user_name_format_error_message, Toast.LENGTH_SHORT).show();

			} else if (!validateEmail()) {
				Toast.makeText(getApplicationContext(), R.string.email_error_message, Toast.LENGTH_SHORT).show();

			} else if (!validatePassword()) {
				Toast.makeText(getApplicationContext(), R.string.paswd_error_message, Toast.LENGTH_SHORT).show();

			} else if (!validateConfirmPassword()) {
				Toast.makeText(getApplicationContext(), R.string.paswd_match_error_message, Toast.LENGTH_SHORT).show();

			} else if (!(termsCheckBox.isChecked())) {
				// The error is set on the terms text, and onClick clears it once the box is
				// ticked.
				termsText.setError(getResources().getString(R.string.LoginOrRegistrationActivity_confirm_the_term));
				Toast.makeText(this, R.string.agree_terms_err_msg, Toast.LENGTH_SHORT).show();
			} else {
				return true;
			}

		} else {
			Toast.makeText(getApplicationContext(), R.string.empty_error_message, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	/**
	 * Update the validation state.
	 * 
	 * @param errorView
	 *            is a text view which can be either visible or hidden based on
	 *            status of the view.
	 * @param imageIcon
	 *            is a image view which can be either visible or hidden.
	 * @param status
	 *            is a boolean value contains state of the fields.
	 */
	private void updateValidationState(TextView errorView, ImageView imageIcon, boolean status) {
		// A failing field's error text becomes visible and its icon GONE, so the icon takes no
		// space. A passing field's error turns INVISIBLE, keeping its line reserved.
		if (status) {
			errorView.setVisibility(View.INVISIBLE);
			imageIcon.setVisibility(View.VISIBLE);
		} else {
			errorView.setVisibility(View.VISIBLE);
			imageIcon.setVisibility(View.GONE);
		}
	}

	private void submitGdprConsent() {
		// Builds one consent record with consent true and the dirty flag set, and hands a one-item
		// list to the view model's local save; both callers use it unchanged.
		ConsentEntity consentEntity = new ConsentEntity();
		consentEntity.setFeature("SmartNursery_TermsOfService");
		consentEntity.setConsent(true);
		consentEntity.setDirty(true);
		consentEntity.setApiKey("Smart_nursery_API_KEY");
		ArrayList<ConsentEntity> consentEntityList = new ArrayList<>();
		consentEntityList.add(consentEntity);
		viewModel.saveLocalConsents(consentEntityList);
	}


}
