/*
 * Lists four profile slots for one thermometer and passes the user's choice to the host activity,
 * which must implement ThermoDeviceCallback. onViewCreated sets up the list and calls
 * fetchProfiles, whose network callbacks only post the reply or an error to messageHandler.
 * onObjectMessage takes a ProfileDataResponse, stores locally each cloud profile that names this
 * device, and then loadProfiles rebuilds the slots from the repository. onFinishMessage hides the
 * loader and shows a connection-failed toast. A swipe-to-refresh repeats the fetch one second
 * later.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileData;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileDataResponse;
import com.jalbebex.smartNursery.thermometer.base.MessageFragment;
import com.jalbebex.smartNursery.thermometer.callback.ThermoDeviceCallback;
import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.thermometer.views.adapters.AddProfileAdapter;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AddProfileFragment extends MessageFragment<ProfileDataResponse> implements
		SwipeRefreshLayout.OnRefreshListener, AddProfileAdapter.ProfileSelectListener {
	private static final String ARGS_DEVICE = "args_device";

    @BindView(R.id.recycler_view_profile_list)
    RecyclerView mRecyclerView;

	private AddProfileAdapter adapter;
	/**
	 * The host activity, cast in onAttach. It receives the device and slot position when a profile
	 * is chosen, or the profile itself when one is clicked.
	 */
	private ThermoDeviceCallback listener;

	/**
	 * Starts as the device passed in the arguments. loadProfiles replaces it with the repository
	 * copy that has the same registration id, so later callbacks get the stored device.
	 */
	private ThermometerDevice device;

	@BindView(R.id.swipe_refresh_profile_list)
	SwipeRefreshLayout mSwipeRefreshLayout;

	@BindView(R.id.profile_list_imv_loading)
	ImageView imvLoading;

	public static AddProfileFragment newInstance(ThermometerDevice device) {
		AddProfileFragment fragment = new AddProfileFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGS_DEVICE, device);
        fragment.setArguments(bundle);
        return fragment;
    }
    public AddProfileFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		AppLog.logNavigation("AddProfileFragment", "onCreate");
		// Requires creation through newInstance. This device's id is later compared with the
		// device ids in the cloud profile settings.
		device = (ThermometerDevice)getArguments().getSerializable(ARGS_DEVICE);
    }

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		try {
			// A host that is not a ThermoDeviceCallback fails here when the fragment attaches, not
			// on the first profile click.
			listener = (ThermoDeviceCallback) getActivity();
		} catch (ClassCastException e) {
			throw new ClassCastException(" must implement OnDashBoardActivityListener");
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_profile_list, container, false);
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		adapter = new AddProfileAdapter(AddProfileAdapter.ProfileMode.ADD);
		adapter.setListener(this);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setAdapter(adapter);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		// The list is filled only when onObjectMessage calls loadProfiles. Until then the adapter
		// has no profiles.
		fetchProfiles();
	}

	private void loadProfiles() {
		// Reloaded from the repository so the measurement results and the profiles that
		// storeProfile just saved are visible.
		device = ThermoProfileRepository.getDeviceByRegistrationId(device.getRegistrationId());

		List<ThermoProfile> profiles = new ArrayList<>();
		// There are always four slots, for groups 0 to 3. Each slot collects the device's
		// measurement results with that group number and the stored profile for that group, or a
		// blank one. For example, a result with group 2 lands only in the third slot.
		for (int i = 0; i < 4; i++) {
			List<MeasurementResult> results = new ArrayList<>();
			for (MeasurementResult result : device.getMeasurementResults()) {
				if (result.getGroup() == i) {
					results.add(result);
				}
			}

			ThermoProfile profile = ThermoProfileRepository.getProfileByDeviceAndGroup(device, i);
			if (profile == null) {
				profile = new ThermoProfile();
			}
			profile.setMeasurementResults(results);
			// An unnamed slot gets a numbered default name: group 0 shows as profile 1, and group
			// 3 as profile 4.
			if (profile.getName() == null) {
				profile.setName(getString(R.string.profile_, String.valueOf(i + 1)));
			}
			profiles.add(profile);
		}
		adapter.setProfiles(profiles);
	}

	@Override
	public void onProfileChosen(ThermoProfile profile, int selectPosition) {
		// Only the device and the slot position are passed on; the chosen profile object is not.
		listener.onDeviceSelected(device, selectPosition);
	}

	@Override
	public void onProfileClicked(ThermoProfile profile) {
		listener.onProfileSelected(profile);
	}

	private void fetchProfiles() {
		// imvLoading is null once the view is unbound, for example when a delayed refresh runs
		// after the view is gone.
		if (imvLoading != null) {
			imvLoading.setVisibility(View.VISIBLE);
		}

		String apiKey = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
		// Neither callback touches the views directly; each only posts to messageHandler.
		ApiClient.getInstance(getActivity()).fetchConfig(apiKey,
				new Response.Listener<ProfileDataResponse>() {
					@Override
					public void onResponse(ProfileDataResponse response) {
						Message message = new Message();
						message.arg1 = 100;
						message.obj = response;
						messageHandler.sendMessage(message);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						messageHandler.sendEmptyMessage(110);
					}
				});
	}

	@Override
	protected void onObjectMessage(ProfileDataResponse response) {
		super.onObjectMessage(response);

		// The reply can arrive after the fragment is detached. In that case nothing is saved or
		// shown.
		if (!isAdded()) {
			return;
		}

		if (imvLoading != null) {
			imvLoading.setVisibility(View.GONE);
		}

		if(response.getData()!= null && response.getData().length>0) {
			for (int i = 0; i < response.getData().length; i++) {
				ProfileData pro = response.getData()[i];
				Log.d("handleResponse ",pro.toString());
				HashMap<String, String> set = pro.getProfileSettings();

				if (set != null) {
					String isAccountProfile = set.get("IS_ACCOUNT_PROFILE");
					Log.d("AddProfileFragment", "IS_ACCOUNT_PROFILE=" + isAccountProfile);

					/*
					* IS_ACCOUNT_PROFILE = 1 mean account profile, so we need to get thermometer profile/s
					*/
					if (TextUtils.isEmpty(isAccountProfile) || Integer.valueOf(set.get("IS_ACCOUNT_PROFILE")) != 1) {

						// device_id and device_profile_id are comma-separated lists paired by
						// position, with spaces around commas dropped by the split. For example,
						// device_id "A, B" with device_profile_id "0, 2" stores the profile in
						// group 2 when this device's id is B.
						String devce_id = set.get("device_id");
						String devce_profile_id = set.get("device_profile_id");
						if (!TextUtils.isEmpty(devce_id) && !TextUtils.isEmpty(devce_profile_id)) {
							List<String> device_id_list = Arrays.asList(devce_id.split("\\s*,\\s*"));
							List<String> device_profile_id_list = Arrays.asList(devce_profile_id.split("\\s*,\\s*"));

							for (int j = 0; j < device_id_list.size(); j++) {
								String curtDeviceId = device_id_list.get(j);
								// The same cloud profile is stored once for each position where
								// this device's id appears.
								if (!TextUtils.isEmpty(curtDeviceId) && curtDeviceId.equals(device.getDeviceId())) {
									Log.d("AddProfileFragment", "storeProfile=" + pro.toString());
									storeProfile(pro, device_profile_id_list.get(j));
								}
							}
						}
					}
				}
			}
		}

		// Runs even when nothing was stored, so every reply refreshes the slots from local data.
		loadProfiles();
	}

	@Override
	public void onRefresh() {
		// Clearing the spinner and starting the fetch both happen one second after the pull,
		// posted through messageHandler.
		messageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(mSwipeRefreshLayout!=null){
					mSwipeRefreshLayout.setRefreshing(false);
				}
				fetchProfiles();
			}
		}, 1000);
	}

	@Override
	protected void onFinishMessage() {
		super.onFinishMessage();

		// Skips the UI work if the fragment is no longer attached.
		if (!isAdded()) {
			return;
		}

		if (imvLoading != null) {
			imvLoading.setVisibility(View.GONE);
		}

		// loadProfiles is not called here, so after a first failed fetch the list stays empty.
		Toast.makeText(getActivity(), getString(R.string.connection_failed),
				Toast.LENGTH_SHORT).show();
	}

	private void storeProfile(ProfileData pro, String device_profile_id) {
		ThermoProfile thermoProfile = new ThermoProfile();
		// Profiles without settings are skipped. onObjectMessage only passes profiles whose
		// settings it has already read.
		if (pro.getProfileSettings() != null) {

			// The slot comes from device_profile_id parsed as an integer. This is the group that
			// loadProfiles later looks up for the device.
			thermoProfile.setGroup(Integer.valueOf(device_profile_id));
			thermoProfile.setProfileId(pro.getId());
			thermoProfile.setName(pro.getName());
			thermoProfile.setDevice(device);
			thermoProfile.setImageUrl(pro.getPicturePath());
			thermoProfile.setDateOfBirth(pro.getDob());
			thermoProfile.setGender(pro.getGender());
			try {
				// A database error is only printed, so the remaining profiles are still stored and
				// the list still loads.
				ThermoProfileRepository.saveProfile(thermoProfile);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}
	@Override
	public void onDestroy() {
		AppLog.logNavigation("AddProfileFragment", "onDestroy");
		super.onDestroy();
	}
}
