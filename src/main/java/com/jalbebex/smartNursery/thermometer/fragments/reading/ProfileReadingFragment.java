/*
 * Shows the stored temperature readings of one profile of a thermometer device and lets the user
 * delete selected readings, upload them as events, or move a single reading to another profile.
 * The profile and device arrive as Serializable arguments from newInstance, the view fields are
 * filled by the ButterKnife binder, and the adapter reports the current selection through
 * onSelectionChanged. Uploading goes through saveReadings with the device token. When the token is
 * empty, or the server answers 401 or 403, fetchTokenAndSave gets a new token, stores it and calls
 * saveReadings again, with the retries counted in retryCount. After a successful delete or upload,
 * the readings are removed from the repository and from the profile's list, and then the adapter
 * is refreshed.
 */
package com.jalbebex.smartNursery.thermometer.fragments.reading;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.AuthTokenRequest;
import com.jalbebex.framework.api.request.EventListRequest;
import com.jalbebex.framework.api.response.DataArrayResponse;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.thermometer.views.adapters.ProfileReadingAdapter;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileReadingFragment extends BaseFragment implements ProfileReadingAdapter.ReadingActionListener {
    /**
     * newInstance writes these keys and onCreate reads them, so the two must stay in step.
     */
    private static final String ARG_PROFILE = "arg_profile";
    private static final String ARG_DEVICE = "arg_device";
    private static final String TAG = "ReadingFragment";

    /**
     * The bound views are valid only between binding and unbind, when the binder sets them back to
     * null.
     */
    @BindView(R.id.name_profile_reading)
    TextView mNameTextView;

    @BindView(R.id.checkbox_profile_reading)
    AppCompatCheckBox mCheckBox;

    @BindView(R.id.save_profile_reading)
    ImageView mSaveImageView;

    @BindView(R.id.delete_profile_reading)
    ImageView mDeleteImageView;

    @BindView(R.id.recycler_view_profile_reading)
    RecyclerView mRecyclerView;

    /**
     * Counts the token refetches triggered by 401 or 403 during an upload. It is reset to 0 only
     * when an upload starts with a token already present.
     */
    private int retryCount;
    private ThermometerDevice device;
    private ThermoProfile profile;
    private ProfileReadingAdapter adapter;
    /**
     * Holds whatever list the adapter last passed to onSelectionChanged. It stays null until the
     * first report, and hasSelection treats null as empty.
     */
    private List<MeasurementResult> selectedReadings;

    /**
     * Both models are stored as Serializable arguments, so the fragment can read them again in
     * onCreate.
     */
    public static ProfileReadingFragment newInstance(ThermometerDevice device, ThermoProfile profile) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_PROFILE, profile);
        args.putSerializable(ARG_DEVICE, device);

        ProfileReadingFragment fragment = new ProfileReadingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.logNavigation(TAG, "onCreate");

        Bundle bundle = getArguments();
        // The fragment must be created through newInstance. Without arguments, bundle is null and
        // this line throws.
        profile = (ThermoProfile) bundle.getSerializable(ARG_PROFILE);
        device = (ThermometerDevice) bundle.getSerializable(ARG_DEVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_reading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only a null name falls back to the fixed label; an empty name is shown as it is.
        if (profile.getName() == null) {
            mNameTextView.setText("Profile 1");
        } else {
            mNameTextView.setText(profile.getName());
        }

        adapter = new ProfileReadingAdapter();
        // The listener is set before readings are given, so every selection and row action from
        // the adapter reaches this fragment.
        adapter.setListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(adapter);

        // The adapter is given the profile's own list. The delete, upload and move paths change
        // this same list before refreshing.
        adapter.setReadings(profile.getMeasurementResults());
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation(TAG, "onDestroy");

        super.onDestroy();
    }

    @OnClick(R.id.delete_profile_reading)
    public void onDeleteSelectedClick() {
        // Deleting needs only a non-empty selection. validateSelection(false) for saving also
        // requires a profile id.
        if (validateSelection(true)) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.delete_recent_reading_warning)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stored rows are deleted first. The same objects are then removed
                            // from the in-memory list so the screen matches storage. removeAll
                            // matches entries using MeasurementResult.equals.
                            ThermoProfileRepository.deleteResults(selectedReadings);

                            profile.getMeasurementResults().removeAll(selectedReadings);
                            adapter.setReadings(profile.getMeasurementResults());
                        }
                    })
                    .create()
                    .show();
        }
    }

    @OnClick(R.id.save_profile_reading)
    public void onSaveSelectedClick() {
        if (validateSelection(false)) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.save_recent_reading_warning)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // With a null or empty token, fetchTokenAndSave obtains one first and
                            // then calls saveReadings itself.
                            if (TextUtils.isEmpty(device.getDeviceAuthToken())) {
                                fetchTokenAndSave();
                            } else {
                                // Resetting here gives each upload that starts with a token the
                                // full allowance of two auth retries.
                                retryCount = 0;
                                saveReadings(selectedReadings);
                            }
                        }
                    })
                    .create()
                    .show();
        }
    }

    @Override
    public void onDeleteRequested(MeasurementResult reading) {
        // This is a per-row delete from the adapter. It skips the confirmation dialog and ignores
        // the current selection.
        ThermoProfileRepository.deleteResult(reading);

        profile.getMeasurementResults().remove(reading);
        adapter.setReadings(profile.getMeasurementResults());
    }

    @Override
    public void onSelectionChanged(List<MeasurementResult> selectedReadings) {
        this.selectedReadings = selectedReadings;
    }

    @OnCheckedChanged(R.id.checkbox_profile_reading)
    public void onCheckedChange(boolean isChecked) {
        // The header checkbox is applied to every row in the adapter.
        adapter.setAllSelected(isChecked);
    }

    @Override
    public void onMoveRequested(MeasurementResult reading) {
        showMoveDialog(reading);
    }

    /**
     * Builds the move targets from the device's four groups, 0 to 3, leaving out the profile shown
     * here. A group with no stored profile gets a new, unsaved ThermoProfile named from
     * R.string.profile_ with its 1-based number, so group 2 is labelled with "3". arrayAdapter and
     * moveProfiles are filled in step, so a list position picks the matching profile.
     */
    private void showMoveDialog(final MeasurementResult reading) {
        final List<ThermoProfile> moveProfiles = new ArrayList<>();
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.single_choice_layout);
        for (int i = 0; i < 4; i++) {
            // The local variable profile shadows the field, so this.profile below refers to the
            // displayed profile.
            ThermoProfile profile = ThermoProfileRepository.getProfileByDeviceAndGroup(device, i);
            if (profile == null) {
                profile = new ThermoProfile();
            }

            if (profile.getName() == null) {
                profile.setName(getString(R.string.profile_, String.valueOf(i + 1)));
                // The group is set only on profiles that had no name. A named profile keeps the
                // group it was loaded with.
                profile.setGroup(i);
            }
            if (this.profile.isSameProfile(profile)) {
                continue;
            }

            arrayAdapter.add(profile.getName());
            moveProfiles.add(profile);
        }

        new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)
                .setTitle(R.string.choose_profile_to_move)
                .setSingleChoiceItems(arrayAdapter, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton(R.string.move, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int checked = ((android.support.v7.app.AlertDialog) dialog).getListView().getCheckedItemPosition();
                        // When the current profile matches one of the four groups, positions run 0
                        // to 2. Otherwise all four groups are listed.
                        ThermoProfile profile = moveProfiles.get(checked);

                        // A move only rewrites the reading's group and saves it. The target
                        // profile object is not changed.
                        reading.setGroup(profile.getGroup());
                        ThermoProfileRepository.updateResult(reading);

                        // The reading is removed from the displayed profile, not from the local
                        // target, so it disappears from this screen.
                        ProfileReadingFragment.this.profile.getMeasurementResults().remove(reading);
                        adapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create()
                .show();
    }

    /**
     * Turns each selected reading into an EventEntry holding the profile id, the temperature as
     * text, the formatted capture time and a fixed alert code. The entries are posted as one
     * EventListRequest with the device token. On success, the readings are removed from storage
     * and from the screen. On 401 or 403, a new token is fetched, up to the retry limit. Any other
     * failure shows a toast.
     */
    private void saveReadings(List<MeasurementResult> selectedReadings) {
        showProgressDialog(R.string.saving_profile_data);

        ArrayList<EventListRequest.EventEntry> events = new ArrayList<>();
        for (MeasurementResult reading : selectedReadings) {
            // EventEntry is an inner class, so each entry needs an enclosing EventListRequest.
            // That enclosing instance is thrown away, and a separate request is built below.
            EventListRequest.EventEntry event = new EventListRequest().new EventEntry();
            event.setAlert("78");
            event.setProfileId(profile.getProfileId());
            // String concatenation turns the temperature into text, whatever its numeric type.
            event.setValue("" + reading.getTemperature());
            event.setCapturedAt(reading.getFormattedDate());
            events.add(event);
        }

        EventListRequest request = new EventListRequest();
        request.setEvents(events);

        // The device is reloaded by registration id so that a token just stored by
        // fetchTokenAndSave is used. The device must still exist in the repository.
        device = ThermoProfileRepository.getDeviceByRegistrationId(device.getRegistrationId());
        DeviceManager.getInstance(getActivity()).postDeviceEvents(device.getDeviceAuthToken(), request,
                new Response.Listener<DataArrayResponse>() {
                    @Override
                    public void onResponse(DataArrayResponse response) {

                        Log.d(TAG, "onResponse success");

                        hideProgressDialog();
                        // This reads the field at response time. Every caller in this class passes
                        // that same field, so it names the readings that were sent.
                        ThermoProfileRepository.deleteResults(ProfileReadingFragment.this.selectedReadings);

                        ProfileReadingFragment.this.profile.getMeasurementResults().removeAll(ProfileReadingFragment.this.selectedReadings);
                        ProfileReadingFragment.this.adapter.setReadings(ProfileReadingFragment.this.profile.getMeasurementResults());

                        // The server's item count is only logged next to the local count; the two
                        // are never compared.
                        if (response != null && response.getData() != null) {
                            AppLog.debug(TAG, "Saved items (Response): " + response.getData().length);
                        }

                        AppLog.debug(TAG, "Saved items (App): " + ProfileReadingFragment.this.selectedReadings.size());

                        showToast(R.string.event_saved);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        Log.d(TAG, "onErrorResponse Failed: " + error.getMessage());

                        hideProgressDialog();
                        // Without a network response, such as after a timeout, statusCode stays 0.
                        // That skips the retry and falls through to the timeout or generic
                        // message.
                        int statusCode = 0;
                        if (error.networkResponse != null) {
                            statusCode = error.networkResponse.statusCode;
                        }
                        // Starting from 0, a first 401 raises retryCount to 1 and refetches, and a
                        // second raises it to 2 and refetches. A third 401 shows error_msg.
                        if ((statusCode == 401 || statusCode == 403) && retryCount < 2) {
                            retryCount++;
                            fetchTokenAndSave();
                        } else if (error instanceof TimeoutError) {
                            showToast(R.string.connection_timeout);
                        } else {
                            showToast(R.string.error_msg);
                        }
                    }
                });
    }

    /**
     * Requests a device token using the stored api key and the device's registration id. It
     * decrypts the token with the same registration id, stores it on the device and in the
     * repository, then repeats saveReadings with the current selection.
     */
    private void fetchTokenAndSave() {
        showProgressDialog(R.string.saving_profile_data);

        // A missing key is passed on as null, and the request is still sent.
        String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
        AppLog.debug("Get Device Token", device.getMacAddress());
        String registrationId = device.getRegistrationId();

        AuthTokenRequest request = new AuthTokenRequest(apiKey, registrationId);
        DeviceManager.getInstance(getActivity()).getDeviceToken(request,
                response -> {

                    // The response can arrive after the fragment is detached. Returning early
                    // keeps it from touching dialogs or the activity it no longer has.
                    if (!isAdded()) {
                        return;
                    }

                    hideProgressDialog();
                    device.setDeviceAuthToken(response.decryptAuthToken(device.getRegistrationId()));
                    ThermoProfileRepository.saveDevice(device);

                    // saveReadings reloads this same device from the repository, so the save just
                    // above is what makes the new token visible there.
                    saveReadings(selectedReadings);
                },
                error -> {

                    if (!isAdded()) {
                        return;
                    }

                    hideProgressDialog();
                    if (error instanceof TimeoutError) {
                        showToast(R.string.connection_timeout);
                    } else {
                        showErrorMessage(error.getMessage());
                    }
                });
    }

    /**
     * The selection is checked first, so an empty selection always shows select_readings, even
     * when saving for a profile without an id.
     */
    private boolean validateSelection(boolean isDelete) {
        boolean isValid = false;
        if (!hasSelection()) {
            showToast(R.string.select_readings);
        } else if (!isDelete && !hasProfile()) {
            showToast(R.string.not_have_profile_warning);
        } else {
            isValid = true;
        }
        return isValid;
    }

    private boolean hasSelection() {
        return !(selectedReadings == null || selectedReadings.isEmpty());
    }

    private boolean hasProfile() {
        // A null profile id blocks saving, because every event sent carries this id.
        return profile.getProfileId() != null;
    }
}
