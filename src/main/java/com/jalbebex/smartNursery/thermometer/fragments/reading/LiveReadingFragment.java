/*
 * Shows the newest stored measurement of one thermometer, lets the user choose one of four profile
 * slots in a carousel, switch the display between Celsius and Fahrenheit, and upload the reading
 * as an event. The device comes from the newInstance arguments; onViewCreated builds the carousel
 * adapter, then refreshUi reloads the device from the repository and fills the views, and
 * loadProfiles fills the slots and selects the one matching the reading's group. Saving fetches a
 * device token first when none is stored, then posts the event; the network callbacks send
 * messages that handleMessage turns into cleanup, navigation and a callback to the host activity,
 * which must implement ThermoDeviceCallback.
 */
package com.jalbebex.smartNursery.thermometer.fragments.reading;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.jalbebex.framework.api.request.AuthTokenRequest;
import com.jalbebex.framework.api.request.EventListRequest;
import com.jalbebex.framework.api.response.AuthTokenResponse;
import com.jalbebex.framework.api.response.DataArrayResponse;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileDataResponse;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.callback.ThermoDeviceCallback;
import com.jalbebex.smartNursery.thermometer.base.MessageFragment;
import com.jalbebex.smartNursery.thermometer.util.BackStackUtil;
import com.jalbebex.smartNursery.thermometer.util.TemperatureUtils;
import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.thermometer.views.carouselpicker.CarouselPicker;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.List;

public class LiveReadingFragment extends MessageFragment<ProfileDataResponse> implements ViewPager.OnPageChangeListener {

    @BindView(R.id.device_type_live_reading)
    TextView mDeviceType;

    @BindView(R.id.viewpager_live_reading)
    CarouselPicker mPager;

    @BindView(R.id.profile_name_live_reading)
    TextView mNameTextView;

    @BindView(R.id.temperature_live_reading)
    TextView mTemperatureTextView;

    @BindView(R.id.time_live_reading)
    TextView mTimeTextView;

    @BindView(R.id.switch_live_reading)
    SwitchButton mSwitch;

    @BindView(R.id.save_live_reading)
    TextView mSave;

    @BindView(R.id.normal_temp_live_reading)
    TextView mTempNormal;

    @BindView(R.id.alert_temp_live_reading)
    TextView mAlertTemp;

    @BindView(R.id.critical_temp_live_reading)
    TextView mCriticalTemp;

    @BindView(R.id.progress_live_reading)
    ProgressBar mProgress;

    @BindView(R.id.status_live_reading)
    TextView mStatusTextView;

    @BindView(R.id.fahrenheit_degree_live_reading)
    TextView mFahrenheitTextView;

    @BindView(R.id.celsius_degree_live_reading)
    TextView mCelsiusTextView;

    @BindView(R.id.container_live_reading)
    View mContainer;

    private List<CarouselPicker.CarouselItem> carouselItems;
    private CarouselPicker.CarouselAdapter adapter;
    /**
     * Index of the slot last reported by onPageSelected; uploadReading and updateLocalProfile use
     * it to pick the profile.
     */
    private int selectedPosition;

    private List<ThermoProfile> profiles = new ArrayList<>();
    private ThermoDeviceCallback listener;
    private ThermometerDevice device;
    private MeasurementResult latestResult;
    /**
     * Tracks the unit shown; it starts from the application setting and then follows the switch.
     */
    private boolean isFahrenheit;

    public LiveReadingFragment() {
        isFahrenheit = SmartNurseryApplication.isFahrenheit();
    }

