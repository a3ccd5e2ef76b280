/*
 * Shows the detail_humidifier_v2 layout as a standalone screen, logging its creation and
 * destruction through AppLog navigation entries.
 */
package com.jalbebex.smartNursery.humidifier;

import android.os.Bundle;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.smartNurseryMain.BaseActivity;
import com.jalbebex.smartnursery.R;

public class HumidifierTempActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("HumidifierTempActivity", "onCreate");

        setContentView(R.layout.detail_humidifier_v2);
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("HumidifierTempActivity", "onDestroy");
        super.onDestroy();
    }
}
