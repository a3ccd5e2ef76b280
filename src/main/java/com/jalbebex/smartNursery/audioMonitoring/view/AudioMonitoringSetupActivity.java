package com.jalbebex.smartNursery.audioMonitoring.view;

import android.os.Bundle;

import com.jalbebex.smartNursery.humidifier.HumidifierSetupActivity;
import com.jalbebex.smartNursery.utils.DeviceInfo;

/**
 * Wi-Fi setup of an audio monitor. The shared setup flow reads the device type from DeviceInfo,
 * so the type from the "set_up_device" extra is stored there before the flow starts.
 */
public class AudioMonitoringSetupActivity extends HumidifierSetupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent().hasExtra("set_up_device")) {
            DeviceInfo.getInstance().setType((DeviceInfo.DeviceType) getIntent().getSerializableExtra("set_up_device"));
        }
        super.onCreate(savedInstanceState);
    }
}
