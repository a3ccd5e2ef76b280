package com.jalbebex.smartNursery.thermometer.activities;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.base.ThermometerFragmentBasedActivity;
import com.jalbebex.smartNursery.thermometer.fragments.BluetoothEnableFragment;
import com.jalbebex.smartNursery.thermometer.fragments.instruction.InstructionFragment;
import com.jalbebex.smartnursery.R;

/**
 * Setup instructions screen; when Bluetooth is off, an enable prompt is shown over the
 * instructions.
 */
public class ThermometerInstructionActivity extends ThermometerFragmentBasedActivity implements BluetoothEnableFragment.BluetoothEnableCallback
{
	@BindView(R.id.textViewTitle)
	TextView mTitle;

	private BluetoothAdapter bluetoothAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppLog.logNavigation("ThermometerInstructionActivity", "onCreate");
	}

	@Override
	public int getLayoutResId()
	{
		return R.layout.activity_instruction;
	}

	@Override
	public int getContainerId()
	{
		return R.id.container_instruction;
	}

	@Override
	protected void onContentViewCreated()
	{
		setupInstruction();
	}

	private void setupInstruction()
	{
		mTitle.setText(R.string.setup_device);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Instructions are shown first so the Bluetooth prompt stacks above them.
		showFragmentWithBackStack(InstructionFragment.newInstance(), false);
		if (!bluetoothAdapter.isEnabled())
		{
			// The prompt is shown as a dialog, as BluetoothListenerActivity shows it: in the
			// container as a plain fragment its getDialog() is null and its onResume throws.
			showDialog(BluetoothEnableFragment.newInstance(), true);
		}
	}

	@Override
	public void onBluetoothEnabled()
	{
		// After enabling, the instructions are shown again in place of the prompt.
		showFragment(InstructionFragment.newInstance());
	}

	/**
	 * Only the Bluetooth prompt is shown here; a location result leaves the current screen as it
	 * is.
	 */
	@Override
	public void onLocationEnabled()
	{
	}

	@Override
	protected void onDestroy()
	{
		AppLog.logNavigation("ThermometerInstructionActivity", "onDestroy");
		super.onDestroy();
	}
}
