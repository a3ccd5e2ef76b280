/*
 * Runs the thermometer setup wizard as a chain of fragments in one activity: search, a dialog
 * listing the devices found, pairing with the chosen one, a congratulation screen and finally the
 * usage instructions. Each fragment reports back through one of the listener interfaces, and the
 * activity answers by showing the next step. The pairing data is held in fields between the
 * firmware callback and the cloud registration, so showUsageInstructions depends on
 * onFirmwareReceived having run first.
 */
package com.jalbebex.smartNursery.thermometer.activities;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.DeviceRegistrationRequest;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.thermometer.base.ThermometerFragmentBasedWithHeaderActivity;
import com.jalbebex.smartNursery.thermometer.fragments.devicesetup.DeviceFoundDialogFragment;
import com.jalbebex.smartNursery.thermometer.fragments.devicesetup.DevicePairingFragment;
import com.jalbebex.smartNursery.thermometer.fragments.devicesetup.DeviceSearchFragment;
import com.jalbebex.smartNursery.thermometer.fragments.devicesetup.DeviceSetupCongratulationFragment;
import com.jalbebex.smartNursery.thermometer.fragments.devicesetup.UsageInstructionFragment;
import com.jalbebex.smartNursery.thermometer.models.DeviceType;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.thermometer.util.TemperatureUtils;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.List;

public class DeviceSetupActivity extends ThermometerFragmentBasedWithHeaderActivity implements
																						   DeviceFoundDialogFragment.DeviceSelectedListener,
																						   DevicePairingFragment.OnDevicePairingListener,
																						   DeviceSearchFragment.OnSearchDeviceListener, DeviceSetupCongratulationFragment.CongratulationListener
{
	/**
	 * Kept across search results, so a dialog already on screen is refreshed instead of a second
	 * one being stacked on top of it.
	 */
	private DeviceFoundDialogFragment dialogFragment;
	private String firmwareVersion;
	private String deviceMac;
	private String deviceName;

	@BindView(R.id.textViewTitle)
	TextView mTitle;



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppLog.logNavigation("DeviceSetupActivity", "onCreate");
	}

	@Override
	protected void onContentViewCreated()
	{
		mTitle.setText(getString(R.string.setup_device));
		// The search screen opens the flow. The device type from the launching intent is not read
		// until registration.
		showFragmentWithBackStack(DeviceSearchFragment.newInstance(), false);
	}

	@Override
	public void onDevicesFound(List<RemoteDevice> devices)
	{
		// A new dialog is built from the latest result list whenever none is attached.
		if (dialogFragment == null || !dialogFragment.isAdded())
		{
			dialogFragment = DeviceFoundDialogFragment.newInstance(devices);
		}

		// A dialog that is already attached just gets the new list. A fresh or detached one is
		// shown, carrying the list it was built with.
		if (dialogFragment.isAdded())
		{
			dialogFragment.updateDevices(devices);
		}
		else
		{
			showDefaultDialog(dialogFragment);
		}
	}

	@Override
	public void onDeviceSelected(RemoteDevice device)
	{
		showFragment(DevicePairingFragment.newInstance(device));
	}

	@Override
	public void onFirmwareReceived(String firmwareVersion, String deviceMac, String deviceName)
	{
		// The firmware, address and name read while pairing go unchanged to the congratulation
		// screen, and are kept for the registration that follows it.
		this.firmwareVersion = firmwareVersion;
		this.deviceMac = deviceMac;
		this.deviceName = deviceName;
		showFragment(DeviceSetupCongratulationFragment.newInstance(firmwareVersion, deviceMac, deviceName));
	}

	/**
	 * The paired thermometer is registered with the cloud as a scale is (its id is the model's code
	 * and its address); the device token is kept and the device list fetched again before the usage
	 * instructions show. A refusal leaves the congratulation screen to try again.
	 */
	@Override
	public void showUsageInstructions()
	{
		// The launching intent must carry a DeviceType under "device_type"; without it deviceType
		// is null and getCode() throws.
		DeviceType deviceType = (DeviceType) getIntent().getSerializableExtra("device_type");
		// deviceMac, deviceName and firmwareVersion here are the values saved by
		// onFirmwareReceived. If that method has not run, they are still null.
		DeviceRegistrationRequest request = new DeviceRegistrationRequest(deviceName,
				TemperatureUtils.buildDeviceKey(deviceMac, deviceType.getCode()), firmwareVersion,
				CommonUtils.getInstance().getTimeZoneOffset());
		DeviceManager.getInstance(this).registerDevice(SharedPreferenceManager.getInstance().getString("api_key", null),
				request, response -> {
					// The device is saved through ThermoProfileRepository with the registration id
					// and token from the response, its address with the colons stripped, and the
					// stored login email.
					ThermoProfileRepository.saveDevice(new ThermometerDevice(deviceName, response.getRegistrationId(),
							TemperatureUtils.stripColons(deviceMac),
							SharedPreferenceManager.getInstance().getStringOrEmpty("login_email"), response.getAuthToken()));
					MqttSessionManager.getInstance().fetchDeviceList();
					showFragment(UsageInstructionFragment.newInstance());
				}, error -> Toast.makeText(this, R.string.setup_failed, Toast.LENGTH_SHORT).show());
	}

	@Override
	protected void onDestroy()
	{
		AppLog.logNavigation("DeviceSetupActivity", "onDestroy");
		super.onDestroy();
	}
}
