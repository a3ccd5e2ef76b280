/*
 * Collects a scale profile's name, height, birth date, type and gender and saves it. onClick
 * checks the trimmed name and then takes one path: in set-up it registers the scale and then
 * creates the profile; when MODE asks for an update and a saved profile came in, it updates;
 * otherwise it creates a plain profile. Each path shows the loading overlay and calls the server,
 * and only on success is ScaleProfileDatabase written and onProfileSaved called to route onward
 * and finish. A failure hides the overlay and shows a toast, leaving the form open for another
 * try.
 */
package com.jalbebex.smartNursery.weightscale;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.DeviceRegistrationRequest;
import com.jalbebex.framework.api.response.RegistrationResponse;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileDetails;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileEntry;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileDataList;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileSummaryResponse;
import com.jalbebex.framework.service.model.DeviceProfile;
import com.jalbebex.smartNursery.songs.ScaleProfileDatabase;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Adds a scale profile for DEVICE_ID, or edits SAVED_PROFILE_DETAILS when MODE is "UPDATE". The
 * profile is saved on the server first and then in ScaleProfileDatabase, with the same field
 * mapping ProfileSyncManager uses (relation in description, dob in imageUrl, gender in location,
 * height in startTime, Device_ID in status, IS_PRIMARY in count).
 * With SETUP "SCALE_SETUP" the scale named DEVICE_NAME is first registered from its MAC_ADDRESS and
 * FIRMWARE_VERSION; its device token and Scale_mode are stored under the registration id, and after
 * the first profile the profile manager opens in the onboarding flow.
 */
