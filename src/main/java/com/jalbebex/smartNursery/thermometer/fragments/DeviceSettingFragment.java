/*
 * Lets the user see a thermometer's name, ID and firmware version, rename it from the options
 * menu, or delete it after confirming. The device comes in through the arguments bundle, and
 * onAttach requires the host activity to implement ThermoDeviceCallback. A rename is validated on
 * the trimmed text, skipped when unchanged, and otherwise sent through DeviceManager. On success
 * the device is saved to ThermoProfileRepository and the screen is popped. A delete first calls
 * the server; only its success callback clears local data, tells the activity, goes back and posts
 * a Notification on EventBus.
 */
package com.jalbebex.smartNursery.thermometer.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.AuthTokenRequest;
import com.jalbebex.framework.api.request.DeviceNameRequest;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.callback.ThermoDeviceCallback;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.thermometer.util.BackStackUtil;
import com.jalbebex.smartNursery.thermometer.util.KeyboardUtils;
import com.jalbebex.smartNursery.thermometer.views.ConfirmListener;
import com.jalbebex.smartNursery.thermometer.views.MessageDialog;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import org.greenrobot.eventbus.EventBus;

public class DeviceSettingFragment extends BaseFragment {

    @BindView(R.id.textview_settting_device_name)
    TextView mNameTextView;
    @BindView(R.id.textview_settting_device_id)
    TextView mDeviceIdTextView;
    @BindView(R.id.textview_settting_firmware_id)
    TextView mFirmwareId;
    @BindView(R.id.textview_setting_f)
    RadioButton mFDegree;
    @BindView(R.id.textview_setting_c)
    RadioButton mCDegree;
    @BindView(R.id.textview_setting_hrs)
    RadioButton m12hTextView;
    @BindView(R.id.textview_setting_24hrs)
    RadioButton m24hTextView;

    /**
     * Set in onCreate and used only to remove the device's local record after a successful delete.
     */
    private DeviceDatabase settingsService;

    /**
     * Read from the args_device entry that newInstance writes; every view and request below
     * depends on it.
     */
    private ThermometerDevice device;

    /**
     * Inclusive bounds for the trimmed name: 3 to 12 characters pass.
     */
    private final int maxNameLength = 12;

    private final int minNameLength = 3;

    private ThermoDeviceCallback temperatureListener;

    public static DeviceSettingFragment newInstance(ThermometerDevice device) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("args_device", device);
        DeviceSettingFragment fragment = new DeviceSettingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Rethrown with a message so a wrong host activity fails at attach time rather than
            // when a device is deleted.
            temperatureListener = (ThermoDeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement OnReceiveTemperatureListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("DeviceSettingFragment", "onCreate");

        settingsService = DeviceDatabase.getInstance();
        // Throws a NullPointerException if the fragment was created without arguments, so
        // instances should come from newInstance.
        device = (ThermometerDevice) getArguments().getSerializable("args_device");
        // Needed so onCreateOptionsMenu runs and the save item appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_setting, viewGroup, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        KeyboardUtils.setupHideKeyboardOnTouch(view, activity);

        // Shows 1.00 when the nested device object is null or its firmware version is empty.
        if (device.getDevice() != null
                && !TextUtils.isEmpty(device.getDevice().getFirmwareVersion())) {
            mFirmwareId.setText(device.getDevice().getFirmwareVersion());
        } else {
            mFirmwareId.setText("1.00");
        }

        mDeviceIdTextView.setText(device.getDeviceId());
        mNameTextView.setText(device.getName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_setting, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save item is handled here; every item still goes to the superclass, and its
        // result is returned.
        switch (item.getItemId()) {
            case R.id.save_setting:
                KeyboardUtils.hideKeyboard(activity);
                if (isNameValid()) {
                    submitName();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isNameValid() {
        boolean isValid = false;
        // The text is trimmed before checking, so "  ab  " has length 2 and is rejected, while
        // "Nursery 1" at 9 passes. Every failure shows the same limit message.
        String name = mNameTextView.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showError(R.string.device_name_characters_limit);
        } else if (name.length() > this.maxNameLength) {
            showError(R.string.device_name_characters_limit);
        } else if (name.length() < this.minNameLength) {
            showError(R.string.device_name_characters_limit);
        } else {
            isValid = true;
        }
        return isValid;
    }

    private void submitName() {
        updateDeviceName();
    }

    private void updateDeviceName() {
        // Nothing to send when the name is unchanged
        if (mNameTextView.getText().toString().equals(device.getName())) {
            BackStackUtil.popTopFragment(getFragmentManager());
            return;
        }
        showLoading(R.string.loading);

        // The stored api_key preference serves as the user ID; it is null if the preference was
        // never written.
        String userId = SharedPreferenceManager.getInstance().getString("api_key", null);
        DeviceNameRequest request = new DeviceNameRequest(userId, device.getRegistrationId());
        // The untrimmed text is sent, as it was compared above, even though validation looked at
        // the trimmed form.
        request.setName(mNameTextView.getText().toString());
        // On success, the name from the response, not the typed text, goes into the device before
        // it is saved and the screen closes. On failure only a connection message is shown and the
        // screen stays.
        DeviceManager.getInstance(activity).updateBasicInfo(request, response -> {
            hideLoading();
            device.setDeviceName(response.getData().getName());
            ThermoProfileRepository.updateDevice(device);
            BackStackUtil.popTopFragment(getFragmentManager());
        }, errorMessage -> {
            hideLoading();
            showError(R.string.connection_failed);
        });
    }

    @OnClick
    public void onDeleteClick() {
        // Nothing happens until the user confirms; cancelling does nothing.
        new MessageDialog<>(getContext())
                .setCallback(new ConfirmListener() {
                    @Override
                    public void onConfirm(Object response) {
                        showLoading(R.string.loading);

                        // The email is read before the request so the success callback can pass it
                        // to the local delete.
                        String loginEmail = SharedPreferenceManager.getInstance().getString("login_email", null);
                        String userId = SharedPreferenceManager.getInstance().getString("api_key", null);
                        String registrationId = device.getRegistrationId();
                        AuthTokenRequest request = new AuthTokenRequest(userId, registrationId);
                        // Local cleanup runs only after the server confirms; on error just the
                        // loading indicator is hidden and local data stays as it was.
                        DeviceManager.getInstance(getActivity()).deleteDevice(request, response1 -> {
                            hideLoading();

                            settingsService.deleteDevice(device.getRegistrationId(), loginEmail);
                            MqttSessionManager.getInstance().removeDevice(device.getMacAddress());
                            ThermoProfileRepository.deleteAllDeviceInformation(device);

                            // The activity hears of the removal through onDeviceAdded, which is
                            // passed the removed device.
                            temperatureListener.onDeviceAdded(device);

                            getActivity().onBackPressed();
                            // The Notification carries the registration ID captured before the
                            // request, the flag true and the message text Thermometer.
                            Notification message = new Notification(registrationId, true);
                            message.setMessage("Thermometer");
                            EventBus.getDefault().post(message);

                        }, errorMessage -> {
                            hideLoading();
                        });
                    }

                    @Override
                    public void onCancel(Object response) {

                    }
                })
                .setMessage(getString(R.string.delete_device))
                .setOkText(getString(R.string.ok))
                .setCancelText(getString(R.string.cancel))
                .show();
    }

    @OnClick
    public void onFahrenheitClick() {
    }

    @OnClick
    public void onCelsiusClick() {
    }

    @OnClick
    public void on12HourClick() {

    }

    @OnClick
    public void on24HourClick() {

    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("DeviceSettingFragment", "onDestroy");
        super.onDestroy();
    }
}
