/*
 * Lists the audio monitor models and opens the audio monitoring feature screen for the one tapped,
 * then finishes itself so it is not left on the back stack.
 */
package com.jalbebex.smartNursery.audioMonitoring.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.audioMonitoring.view.AudioMonitoringFeatureActivity;
import com.jalbebex.smartNursery.smartNurseryMain.BaseActivity;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartnursery.R;

public class AudioDeviceListActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    AppLog.logNavigation("AudioDeviceListActivity", "onCreate");
    setContentView(R.layout.activity_audio_device_list);
    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    ((TextView) findViewById(R.id.textViewTitle)).setText(R.string.audio_monitors);
  }

  /**
   * Has the public View-argument signature Android needs for handlers named in a layout's onClick
   * attribute; the three handlers differ only in the device type they pass.
   */
  public void onMbp164Click(View view) {
    AudioMonitoringFeatureActivity.start(this, DeviceInfo.DeviceType.MBP_164);
    finish();
  }

  public void onMbp163Click(View view) {
    AudioMonitoringFeatureActivity.start(this, DeviceInfo.DeviceType.MBP_163);
    finish();
  }

  public void onMbp162Click(View view) {
    AudioMonitoringFeatureActivity.start(this, DeviceInfo.DeviceType.MBP_162);
    finish();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Runs after super so the right-slide pair replaces the default exit animation, mirroring the
    // left-slide pair used on entry.
    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
  }

  @Override
  protected void onDestroy() {
    AppLog.logNavigation("AudioDeviceListActivity", "onDestroy");
    super.onDestroy();
  }
}
