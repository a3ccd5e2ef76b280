/*
 * Edits an existing child profile by reusing the create-profile form, which is filled from the
 * profile given to newInstance once the view exists. The form can be submitted only when something
 * differs from the stored values, and it is then saved through ProfileApi. When a new avatar was
 * picked, a thumbnail is saved locally and uploaded before the edit finishes. The server's reply
 * is copied back into the same ThermoProfile object and persisted with ThermoProfileRepository. On
 * full success the fragment pops itself off the back stack.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.profile.api.ProfileApi;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileEntry;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileTagRequest;
import com.jalbebex.framework.service.cloud.profile.model.response.EmptyProfileResponse;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileData;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileDataList;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.thermometer.util.BackStackUtil;
import com.jalbebex.smartNursery.thermometer.util.DateUtil;
import com.jalbebex.smartNursery.thermometer.util.UriPathUtils;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

public class EditProfileFragment extends CreateProfileFragment {

    /**
     * Profile being edited, read from the arguments in onCreate and updated in place by
     * saveProfileResult once the server answers.
     */
    private ThermoProfile profile;
    /**
     * Local thumbnail path, set only after the avatar upload succeeds; while it is null,
     * saveProfileResult leaves the stored image path alone.
     */
    private String savedThumbnailPath;

    /**
     * The profile travels as a Serializable under arg_profile and onCreate reads it back, so a
     * fragment built without this factory has null arguments and onCreate throws a
     * NullPointerException.
     */
    public static EditProfileFragment newInstance(ThermoProfile profile) {
        Bundle args = new Bundle();
        args.putSerializable("arg_profile", profile);

        EditProfileFragment fragment = new EditProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("EditProfileFragment", "onCreate");
        profile = (ThermoProfile) getArguments().getSerializable("arg_profile");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindProfile();
    }

    /**
     * Runs after super.onViewCreated and fills the inherited form widgets from the stored profile.
     */
    private void bindProfile() {
        SmartNurseryApplication.loadImage(profile.getAvatarPath(), mAvatar);
        mNameEditText.setText(profile.getName());

        // The gender match ignores case; any other value, including an unexpected string, selects
        // the girl option.
        if (profile.getGender().equalsIgnoreCase("male")) {
            onBoyClick();
        } else {
            onGirlClick();
        }

        mBirthTextView.setText(profile.getDateOfBirth());
    }

    /**
     * An unchanged form shows please_make_change and blocks submission; only a changed form goes
     * on to the superclass checks.
     */
    @Override
    protected boolean validateInput() {
        if (isChanged()) {
            return super.validateInput();
        } else {
            showMessage(R.string.please_make_change);
            return false;
        }
    }

    @Override
    public void onBirthClick() {
        // Seeds the inherited calendar with the stored date of birth before the superclass handles
        // the click.
        calendar = DateUtil.parseCalendarDate(profile.getDateOfBirth());
        super.onBirthClick();
    }

    @Override
    protected void submitProfile() {
        showProgressDialog(R.string.saving_profile_data);

        // The api_key token and the existing profile id tell the server which profile to update.
        String token = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        ProfileEntry entry = new ProfileEntry(token, profile.getProfileId());
        entry.setName(mNameEditText.getText().toString());
        // Gender comes from the boy toggle's selected state; when that toggle is not selected, the
        // entry says female.
        if (mBoyTextView.isSelected()) {
            entry.setGender("male");
        } else {
            entry.setGender("female");
        }
        entry.setDob(mBirthTextView.getText().toString());
        ProfileApi.getInstance(context).saveProfile(entry, new Response.Listener<ProfileDataList>() {
            @Override
            public void onResponse(ProfileDataList response) {
                Log.d("EditProfileFragment", "onResponse");
                hideProgressDialog();
                // An empty reply ends here with the dialog already hidden, so nothing is saved
                // locally and the screen stays open.
                if (response.getData() == null
                        || response.getData().length == 0) return;

                // avatarPath is non-empty only when a new image was picked, so only then does the
                // upload step run before finishing.
                if (!TextUtils.isEmpty(avatarPath)) {
                    uploadAvatarThenFinish(response);
                } else {
                    finishRegistration(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed save only reports the error; the cached profile is left as it was.
                showMessage(error.getMessage());
                hideProgressDialog();
                Log.d("EditProfileFragment", "onErrorResponse");
            }
        });
    }

    /**
     * Runs after the text fields were saved. The reply from that save is passed along so that both
     * the success and the failure path can still write it locally.
     */
    private void uploadAvatarThenFinish(ProfileDataList response) {
        showStatusMessage(R.string.upload_image);

        String localPath = UriPathUtils.saveThumbnail(getActivity(), avatarPath, profile.getProfileId());

        if (localPath != null) {
            String token = SharedPreferenceManager.getInstance().getString("api_key", null);
            ProfileTagRequest profileImageRequest = new ProfileTagRequest(token, profile.getProfileId());
            ApiClient.getInstance(getActivity()).uploadProfileImage(localPath, profileImageRequest, new Response.Listener<EmptyProfileResponse>() {
                @Override
                public void onResponse(EmptyProfileResponse uploadResponse) {
                    Log.d("EditProfileFragment", "Profile Image Update success");
                    // Must be set before finishRegistration so that saveProfileResult stores this
                    // thumbnail as the profile's local image.
                    savedThumbnailPath = localPath;
                    finishRegistration(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    hideProgressDialog();
                    showMessage(error.getMessage());
                    // On upload failure the saved text fields are still persisted without the new
                    // image, and the fragment stays open instead of popping.
                    saveProfileResult(response);
                    Log.d("EditProfileFragment", "Profile Image Update Failed" + error.toString());
                }
            });
        }
    }

    /**
     * True when the name, the birth date or the gender differs, or a new avatar was picked.
     * Example: same name and date, no picked avatar, stored gender male and the boy toggle
     * selected gives false; selecting the girl toggle instead gives true.
     */
    private boolean isChanged() {
        return !(mNameEditText.getText().toString().equals(profile.getName())
                && (mBirthTextView.getText().toString().equals(profile.getDateOfBirth()))
                && TextUtils.isEmpty(avatarPath)
                && (isMale() && mBoyTextView.isSelected() || !isMale() && mGirlTextView.isSelected())
        );
    }

    private boolean isMale() {
        return profile.getGender().equalsIgnoreCase("male");
    }

    /**
     * Shows the success text in the progress dialog, persists the reply, then pops this fragment
     * from the back stack.
     */
    private void finishRegistration(ProfileDataList response) {
        showProgressDialog(R.string.register_success_message);
        saveProfileResult(response);
        BackStackUtil.popTopFragment(getFragmentManager());
    }

    private void saveProfileResult(ProfileDataList response) {
        // Only the first returned record is used; callers reach this only after onResponse has
        // checked that the array is non-empty.
        ProfileData data = response.getData()[0];
        profile.setName(data.getName());
        // The local image path changes only when this edit uploaded a new avatar.
        if (savedThumbnailPath != null) {
            profile.setLocalImagePath(savedThumbnailPath);
        }
        profile.setDateOfBirth(data.getDob());
        profile.setGender(data.getGender());
        ThermoProfileRepository.updateProfile(profile);
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("EditProfileFragment", "onDestroy");
        super.onDestroy();
    }
}
