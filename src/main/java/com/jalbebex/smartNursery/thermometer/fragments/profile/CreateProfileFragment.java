/*
 * Collects a new child profile for one thermometer device zone: name, gender, birth date and an
 * optional avatar. It then registers the profile with the cloud, optionally uploads a thumbnail,
 * stores the profile locally and pops two back stack entries. Save runs validateInput, then
 * submitProfile, whose success reply leads either through uploadAvatar or straight to
 * onRegisterSuccess and saveLocalProfile. The picked date lives in calendar and the picked image
 * path in avatarPath, both shared between the click handlers and the save chain. The host activity
 * must implement ThermoDeviceCallback.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileDetails;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileTagRequest;
import com.jalbebex.framework.service.cloud.profile.model.response.EmptyProfileResponse;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileSummaryResponse;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.callback.ThermoDeviceCallback;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.thermometer.util.BackStackUtil;
import com.jalbebex.smartNursery.thermometer.util.CalendarUtil;
import com.jalbebex.smartNursery.thermometer.util.PermissionChecker;
import com.jalbebex.smartNursery.thermometer.util.UriPathUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class CreateProfileFragment extends BaseFragment {
    @BindView(R.id.boy_create_profile)
    protected TextView mBoyTextView;

    @BindView(R.id.girl_create_profile)
    protected TextView mGirlTextView;

    @BindView(R.id.birth_create_profile)
    protected TextView mBirthTextView;

    @BindView(R.id.avatar_create_profile)
    protected CircleImageView mAvatar;

    @BindView(R.id.name_create_profile)
    protected EditText mNameEditText;
    /**
     * File path of the picked image. After a successful upload it is replaced by the thumbnail
     * path, and it is saved as the local image path.
     */
    protected String avatarPath;
    /**
     * Starts at the current time and holds the last date chosen in the picker, even one rejected
     * for being in the future.
     */
    protected Calendar calendar = Calendar.getInstance();
    private ThermoDeviceCallback listener;
    private ThermometerDevice device;
    /**
     * Device zone from the arguments; sent as device_profile_id and stored as the local profile's
     * group.
     */
    private int position;

    public static CreateProfileFragment newInstance(
            ThermometerDevice device, int deviceZone) {
        Bundle args = new Bundle();
        args.putInt("arg_position", deviceZone);
        args.putSerializable("arg_device", device);
        CreateProfileFragment fragment = new CreateProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("CreateProfileFragment", "onCreate");
        device = (ThermometerDevice) getArguments().getSerializable("arg_device");
        position = getArguments().getInt("arg_position");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails at attach time if the host activity does not implement ThermoDeviceCallback.
            listener = (ThermoDeviceCallback) getActivity();
        } catch (ClassCastException castException) {
            throw new ClassCastException(" must implement OnDashBoardActivityListener");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts with boy selected, so a fresh form already passes the gender check.
        onBoyClick();
    }

    @OnClick(R.id.boy_create_profile)
    public void onBoyClick() {
        // The selection state is what validateInput and submitProfile read; the text colors only
        // mirror it.
        mBoyTextView.setSelected(true);
        mGirlTextView.setSelected(false);
        mBoyTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.thermo_text_color));
        mGirlTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.thermo_gray));
    }

    @OnClick(R.id.girl_create_profile)
    public void onGirlClick() {
        mBoyTextView.setSelected(false);
        mGirlTextView.setSelected(true);
        mGirlTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.thermo_text_color));
        mBoyTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.thermo_gray));
    }

    @OnClick(R.id.avatar_create_profile)
    public void onAvatarClick() {
        // Without the storage permission, the picker does not open. The user is asked for the
        // permission and must tap the avatar again once it is granted.
        if (new PermissionChecker(activity).isPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showMessage(getString(R.string.accept_permission));
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0 /*requestCode*/);
            return;
        }
        Intent tmpIntent = new Intent();
        tmpIntent.setType("image/*");
        tmpIntent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1011 is the one onActivityResult handles.
        startActivityForResult(Intent.createChooser(tmpIntent, getString(R.string.select_picture)), 1011);
    }

    @OnClick(R.id.birth_create_profile)
    public void onBirthClick() {
        // The dialog opens on the date last picked (at first, today). Its month is zero-based like
        // Calendar.MONTH, so the values pass straight through.
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateBirthText();
            }
        },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    @OnClick
    public void onSaveClick() {
        // Nothing is sent unless every check passes; the failing check shows its own message.
        if (validateInput()) {
            submitProfile();
        }
    }

    @OnClick
    public void onCancelClick() {
        // Cancel behaves like the system back button, leaving the activity to decide what closes.
        getActivity().onBackPressed();
    }

    private void updateBirthText() {
        // A future date clears the text, so validateInput rejects the form until a valid date is
        // picked; calendar still keeps the future value.
        if (!CalendarUtil.isOnOrBeforeToday(calendar)) {
            mBirthTextView.setText("");
            Toast.makeText(activity, R.string.warning_canlenda, Toast.LENGTH_SHORT).show();
        } else {
            // Locale.US keeps the digits ASCII whatever the device locale, because submitProfile
            // sends this text as the date of birth.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            mBirthTextView.setText(dateFormat.format(calendar.getTime()));
        }
    }

    /**
     * Checks, in order, that the name is present, the name length, the gender and the birth date,
     * and reports only the first failure. Length is inclusive from 3 to 12 chars: "Al" (2) fails,
     * "Alexandra" (9) passes.
     */
    protected boolean validateInput() {
        String name = mNameEditText.getText().toString();
        if (TextUtils.isEmpty(name)) {
            showMessage(R.string.warning_empty_profile_name);
            return false;
        }
        if (name.length() < 3 || name.length() > 12) {
            showMessage(R.string.profile_name_characters_limit);
            return false;
        }
        if (!mBoyTextView.isSelected() && !mGirlTextView.isSelected()) {
            showMessage(R.string.warning_empty_gender);
            return false;
        }
        if (TextUtils.isEmpty(mBirthTextView.getText().toString())) {
            showMessage(R.string.warning_empty_birth);
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1011:
                final Activity activity = getActivity();
                // A cancelled picker leaves avatarPath as it was. An OK result whose URI cannot be
                // turned into a file path sets it to null, so no upload happens.
                if (activity.RESULT_OK == resultCode) {
                    avatarPath = (UriPathUtils.getFilePathFromUri(getActivity(), data.getData()));
                    if (avatarPath != null) {
                        // The preview loads from the content URI, while the upload later uses the
                        // resolved file path.
                        Picasso.with(getActivity()).load(data.getData()).into(mAvatar);
                        Log.d("CreateProfileFragment", "path: " + avatarPath + " uri: " + data.getData());
                    }

                }
            default:
                break;
        }
    }

    protected void submitProfile() {
        showProgress(R.string.saving_profile_data);

        final String parentId = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");

        ProfileDetails body = new ProfileDetails(parentId);
        body.setName(mNameEditText.getText().toString());
        body.setDob(mBirthTextView.getText().toString());
        HashMap<String, String> settings = new HashMap<>();
        // The settings link the new profile to this device and zone from the start, using the same
        // keys that ChooseProfileFragment appends to.
        settings.put("device_id", device.getDeviceId());
        settings.put("device_profile_id", position+"");
        body.setProfileSettings(settings);
        // Gender is sent as "male" or "female", decided only by whether the boy option is
        // selected.
        if (mBoyTextView.isSelected()) {
            body.setGender("male");
        } else {
            body.setGender("female");
        }
        body.setHeight("1111");
        body.setBloodGroup("O+");
        ApiClient.getInstance(getActivity()).register(parentId,
                body, new Response.Listener<ProfileSummaryResponse>() {
                    @Override
                    public void onResponse(ProfileSummaryResponse response) {
                        hideProgress();
                        Log.d("CreateProfileFragment", "onResponse");

                        // With an avatar, completion goes through uploadAvatar; without one, the
                        // profile is saved and the screen closed right away.
                        if (!TextUtils.isEmpty(avatarPath))
                            uploadAvatar(response);
                        else
                            onRegisterSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure nothing is saved locally, and the form stays open for another
                        // try.
                        showMessage(error.getMessage());
                        hideProgress();
                        Log.d("CreateProfileFragment", "onErrorResponse");
                    }
                });

    }

    /**
     * Shrinks the picked image into a thumbnail named after the new profile id and uploads it. It
     * finishes through onRegisterSuccess whether the upload succeeds or fails. If no thumbnail can
     * be made, the upload is skipped.
     */
    public void uploadAvatar(final ProfileSummaryResponse summary) {
        showProgress(R.string.upload_image);

        final String smallImgPath = UriPathUtils.saveThumbnail(getActivity(), avatarPath, summary.getId());

        if (smallImgPath != null) {
            String api_key = SharedPreferenceManager.getInstance().getString("api_key", null);
            ProfileTagRequest request = new ProfileTagRequest(api_key, summary.getId());
            ApiClient.getInstance(getActivity()).uploadProfileImage(smallImgPath, request,
                    new Response.Listener<EmptyProfileResponse>() {
                        @Override
                        public void onResponse(EmptyProfileResponse response) {
                            Log.d("CreateProfileFragment", "Profile Image Update success");
                            // Keeps the uploaded thumbnail path, rather than the original image,
                            // for the local profile.
                            avatarPath = smallImgPath;
                            onRegisterSuccess(summary);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // After a failed upload the profile exists in the cloud, so it is
                            // still saved locally without the cloud avatar.
                            hideProgress();
                            Log.d("CreateProfileFragment", "Profile Image Update Failed" + error.toString());
                            onRegisterSuccess(summary);
                        }
                    });
        } else {
            hideProgress();
            onRegisterSuccess(summary);
        }
    }

    /**
     * Saves locally before popping two back stack entries; the pop happens even if the local save
     * failed.
     */
    private void onRegisterSuccess(ProfileSummaryResponse response) {
        showMessage(R.string.register_success_message);
        saveLocalProfile(response);
        BackStackUtil.popFragments(getFragmentManager(), 2);
    }

    private void saveLocalProfile(ProfileSummaryResponse response) {
        ThermoProfile profile = new ThermoProfile();
        profile.setGroup(position);
        profile.setProfileId(response.getId());
        // Name, date of birth and gender come from the server's reply, not from the form.
        profile.setName(response.getName());
        profile.setDevice(device);
        profile.setLocalImagePath(avatarPath);
        profile.setDateOfBirth(response.getDob());
        profile.setGender(response.getGender());
        try {
            ThermoProfileRepository.saveProfile(profile);
        } catch (SQLException e) {
            // A failed local save is only printed; the caller still reports success and closes the
            // screen.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("CreateProfileFragment", "onDestroy");
        super.onDestroy();
    }
}