    public static LiveReadingFragment newInstance(ThermometerDevice thermometerDevice) {
        Bundle args = new Bundle();
        args.putSerializable("arg_device", thermometerDevice);
        LiveReadingFragment fragment = new LiveReadingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("LiveReadingFragment", "onCreate");
        // The fragment must be created through newInstance so the arguments carry the device under
        // this key.
        device = (ThermometerDevice) getArguments().getSerializable("arg_device");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_live_reading, container, false);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement ThermoDeviceCallback makes attachment fail with a
            // ClassCastException.
            listener = (ThermoDeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement OnDashBoardActivityListener");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        carouselItems = new ArrayList<>();
        // carouselItems and adapter exist only from here on, so loadProfiles and setDevice depend
        // on onViewCreated having run.
        adapter = new CarouselPicker.CarouselAdapter(getContext(), carouselItems, 0);
        mPager.setAdapter(adapter);
        mPager.addOnPageChangeListener(this);
        refreshUi();
        loadProfiles();
        // Setting the switch here can fire onTemperatureDegreeChange through the bound listener
        // and redraw the units.
        mSwitch.setChecked(SmartNurseryApplication.isFahrenheit());
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The controller's active task, if there is one, is paused and resumed with the fragment.
        if (controller.getActiveTask() != null)
            controller.getActiveTask().resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (controller.getActiveTask() != null)
            controller.getActiveTask().pause();
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("LiveReadingFragment", "onDestroy");
        super.onDestroy();

    }

    @Override
    public void onStop() {
        super.onStop();

    }


    private void refreshUi() {
        if (device == null)
            return;

        // Re-reads the device by registration id so the newest stored measurements are used.
        device = ThermoProfileRepository.getDeviceByRegistrationId(device.getRegistrationId());

        // With no measurements the views are left untouched and latestResult keeps its earlier
        // value.
        if (!device.getMeasurementResults().isEmpty()) {
            //Get the newest measurement data.
            latestResult = device.getMeasurementResults().get(device.getMeasurementResults().size() - 1);

            updateTemperatureUnits(isFahrenheit);
            mTimeTextView.setText(latestResult.getFullDateTime());
            mDeviceType.setText(device.getName());
            // Normal readings get the normal colour and status on the background and switch thumb,
            // all others the high-temperature ones.
            if (isNormalTemperature()) {
                mStatusTextView.setText(R.string.normal_temp);
                mContainer.setBackgroundResource(R.color.normal_temp);
                mSwitch.setThumbColorRes(R.color.normal_temp);
            } else {
                mStatusTextView.setText(R.string.high_temp);
                mContainer.setBackgroundResource(R.color.high_temp);
                mSwitch.setThumbColorRes(R.color.high_temp);
            }
        }
    }

    public void setDevice(ThermometerDevice device) {
        this.device = device;
        // Refreshes before loading profiles because selectCurrentProfile reads the latestResult
        // that refreshUi sets.
        refreshUi();

        loadProfiles();
    }

    private boolean isNormalTemperature() {
        // The stored temperature is in Celsius, so 37.9 counts as normal and 38.0 as high,
        // whatever unit is shown.
        return latestResult.getTemperature() < 38;
    }

    @OnClick(R.id.close_live_reading)
    public void onCloseClick() {
        BackStackUtil.popTopFragment(getFragmentManager());
    }

    @OnCheckedChanged(R.id.switch_live_reading)
    public void onTemperatureDegreeChange(boolean isFahrenheit) {
        // The display is redrawn before the field is stored; refreshUi later uses the stored
        // value.
        updateTemperatureUnits(isFahrenheit);
        this.isFahrenheit = isFahrenheit;

    }

    private void updateTemperatureUnits(boolean isFahrenheit) {
        if (!isFahrenheit) {
            mTemperatureTextView.setText(latestResult.getTemperature() + " \u2103");
            mTempNormal.setText(R.string.normal_temp_range_celsius);
            mAlertTemp.setText(R.string.alert_temp_range_celsius);
            mCriticalTemp.setText(R.string.critical_temp_range_celsius);
            mCelsiusTextView.setTextColor(SmartNurseryApplication.getColorCompat(R.color.white));
            mFahrenheitTextView.setTextColor(SmartNurseryApplication.getColorCompat(R.color.black));
        } else {
            // Only the Fahrenheit branch converts; the range labels switch to the matching
            // resources and the active unit label turns white while the other turns black.
            mTemperatureTextView.setText(TemperatureUtils.celsiusToFahrenheitText(latestResult.getTemperature()) + " \u2109");
            mTempNormal.setText(R.string.normal_temp_range_fahrenheit);
            mAlertTemp.setText(R.string.alert_temp_range_fahrenheit);
            mCriticalTemp.setText(R.string.critical_temp_range_fahrenheit);
            mCelsiusTextView.setTextColor(SmartNurseryApplication.getColorCompat(R.color.black));
            mFahrenheitTextView.setTextColor(SmartNurseryApplication.getColorCompat(R.color.white));
        }
    }

