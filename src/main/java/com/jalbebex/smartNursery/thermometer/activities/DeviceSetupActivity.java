package com.jalbebex.smartNursery.thermometer.activities;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.smartNursery.thermometer.base.ThermometerFragmentBasedWithHeaderActivity;
import com.jalbebex.smartNursery.thermometer.fragments.devicesetup.DeviceFoundDialogFragment;
import com.jalbebex.smartNursery.thermometer.fragments.devicesetup.DevicePairingFragment;
import com.jalbebex.smartNursery.thermometer.fragments.devicesetup.DeviceSearchFragment;
import com.jalbebex.smartNursery.thermometer.fragments.devicesetup.DeviceSetupCongratulationFragment;
import com.jalbebex.smartNursery.thermometer.fragments.devicesetup.UsageInstructionFragment;
import com.jalbebex.smartnursery.R;

import java.util.List;

/**
 * Hosts the setup flow: search, the device-found dialog, pairing, congratulation, then usage
 * instructions.
 */
public class DeviceSetupActivity extends ThermometerFragmentBasedWithHeaderActivity implements
																						   DeviceFoundDialogFragment.DeviceSelectedListener,
																						   DevicePairingFragment.OnDevicePairingListener,
																						   DeviceSearchFragment.OnSearchDeviceListener, DeviceSetupCongratulationFragment.CongratulationListener
{
	private DeviceFoundDialogFragment dialogFragment;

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
		// Search is always the first step shown when the content view is ready.
		showFragmentWithBackStack(DeviceSearchFragment.newInstance(), false);
	}

	@Override
	public void onDevicesFound(List<RemoteDevice> devices)
	{
		// One dialog instance is kept across scans and built from the first result list only.
		if (dialogFragment == null)
		{
			dialogFragment = DeviceFoundDialogFragment.newInstance(devices);
		}

		// While the dialog is attached, new results refresh it in place instead of opening a
		// second copy.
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
	public void onFirmwareReceived(String region, String status, String url)
	{
		// Region, status and url from the firmware reply go unchanged to the congratulation
		// screen.
		showFragment(DeviceSetupCongratulationFragment.newInstance(region, status, url));
	}

	@Override
	public void showUsageInstructions()
	{
		showFragment(UsageInstructionFragment.newInstance());
	}


	@Override
	protected void onDestroy()
	{
		AppLog.logNavigation("DeviceSetupActivity", "onDestroy");
		super.onDestroy();
	}
}