public class CreateProfileActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "CreateProfileActivity";

    private EditText nameEdit;
    private EditText heightEdit;
    private TextView dobText;
    private RadioGroup typeGroup;
    private RadioGroup genderGroup;
    private RelativeLayout loadingLayout;
    private ImageView animImage;

    /**
     * The scale whose profiles are handled. It comes from the intent, from the saved profile's
     * status, or from the registration id after a new scale is registered.
     */
    private String deviceId;
    private String origin;
    /**
     * Birth date as "yyyy-MM-dd", or null until one is picked or loaded; it is saved exactly as
     * held.
     */
    private String dob;
    private boolean updateMode;
    private boolean scaleSetup;
    private DeviceProfile savedProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation(TAG, "onCreate");
        // The window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.activity_createprofile);

        Intent intent = getIntent();
        deviceId = intent.getStringExtra("DEVICE_ID");
        origin = intent.getStringExtra("ORIGIN");
        // The extras read here fix the mode for the activity's lifetime; MODE and SETUP are
        // compared with equals, so a missing extra means false.
        updateMode = "UPDATE".equals(intent.getStringExtra("MODE"));
        scaleSetup = "SCALE_SETUP".equals(intent.getStringExtra("SETUP"));
        savedProfile = (DeviceProfile) intent.getSerializableExtra("SAVED_PROFILE_DETAILS");

        TextView titleText = (TextView) findViewById(R.id.tv_toolbar_title);
        nameEdit = (EditText) findViewById(R.id.createprofile_et_name);
        heightEdit = (EditText) findViewById(R.id.createprofile_et_height);
        dobText = (TextView) findViewById(R.id.createprofile_tv_dob);
        typeGroup = (RadioGroup) findViewById(R.id.createprofile_rg_type);
        genderGroup = (RadioGroup) findViewById(R.id.createprofile_rg_gender);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        animImage = (ImageView) findViewById(R.id.anim_image);
        Button saveButton = (Button) findViewById(R.id.createprofile_btn_save);
        TextView cancelText = (TextView) findViewById(R.id.createprofile_tv_cancel);

        saveButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        dobText.setOnClickListener(this);
        // The overlay starts hidden; only the save paths show it.
        showLoading(false);

        // Edit mode needs both MODE "UPDATE" and a profile; with MODE set but no profile, the
        // empty create form shows.
        if (updateMode && savedProfile != null) {
            titleText.setText(getString(R.string.profile));
            nameEdit.setText(savedProfile.getTitle());
            heightEdit.setText(savedProfile.getStartTime());
            dob = savedProfile.getImageUrl();
            // Any relation other than "parent" selects baby, which matches readProfile writing
            // "children" for that button.
            typeGroup.check("parent".equals(savedProfile.getDescription())
                    ? R.id.createprofile_rb_parent : R.id.createprofile_rb_baby);
            // Gender matches "Male" in any letter case; anything else, including null, selects
            // female.
            genderGroup.check("Male".equalsIgnoreCase(savedProfile.getLocation())
                    ? R.id.createprofile_rb_male : R.id.createprofile_rb_female);
            if (deviceId == null) {
                // The status holds the Device_ID, so an edit opened without DEVICE_ID still knows
                // its scale.
                deviceId = savedProfile.getStatus();
            }
        } else {
            titleText.setText(getString(R.string.create_profile));
            // SetupProfileActivity says which kind of profile to create.
            typeGroup.check("parent".equals(intent.getStringExtra("ADD_PROFILE"))
                    ? R.id.createprofile_rb_parent : R.id.createprofile_rb_baby);
            // New profiles default to male, and the birth date stays unset until one is picked.
            genderGroup.check(R.id.createprofile_rb_male);
        }
        // dob is null on create and may be null on edit, and then the label keeps its layout text.
        if (dob != null) {
            dobText.setText(dob);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This slide is the reverse of the one used when opening, so leaving moves the other way.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.createprofile_tv_dob:
                pickBirthDate();
                break;
            case R.id.createprofile_tv_cancel:
                finish();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
                break;
            case R.id.createprofile_btn_save:
                String name = nameEdit.getText().toString().trim();
                // Emptiness is checked before the character rule, so a blank name gets its own
                // warning.
                if (name.isEmpty()) {
                    Toast.makeText(this, R.string.warning_empty_profile_name, Toast.LENGTH_SHORT).show();
                } else if (!CommonUtils.getInstance().isValidName(name)) {
                    Toast.makeText(this, R.string.profile_name_characters_limit, Toast.LENGTH_SHORT).show();
                } else if (scaleSetup) {
                    registerScale();
                } else if (updateMode && savedProfile != null) {
                    updateProfile();
                } else {
                    createProfile(deviceId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The birth date is kept as "yyyy-MM-dd", the form the profile rows read back.
     */
    private void pickBirthDate() {
        Calendar calendar = Calendar.getInstance();
        // Opens on the stored date when it has three parts. Calendar months count from 0, so a
        // month part of "03" sets month 2; otherwise today is shown.
        if (dob != null) {
            String[] parts = dob.split("-");
            if (parts.length == 3) {
                calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1,
                        Integer.parseInt(parts[2]));
            }
        }
        DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                // The picker's zero-based month is raised by one and padded, so month index 2 and
                // day 7 give "-03-07" after the four-digit year.
                dob = String.format(Locale.ENGLISH, "%04d-%02d-%02d", year, month + 1, dayOfMonth);
                dobText.setText(dob);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Dates later than now cannot be picked.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        dialog.show();
    }

    /**
     * Registers the new scale ("070009" + MAC) under DEVICE_NAME, then creates the first profile
     * for the registration id the server returns.
     */
    private void registerScale() {
        String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
        // The scale is identified by its MAC address with "070009" in front; its name, firmware
        // version and the time-zone offset from CommonUtils are sent with it.
        DeviceRegistrationRequest request = new DeviceRegistrationRequest(
                getIntent().getStringExtra("DEVICE_NAME"),
                "070009" + getIntent().getStringExtra("MAC_ADDRESS"),
                getIntent().getStringExtra("FIRMWARE_VERSION"),
                CommonUtils.getInstance().getTimeZoneOffset());
        // On success the overlay stays up until createProfile's request ends, because the
        // registration success path never hides it.
        showLoading(true);
        DeviceManager.getInstance(this).registerDevice(apiKey, request,
                new Response.Listener<RegistrationResponse>() {
                    @Override
                    public void onResponse(RegistrationResponse response) {
                        String regId = response.getRegistrationId();
                        AppLog.debug(TAG, "Scale registered: " + regId);
                        // The device token is what the readings upload sends as device_token.
                        SharedPreferenceManager.getInstance().putString2(regId, response.getAuthToken());
                        int scaleMode = getIntent().getIntExtra("Scale_mode", -1);
                        // -1 is the default when no Scale_mode extra was passed, and then nothing
                        // is stored.
                        if (scaleMode != -1) {
                            SharedPreferenceManager.getInstance().putInt2("Scale_mode_" + regId, scaleMode);
                        }
                        // deviceId now names the new scale, so onProfileSaved passes it on to the
                        // profile manager.
                        deviceId = regId;
                        createProfile(regId);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppLog.error(TAG, "Scale registration failed: " + error.getMessage());
                        showLoading(false);
                        Toast.makeText(CreateProfileActivity.this, R.string.setup_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void createProfile(final String profileDeviceId) {
        final String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
        final String email = SharedPreferenceManager.getInstance().getString("login_email", null);
        // The first profile of a scale is its primary profile.
        final int primary = ScaleProfileDatabase.getInstance().getAllProfiles(email, profileDeviceId).isEmpty() ? 1 : 0;
        final DeviceProfile profile = readProfile(new DeviceProfile());
        // In the local row, status, note and count carry the scale id, the login email and the
        // primary flag.
        profile.setStatus(profileDeviceId);
        profile.setNote(email);
        profile.setCount(primary);

        ProfileDetails details = new ProfileDetails(apiKey);
        details.setName(profile.getTitle());
        details.setDob(profile.getImageUrl());
        details.setHeight(profile.getStartTime());
        details.setGender(profile.getLocation());
        details.setRelation(profile.getDescription());
        // The server gets the scale id and primary flag inside the profile settings, not as fields
        // of their own.
        details.setProfileSettings(profileSettings(profileDeviceId, primary));

        showLoading(true);
        ApiClient.getInstance(this).register(apiKey, details,
                new Response.Listener<ProfileSummaryResponse>() {
                    @Override
                    public void onResponse(ProfileSummaryResponse response) {
                        // The server's id is set before the insert, so the local row and any later
                        // update use it.
                        profile.setId(response.getId());
                        ScaleProfileDatabase.getInstance().insertProfile(profile);
                        showLoading(false);
                        onProfileSaved(profile);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppLog.error(TAG, "Profile create failed: " + error.getMessage());
                        showLoading(false);
                        Toast.makeText(CreateProfileActivity.this, R.string.not_able_to_connect, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void updateProfile() {
        String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
        // savedProfile itself is filled from the form, so the object saved locally and passed on
        // is the same one the activity received.
        final DeviceProfile profile = readProfile(savedProfile);

        // Unlike createProfile, the id comes from the stored profile, so the existing server entry
        // is changed and no new one is made.
        ProfileEntry entry = new ProfileEntry(apiKey, profile.getId());
        entry.setName(profile.getTitle());
        entry.setDob(profile.getImageUrl());
        entry.setHeight(profile.getStartTime());
        entry.setGender(profile.getLocation());
        entry.setRelation(profile.getDescription());
        // The scale id and primary flag are sent unchanged from the stored profile, so an edit
        // never changes them.
        entry.setProfileSettings(profileSettings(profile.getStatus(), profile.getCount()));

        showLoading(true);
        ApiClient.getInstance(this).updateProfile(entry,
                new Response.Listener<ProfileDataList>() {
                    @Override
                    public void onResponse(ProfileDataList response) {
                        // The local row is rewritten only after the server accepts the change.
                        ScaleProfileDatabase.getInstance().updateProfile(profile);
                        showLoading(false);
                        onProfileSaved(profile);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppLog.error(TAG, "Profile update failed: " + error.getMessage());
                        showLoading(false);
                        Toast.makeText(CreateProfileActivity.this, R.string.not_able_to_connect, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Copies the form into the profile; the time stamp records when it was saved.
     */
    private DeviceProfile readProfile(DeviceProfile profile) {
        profile.setTitle(nameEdit.getText().toString().trim());
        // Relation is "parent" or "children" and gender is "Male" or "Female", the same values
        // onCreate reads back.
        profile.setDescription(typeGroup.getCheckedRadioButtonId() == R.id.createprofile_rb_parent
                ? "parent" : "children");
        profile.setLocation(genderGroup.getCheckedRadioButtonId() == R.id.createprofile_rb_male
                ? "Male" : "Female");
        profile.setImageUrl(dob);
        String height = heightEdit.getText().toString().trim();
        // A blank height is stored as null, not as an empty string.
        profile.setStartTime(TextUtils.isEmpty(height) ? null : height);
        // Current epoch milliseconds, stored as text.
        profile.setCategory("" + System.currentTimeMillis());
        return profile;
    }

    private HashMap<String, String> profileSettings(String profileDeviceId, int primary) {
        HashMap<String, String> settings = new HashMap<>();
        // Both values are strings, so primary 1 becomes "1".
        settings.put("Device_ID", profileDeviceId);
        settings.put("IS_PRIMARY", String.valueOf(primary));
        return settings;
    }

    /**
     * In the set-up flow the profile manager follows; an edit started from the detail screen goes
     * back to it with the saved profile; other callers get RESULT_OK.
     */
    private void onProfileSaved(DeviceProfile profile) {
        if (scaleSetup) {
            Intent manageIntent = new Intent(this, ProfileManagerActivity.class);
            manageIntent.putExtra("DEVICE_ID", deviceId);
            manageIntent.putExtra("ADDPROFILE", true);
            startActivity(manageIntent);
        } else if ("PROFILE_DETAILS".equals(origin)) {
            Intent detailIntent = new Intent(this, SmartScaleDetailActivity.class);
            // CLEAR_TOP with SINGLE_TOP returns to an existing detail screen and closes the
            // screens above it. That screen gets the new intent, and no second copy is created.
            detailIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            detailIntent.putExtra("PROFILE_DETAILS", profile);
            detailIntent.putExtra("DEVICE_ID", deviceId);
            startActivity(detailIntent);
        } else {
            setResult(RESULT_OK);
        }
        // Every branch ends by finishing this screen, after the next screen or the result has been
        // set.
        finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    private void showLoading(boolean show) {
        if (show) {
            loadingLayout.setVisibility(View.VISIBLE);
            // The spinner rotation restarts each time the overlay is shown; hiding clears it
            // before the layout is removed.
            Animation rotation = AnimationUtils.loadAnimation(this, R.anim.image_rotate);
            animImage.startAnimation(rotation);
        } else {
            animImage.clearAnimation();
            loadingLayout.setVisibility(View.GONE);
        }
    }
}
