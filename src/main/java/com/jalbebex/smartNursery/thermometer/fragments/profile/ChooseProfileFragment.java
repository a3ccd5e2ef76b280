/*
 * Lists the parent account's cloud profiles that can be attached to one thermometer device zone.
 * When one is chosen, it adds the device to that profile's settings in the cloud and then saves
 * the profile locally. onViewCreated sets up the adapter and starts loadProfiles, whose reply is
 * cached in profileResponse and filtered by populateProfiles. The adapter's onProfileChosen
 * callback then drives assignProfileToDevice, which reads the cached reply through getDeviceMap.
 * The device and zone come from the newInstance arguments, and the host activity must implement
 * ThermoDeviceCallback.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileEntry;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileData;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileDataList;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileDataResponse;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.callback.ThermoDeviceCallback;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.thermometer.util.BackStackUtil;
import com.jalbebex.smartNursery.thermometer.views.adapters.AddProfileAdapter;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ChooseProfileFragment extends BaseFragment
        implements AddProfileAdapter.ProfileSelectListener {
    @BindView(R.id.recycler_view_choose_profile)
    RecyclerView mRecyclerView;

    @BindView(R.id.create_profile_choose_profile)
    TextView mCreateProfileTextView;

    @BindView(R.id.imv_profile_loading)
    ImageView imvLoading;
    private ThermoDeviceCallback listener;
    /**
     * Last profile list received. getDeviceMap needs it, and it is cleared when the view is
     * destroyed; after that, choosing a profile sends nothing.
     */
    private ProfileDataResponse profileResponse;
    private ThermometerDevice device;
    private AddProfileAdapter adapter;

    /**
     * The zone is stored under "arg_position" and read back both as the profile group and for the
     * activity callback; the device travels as a Serializable.
     */
    public static ChooseProfileFragment newInstance(
            ThermometerDevice device, int deviceZone) {
        Bundle args = new Bundle();
        args.putInt("arg_position", deviceZone);
        args.putSerializable("arg_device", device);
        ChooseProfileFragment fragment = new ChooseProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ChooseProfileFragment", "onCreate");
        device = (ThermometerDevice) getArguments().getSerializable("arg_device");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails with ClassCastException at attach time, rather than at the first callback, if
            // the host activity does not implement ThermoDeviceCallback.
            listener = (ThermoDeviceCallback) getActivity();
        } catch (ClassCastException castException) {
            throw new ClassCastException(" must implement OnDashBoardActivityListener");
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new AddProfileAdapter(AddProfileAdapter.ProfileMode.CHOOSE);
        adapter.setListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(adapter);
        // Runs after the adapter is attached, so populateProfiles can hand its list straight to
        // it.
        loadProfiles();
    }

    private void showLoading(boolean show) {
        if (imvLoading != null) {
            // The spinner is VISIBLE or GONE, but the list only goes INVISIBLE, so it keeps its
            // layout space while loading.
            imvLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        setListVisible(!show);
    }

    private void setListVisible(boolean visible) {
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismisses any progress dialog left open by assignProfileToDevice when the screen leaves
        // the foreground.
        hideProgress();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        profileResponse=null;
    }
    @Override
    public void onDestroy() {
        AppLog.logNavigation("ChooseProfileFragment", "onDestroy");
        super.onDestroy();
    }

    @OnClick(R.id.create_profile_choose_profile)
    public void onCreateProfileClick() {
        // Hands the device and the zone from the arguments to the host activity through
        // onDeviceRemoved; what follows is decided by the activity.
        listener.onDeviceRemoved(device, getArguments().getInt("arg_position"));
    }

    private void loadProfiles() {
        showLoading(true);
        // The stored api_key serves as the parent id for the fetch.
        String parentId = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        ApiClient.getInstance(getActivity()).fetchConfig(parentId, new Response.Listener<ProfileDataResponse>() {
            @Override
            public void onResponse(ProfileDataResponse response) {
                // The reply can arrive after the fragment is detached; without this check,
                // populateProfiles and showLoading would run with no activity.
                if (isAdded()) {
                    profileResponse = response;
                    populateProfiles(response);
                    showLoading(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (isAdded()) {
                    showLoading(false);
                    // Timeouts show a fixed string resource; other failures show the Volley
                    // error's own message.
                    if (error instanceof TimeoutError) {
                        showMessage(R.string.connection_timeout);
                    } else {
                        showMessage(error.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Builds the list offered for choosing. It leaves out profiles flagged as the account's own
     * and profiles already stored locally for this device.
     */
    private void populateProfiles(ProfileDataResponse response) {
        List<ThermoProfile> profiles = new ArrayList<>();
        List<ThermoProfile> dbProfileList = ThermoProfileRepository.getProfilesByDevice(device);
        for (ProfileData profileData : response.getData()) {
            HashMap<String, String> profileSettings = profileData.getProfileSettings();
            // A profile whose IS_ACCOUNT_PROFILE setting parses to 1 falls into the empty branch
            // and is skipped. Missing settings, a missing key or any other number make it a
            // candidate.
            if (profileSettings != null && !TextUtils.isEmpty(profileSettings.get("IS_ACCOUNT_PROFILE")) &&
                    Integer.valueOf(profileSettings.get("IS_ACCOUNT_PROFILE")) == 1) {
            } else {
                boolean isPresentinLocal = false;
                if (dbProfileList != null) {
                    for (ThermoProfile dbProfile : dbProfileList) {
                        // Matching is by profile id only, so a profile already saved for this
                        // device is not offered again.
                        if (dbProfile.getProfileId().equals(profileData.getId())) {
                            isPresentinLocal = true;
                            break;
                        }
                    }
                }
                if (!isPresentinLocal) {
                    ThermoProfile profile = new ThermoProfile();
                    profile.setProfileId(profileData.getId());
                    profile.setName(profileData.getName());
                    profile.setDateOfBirth(profileData.getDob());
                    profile.setGender(profileData.getGender());
                    profile.setDevice(device);
                    profile.setImageUrl(profileData.getPicturePath());
                    Log.d("ChooseProfileFragment", profileData.getPicturePath() + "  ");
                    profiles.add(profile);
                }

            }
        }
        if (profiles.size() > 0) {
            // Sorts by name in natural String order, which is case-sensitive: "Zoe" sorts before
            // "adam". A profile with a null name goes after the named ones.
            Collections.sort(profiles, (o1, o2) -> {
                if (o1.getName() == null) {
                    return 1; //profiles without a name go last
                } else if (o2.getName() == null) {
                    return -1;
                } else {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
        // Called even when nothing is left, so an empty list reaches the adapter.
        adapter.setProfiles(profiles);
    }

    private void saveProfile(ThermoProfile profile) throws SQLException {
        ThermoProfileRepository.saveProfile(profile);
    }

    @Override
    public void onProfileClicked(ThermoProfile profile) {

    }

    @Override
    public void onProfileChosen(ThermoProfile profile, int position) {
        // The zone from the arguments becomes the profile's group before the profile is sent and
        // saved.
        profile.setGroup(getArguments().getInt("arg_position"));
        assignProfileToDevice(profile);
    }

    private void assignProfileToDevice(final ThermoProfile profile) {
        // Works on a copy of the cached settings, so the edits below never change profileResponse.
        // The map is null if the profile has no settings or the cached reply is gone, and then no
        // request is sent.
        HashMap<String, String> map = getDeviceMap(profile);
        if (map != null) {
            showProgress(R.string.loading);
            String id = map.get("device_id");
            // Appends this device to a comma-separated list. An existing "A1" with device "B2"
            // becomes "A1,B2"; an empty or missing entry becomes just "B2".
            map.put("device_id", TextUtils.isEmpty(id) ? profile.getDevice().getDeviceId() : id + "," + profile.getDevice().getDeviceId());
            String group = map.get("device_profile_id");
            // The group list grows the same way, in step with device_id: an existing "0" plus
            // group 2 gives "0,2".
            map.put("device_profile_id", TextUtils.isEmpty(group) ? profile.getGroup() + "" : group + "," + profile.getGroup());
            String parentId = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
            ProfileEntry person = new ProfileEntry(parentId, profile.getProfileId());
            person.setProfileSettings(map);
            ApiClient.getInstance(getActivity())
                    .updateProfile(person, new Response.Listener<ProfileDataList>() {
                        @Override
                        public void onResponse(ProfileDataList o) {
                            // Skips all UI work if the fragment was detached while the update was
                            // in flight; the profile is then not saved locally either.
                            if (!isAdded()) {
                                return;
                            }
                            hideProgress();
                            try {
                                // The local save happens only after the cloud update succeeded. On
                                // SQLException the message is shown and the screen stays open.
                                saveProfile(profile);
                            } catch (SQLException o2) {
                                showMessage(getString(R.string.profile_not_assigned_to_this_device));
                                return;
                            }
                            // Pops one back stack entry.
                            BackStackUtil.popFragments(getFragmentManager(), 1);

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (!isAdded()) {
                                return;
                            }
                            hideProgress();
                            // Failure shows a generic toast; the real error only goes to the debug
                            // log.
                            ToastUtils.showToast(getContext(), getString(R.string.error_msg));
                            AppLog.debug("ChooseProfileFragment", error.getMessage() + "");
                        }
                    });
        }
    }

    /**
     * Looks up the profile by id in the last fetched reply. Returns null when there is no cached
     * reply, no data or no match.
     */
    private HashMap<String, String> getDeviceMap(ThermoProfile profile) {
        if (profileResponse != null && profileResponse.getData() != null && profileResponse.getData().length != 0) {
            for (ProfileData profileData : profileResponse.getData()) {
                if (profileData.getId().equals(profile.getProfileId())) {
                    return profileData.getProfileSettings() == null ? null : new HashMap<>(profileData.getProfileSettings());
                }
            }
        }
        return null;
    }
}
