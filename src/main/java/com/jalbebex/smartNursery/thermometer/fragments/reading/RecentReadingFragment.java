/*
 * Lists the four reading profiles of one thermometer device, each with the stored readings of its
 * group. A tapped profile is passed, together with the device, to the host activity. The device
 * comes from newInstance and is reloaded from the repository in loadProfiles, so the lists reflect
 * storage as it was when the view was created. The host must implement OnProfileSelectedListener,
 * which onAttach enforces.
 */
package com.jalbebex.smartNursery.thermometer.fragments.reading;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.thermometer.views.adapters.RecentReadingAdapter;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

public class RecentReadingFragment extends BaseFragment implements RecentReadingAdapter.ProfileClickListener {
    private static final String TAG = "RecentReadingFragment";
    private static final String ARGS_DEVICE = "args_device";

    @BindView(R.id.recycler_view_recent_reading)
    RecyclerView mRecyclerView;

    private ThermometerDevice device;
    private RecentReadingAdapter adapter;
    /**
     * Set in onAttach from the host activity and used on each profile tap.
     */
    OnProfileSelectedListener listener;

    public static RecentReadingFragment newInstance(ThermometerDevice device) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS_DEVICE, device);

        RecentReadingFragment fragment = new RecentReadingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.logNavigation(TAG, "onCreate");

        Bundle bundle = getArguments();

        device = (ThermometerDevice) bundle.getSerializable(ARGS_DEVICE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement the interface fails here at attach time, not later on
            // the first tap.
            listener = (OnProfileSelectedListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement OnReceiveTemperatureListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recent_reading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adapter = new RecentReadingAdapter();
        adapter.setOnProfileClickListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(adapter);

        // The profiles are loaded only after the adapter is attached, because loadProfiles hands
        // its results straight to the adapter.
        loadProfiles();
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation(TAG, "onDestroy");

        super.onDestroy();
    }

    @Override
    public void onProfileClick(ThermoProfile profile) {
        listener.onProfileReadingSelected(device, profile);
    }

    private void loadProfiles() {
        // Reloading gives the latest stored readings and token rather than the copy passed in the
        // arguments. The device must exist in the repository.
        device = ThermoProfileRepository.getDeviceByRegistrationId(device.getRegistrationId());
        List<ThermoProfile> profiles = new ArrayList<>();
        // Four fixed groups, 0 to 3. A reading whose group is 2 lands in the third profile, which
        // is labelled with "3" when it has no name. Readings in any other group are not shown.
        for (int i = 0; i < 4; i++) {
            List<MeasurementResult> measurementResults = new ArrayList<>();

            for (MeasurementResult result : device.getMeasurementResults()) {
                if (result.getGroup() == i) {
                    measurementResults.add(result);
                }
            }

            ThermoProfile profile = ThermoProfileRepository.getProfileByDeviceAndGroup(device, i);
            if (profile == null) {
                profile = new ThermoProfile();
            }

            // Each load replaces the profile's list, and the profile handed to
            // ProfileReadingFragment carries this filtered list.
            profile.setMeasurementResults(measurementResults);
            if (profile.getName() == null) {
                // Unlike the move dialog, this does not set the group on a new, unsaved profile.
                profile.setName(getString(R.string.profile_, String.valueOf(i + 1)));
            }

            Log.d(TAG, "profile: " + profile.getProfileId() + " name " + profile.getName());
            profiles.add(profile);
        }

        adapter.setProfiles(profiles);
    }


    /**
     * Implemented by the host activity, which receives the device together with the tapped
     * profile.
     */
    public interface OnProfileSelectedListener {
        void onProfileReadingSelected(ThermometerDevice device, ThermoProfile profile);
    }
}
