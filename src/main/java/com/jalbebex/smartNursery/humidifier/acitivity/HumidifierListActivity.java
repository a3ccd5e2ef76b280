/*
 * Lists the humidifier models. Tapping a model stores its device type in the shared DeviceInfo
 * singleton, then opens HumidifierFeatureActivity and finishes this screen, so the feature screen
 * gets the type from that shared state rather than from Intent extras.
 */
package com.jalbebex.smartNursery.humidifier.acitivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.humidifier.HumidifierFeatureActivity;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.DeviceInfo.DeviceType;
import com.jalbebex.smartnursery.R;

public class HumidifierListActivity extends AppCompatActivity {

	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logNavigation("HumidifierListActivity", "onCreate");
		setContentView(R.layout.activity_humidifier_list);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		titleView = (TextView) findViewById(R.id.textViewTitle);
		titleView.setText(R.string.smart_humidifiers);
	}

	public void onMbp86Click(View v) {
		// The Intent below carries no extras, so the chosen type reaches the next screen only
		// through DeviceInfo. It must be set before startActivity.
		DeviceInfo.getInstance().setType(DeviceType.HUM2);
		startActivity(new Intent(AppContext.getContext(), HumidifierFeatureActivity.class));
		finish();
	}

	public void onMbp83Click(View v) {
		DeviceInfo.getInstance().setType(DeviceType.HUM1);
		startActivity(new Intent(AppContext.getContext(), HumidifierFeatureActivity.class));
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Called after super.onBackPressed so the reverse slide replaces the default exit
		// animation of the finishing activity.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	protected void onDestroy() {
		AppLog.logNavigation("HumidifierListActivity", "onDestroy");
		super.onDestroy();
	}
}