    @OnClick(R.id.save_live_reading)
    public void onSaveLiveReadingClick() {
        // With an empty carousel a toast is shown and nothing is uploaded.
        if (adapter.getCount() == 0) {
            Toast.makeText(getActivity(), getString(R.string.no_profile_to_save), Toast.LENGTH_SHORT).show();
            return;
        }

        if (TextUtils.isEmpty(device.getDeviceAuthToken())) {
            //Find the token in case of missing token.
            fetchDeviceToken();
            return;
        }

        uploadReading();
    }

    private void loadProfiles() {
        // Both lists are rebuilt from scratch, so calling this again, as setDevice does, does not
        // add duplicate slots.
        profiles = new ArrayList<>();
        carouselItems.clear();
        ThermoProfile profile;
        // Slots correspond to groups 0 to 3; a slot with no stored profile gets an empty
        // ThermoProfile so every index in profiles has an entry.
        for (int i = 0; i < 4; i++) {
            profile = ThermoProfileRepository.getProfileByDeviceAndGroup(device, i);
            if (profile == null)
                profile = new ThermoProfile();

            if (profile.getName() == null) {
                // An unnamed profile gets the numbered default name; for i = 2 the number is 3.
                profile.setName(getString(R.string.profile_, String.valueOf(i + 1)));
            }
            profiles.add(profile);
            // The carousel label is P followed by the one-based slot number, for example P1 for
            // group 0.
            CarouselPicker.SimpleCarouselItem item = new CarouselPicker.SimpleCarouselItem(R.drawable.babydefaultimage, "P" + (i + 1), profile.getAvatarPath());
            carouselItems.add(item);
        }
        // Selection runs after the adapter has been notified, so the target page exists.
        adapter.notifyDataSetChanged();
        selectCurrentProfile();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Stored even when the views are gone, so the save target stays current.
        this.selectedPosition = position;

        // mNameTextView is null after unbind, and the page callback may still arrive then.
        if (mNameTextView != null) {
            ThermoProfile profile = profiles.get(position);
            mNameTextView.setText(profile.getName());
            // A profile without an id cannot receive an event, so saving is disabled for that
            // slot.
            if (profile.getProfileId() == null)
                mSave.setEnabled(false);
            else
                mSave.setEnabled(true);
            adapter.setSelectedItem(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Code 1000 is what uploadReading's success listener sends.
        if (msg.what == 1000) {
            // The uploaded result is removed locally before the fragment closes and the host is
            // told about the profile.
            ThermoProfileRepository.deleteResult(latestResult);
            setProgressVisible(false);
            Toast.makeText(getActivity(), getString(R.string.event_saved), Toast.LENGTH_SHORT).show();
            BackStackUtil.popTopFragment(getFragmentManager());
            // Runs after the pop, still using the profiles, selectedPosition and listener fields
            // of this instance.
            updateLocalProfile();
        }
    }

    @Override
    protected void onFinishMessage() {
        super.onFinishMessage();
        // Hides the progress bar and shows the timeout text whenever the base class reports that
        // the message wait has finished.
        setProgressVisible(false);
        Toast.makeText(getActivity(), getString(R.string.connection_time_out), Toast.LENGTH_SHORT).show();
    }

    /**
     * Selects the slot matching the newest reading's group. When the pager already shows that
     * page, setting it again may not call onPageSelected, so it is called directly to refresh the
     * name and save state.
     */
    private void selectCurrentProfile() {
        if (latestResult == null)
            return;
        // The size check keeps profiles.get in onPageSelected in range; for example group 2 with
        // four profiles passes.
        if (latestResult.getGroup() == mPager.getCurrentItem() && profiles != null && profiles.size() > latestResult.getGroup()) {
            onPageSelected(latestResult.getGroup());
        }
        // Runs whether or not onPageSelected was called directly above.
        mPager.setCurrentItem(latestResult.getGroup());
    }

    private void setProgressVisible(boolean visible) {
        // The null check covers network callbacks that arrive after the views are unbound.
        if (mProgress != null) {
            mProgress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void fetchDeviceToken() {
        setProgressVisible(true);
        // The account API key is read from shared preferences, with null when it has not been
        // stored.
        String authToken = SharedPreferenceManager.getInstance().getString("api_key", null);

        AppLog.debug("Get Device Token", device.getMacAddress());
        String deviceId = device.getRegistrationId();
        AuthTokenRequest authTokenRequest = new AuthTokenRequest(authToken, deviceId);

        DeviceManager.getInstance(getActivity()).getDeviceToken(authTokenRequest, new Response.Listener<AuthTokenResponse>() {
                    @Override
                    public void onResponse(AuthTokenResponse response) {
                        // Callbacks are ignored once the fragment is no longer added, so no views
                        // or activity are used after it leaves.
                        if (isAdded()) {
                            setProgressVisible(false);
                            // The token is decrypted with the registration id and saved with the
                            // device, so later saves skip this request.
                            device.setDeviceAuthToken(response.decryptAuthToken(device.getRegistrationId()));
                            ThermoProfileRepository.saveDevice(device);
                            uploadReading();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (isAdded()) {
                            setProgressVisible(false);
                            // A TimeoutError is shown with the timeout text, and any other
                            // error shows its own message.
                            if (error instanceof TimeoutError) {
                                showErrorRes(R.string.connection_timeout);
                            } else {
                                showError(error.getMessage());
                            }
                        }
                    }
                }
        );
    }

    private void uploadReading() {
        setProgressVisible(true);
        // Uses the slot chosen in the carousel, so the event goes to that profile's id.
        ThermoProfile profile = profiles.get(selectedPosition);

        ArrayList<EventListRequest.EventEntry> eventList = new ArrayList<EventListRequest.EventEntry>();
        EventListRequest.EventEntry eventEntry = (new EventListRequest()).new EventEntry();
        eventEntry.setAlert("78");
        eventEntry.setProfileId(profile.getProfileId());
        // The temperature is sent in Celsius as text, independent of the unit on screen.
        eventEntry.setValue(latestResult.getTemperature() + "");
        eventEntry.setCapturedAt(latestResult.getFormattedDate());
        Log.d("uploaddata", "time: " + latestResult.getFormattedDate());
        eventList.add(eventEntry);
        EventListRequest requestData = new EventListRequest();
        requestData.setEvents(eventList);

        // Both listeners only post to messageHandler, so the views and navigation are handled
        // later in handleMessage.
        DeviceManager.getInstance(getActivity()).postDeviceEvents(device.getDeviceAuthToken(), requestData,
                new Response.Listener<DataArrayResponse>() {

                    @Override
                    public void onResponse(DataArrayResponse response) {
                        messageHandler.sendEmptyMessage(1000);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any upload error sends code 110, which this class's handleMessage only
                        // passes to the base class.
                        messageHandler.sendEmptyMessage(110);
                    }
                });
    }

    private void updateLocalProfile() {
        // The profile is looked up again by its id and the device's registration id, and the host
        // is notified only when it is found.
        ThermoProfile profile = ThermoProfileRepository.getProfileByIdAndDevice(profiles.get(selectedPosition).getProfileId(), device.getRegistrationId());
        if (profile != null) {
            listener.onProfileSelected(profile);
        }
    }
}
