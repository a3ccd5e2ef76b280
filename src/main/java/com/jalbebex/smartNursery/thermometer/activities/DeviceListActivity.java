/*
 * Lets the user pick a thermometer type. Tapping the in-ear or the non-contact row opens
 * ThermometerFeatureActivity with the chosen DeviceType under the "device_type" extra, and that
 * screen reads the value back to pick its image, label and slides. The title is set once on
 * creation, and both creation and destruction are logged.
 */
package com.jalbebex.smartNursery.thermometer.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.base.ButterKnifeSupportActivity;
import com.jalbebex.smartNursery.thermometer.models.DeviceType;
import com.jalbebex.smartnursery.R;

public class DeviceListActivity extends ButterKnifeSupportActivity
{

	@BindView(R.id.textViewTitle)
	TextView tvTitle;



	@OnClick(R.id.in_ear_view)
	public void onInEarClick()
	{
		Intent intent = new Intent(this, ThermometerFeatureActivity.class);
		intent.putExtra("device_type", DeviceType.IN_EAR);
		startActivity(intent);

	}

	@OnClick(R.id.non_contact_view)
	public void onNonContactItemClick()
	{
		Intent intent = new Intent(this, ThermometerFeatureActivity.class);
		intent.putExtra("device_type", DeviceType.TOUCHLESS);
		startActivity(intent);
	}



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		AppLog.logNavigation("DeviceListActivity", "onCreate");

		// tvTitle is filled by view binding, so it must be bound by the time super.onCreate
		// returns, or this line throws a NullPointerException.
		tvTitle.setText(getString(R.string.thermometer_label));
	}

	@Override
	public int getLayoutResId()
	{
		return R.layout.activity_thermo_device_list;
	}

	@Override
	protected void onContentViewCreated()
	{
		super.onContentViewCreated();
	}

	@Override
	protected void onDestroy()
	{
		AppLog.logNavigation("DeviceListActivity", "onDestroy");
		super.onDestroy();
	}
}
