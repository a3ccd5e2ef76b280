/*
 * Watches the Bluetooth adapter state only while the activity is resumed: the receiver is
 * registered in onResume and unregistered in onPause, so changes during a pause are not seen. When
 * the adapter turns off and the MQTT session holds a thermometer device, it shows the Bluetooth
 * enable dialog. When the adapter turns on, it shows a toast. The dialog's callbacks are left
 * empty here for subclasses.
 */
package com.jalbebex.smartNursery.thermometer.base;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.fragments.BluetoothEnableFragment;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartnursery.R;

import java.util.Collection;

public abstract class BluetoothListenerActivity extends ThermometerFragmentBasedActivity
        implements BluetoothEnableFragment.BluetoothEnableCallback {

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String aciton = intent.getAction();
            if (aciton.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which falls through to the default branch and does
                // nothing.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: {
                        SmartNurseryApplication.setInForeground(true);
                        Collection<ProfileItem> devices = MqttSessionManager.getInstance().getDevices();
                        if (devices != null) {
                            // Shows at most one dialog per state change, because the loop breaks
                            // at the first thermometer device. A null collection shows nothing.
                            for (ProfileItem device : devices) {
                                if (device instanceof ThermometerDevice) {
                                    showDialog(BluetoothEnableFragment.newInstance(), true);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        break;
                    }
                    case BluetoothAdapter.STATE_ON: {
                        showToast(getString(R.string.warning_turn_on_bluetooth));
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_ON: {
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, intentFilter);
        // A device with no adapter only gets a toast, and the receiver stays registered.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            showToast(getString(R.string.warning_not_support_bluetooth));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bluetoothStateReceiver);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBluetoothEnabled() {

    }

    @Override
    public void onLocationEnabled() {

    }
}
