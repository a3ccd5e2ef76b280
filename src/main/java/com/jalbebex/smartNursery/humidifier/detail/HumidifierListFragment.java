/*
 * Hosts the humidifier list screen by inflating its layout, and adjusts the hosting activity each
 * time the screen is shown. On resume it sets the title through whichever of two activity types
 * hosts it, and also refreshes the dashboard one. Its two click handlers store a humidifier type
 * in the DeviceInfo singleton and then open HumidifierFeatureActivity.
 */
package com.jalbebex.smartNursery.humidifier.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.humidifier.HumidifierFeatureActivity;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryMainActivity;
import com.jalbebex.smartNursery.thermometer.base.BindingFragment;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartnursery.R;

public class HumidifierListFragment extends BindingFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logNavigation("HumidifierListFragment",
				"onCreate");
		// Without this, onCreateOptionsMenu below is never called.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_humidifier_list,
				container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	private void initViews() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (menu != null) {
			// Removes every item the menu already holds, so no options are shown while this
			// fragment is active.
			menu.clear();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any other host activity gets neither a title nor a refresh.
		if (getActivity() instanceof SmartNurseryMainActivity) {
			((SmartNurseryMainActivity) getActivity())
					.setTitle2(getString(R.string.smart_humidifiers));
		} else if (getActivity() instanceof DashBoardActivity) {
			((DashBoardActivity) getActivity())
					.setTitle2(getString(R.string.smart_humidifiers));
			((DashBoardActivity) getActivity()).refresh();
		}
	}

	@Override
	public void onDestroy() {
		AppLog.logNavigation("HumidifierListFragment",
				"onDestroy");

		super.onDestroy();
	}

	public void onMbp86Click(View view) {
		// The type is stored before the activity is started, so it is already in place when that
		// activity launches; onMbp83Click does the same with HUM1.
		DeviceInfo.getInstance().setDeviceType(DeviceInfo.DeviceType.HUM2);
		startActivity(new Intent(AppContext.getContext(),
				HumidifierFeatureActivity.class));

	}

	public void onMbp83Click(View view) {
		DeviceInfo.getInstance().setDeviceType(DeviceInfo.DeviceType.HUM1);
		startActivity(new Intent(AppContext.getContext(),
				HumidifierFeatureActivity.class));
	}

}
