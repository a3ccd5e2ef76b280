/*
 * Hosts WeightScaleProfileFragment for one scale: the DEVICE_ID extra is forwarded as the
 * fragment's argument, and a non-empty DEVICE_NAME becomes the toolbar title, otherwise a generic
 * profile title is used. Any result returned to this activity makes the fragment reload its
 * profiles.
 */
package com.jalbebex.smartNursery.weightscale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartnursery.R;

public class ScaleProfilesActivity extends AppCompatActivity {

    String deviceId = null;
    String deviceName = null;
    private TextView titleView;
    WeightScaleProfileFragment scaleProfileFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ScaleProfileActivity", "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.activity_showscaleprofile);
        Intent intent = getIntent();
        deviceId = getIntent().getStringExtra("DEVICE_ID");
        deviceName = getIntent().getStringExtra("DEVICE_NAME");
        titleView = (TextView)findViewById(R.id.tv_toolbar_title);

        // A null or empty name both fall back to the profile title.
        if (deviceName != null && !deviceName.isEmpty()) {
            titleView.setText(deviceName);
        } else {
            titleView.setText(getString(R.string.profile));
        }

        Bundle bundle = new Bundle();
        bundle.putString("DEVICE_ID", deviceId);

        scaleProfileFragment = new WeightScaleProfileFragment();
        scaleProfileFragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replaces whatever occupies the container, tagging the fragment with the given string.
        ft.replace(R.id.activityShowProfile, scaleProfileFragment, "OnBoardActivity");
        ft.commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("ScaleProfileActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes whatever the request or result code is; the fragment is always assigned in
        // onCreate.
        scaleProfileFragment.refreshProfiles();
    }
}
