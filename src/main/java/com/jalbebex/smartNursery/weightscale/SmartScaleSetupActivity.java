/*
 * Pairs a BLE weight scale. Tapping Next shows a pairing dialog that cannot be cancelled and
 * starts a BLE scan filtered to one service UUID. The first device found sets the pairing mode
 * from the first character of its name and is then connected. From that point onDeviceData drives
 * the exchange: A0 and A1 messages on 8a82 deliver a password and a random number, and commands go
 * to 8a81. The 8a81 replies 21, 20, 02 and 22 advance the sequence through the account ID,
 * verification code and time offset, then either the 0x22 command (mode 1) or weight notifications
 * on 8a21 (mode 0). The password, randomNumber, verificationCode and mode fields carry state
 * across these callbacks, and the discovery callback is registered only between onResume and
 * onPause.
 */
package com.jalbebex.smartNursery.weightscale;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.le.ScanFilter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.core.connectivityManager.BleManager;
import com.jalbebex.framework.service.connectivity.ConnectivityService;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class SmartScaleSetupActivity extends Activity  implements View.OnClickListener, DiscoveryCallback {

    private boolean connected;
    private TextView nextButton;
    private TextView cancelButton;
    private TextView titleText;
    private ProgressDialog pairingDialog;
    /**
     * Four bytes taken from an A0 message in reversed order. In mode 0 they are replaced by the
     * Base64 copy stored in preferences.
     */
    private byte[] password;
    /**
     * Four bytes taken from an A1 message in reversed order, XORed with password to build the
     * verification code.
     */
    private byte[] randomNumber;
    /**
     * Laid out as command byte 0x20 followed by four XOR bytes, and read by the delayed write when
     * that write runs.
     */
    private byte[] verificationCode;
    /**
     * Set to 0 or 1 in onDevicesFound from the device name, and set back to 0 when the 0x22 reply
     * arrives.
     */
    private int mode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ScaleSetupActivity","onCreate");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        connected=false;
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        setContentView(R.layout.activity_weightscalesetup);
        titleText = (TextView)findViewById(R.id.tv_toolbar_title);
        titleText.setText(getString(R.string.setup_device));
        nextButton = (TextView)findViewById(R.id.setupscale_next);
        cancelButton=(TextView)findViewById(R.id.setupscale_cancel);
        cancelButton.setOnClickListener(SmartScaleSetupActivity.this);
        nextButton.setOnClickListener(SmartScaleSetupActivity.this);



        // The buffers are allocated once per activity, and each exchange overwrites them in place.
        password = new byte[4];
        randomNumber = new byte[4];
        verificationCode = new byte[5];


    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("ScaleSetupActivity","onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

    }
    /**
     * ScanFilter and its Builder exist only from Lollipop (API 21) onwards.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setupscale_cancel:
                finish();
                break;

            case R.id.setupscale_next:
            {
                pairingDialog = new ProgressDialog(this);
                pairingDialog.setMessage("Pairing...");
                pairingDialog.setCancelable(false);
                // The dialog cannot be cancelled by the user. It is dismissed when pairing
                // completes: the 0x22 reply in mode 1, the time offset acknowledgement in mode 0.
                pairingDialog.show();
                /* Scan for BLE weight scale devices */
                ScanFilter scaleFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString("00007802-0000-1000-8000-00805f9b34fb"))).build();
                // The filter list is handed to BleManager before discovery starts.
                List<ScanFilter> scanFilters = new ArrayList<>();
                scanFilters.add(scaleFilter);
                BleManager.getInstance().setScanFilters(scanFilters);
                // If starting discovery throws, the dialog is dismissed so that the
                // non-cancellable dialog does not block the screen.
                try {
                    ConnectivityService.getInstance2().findNearbyDevices3(ConnectionType.BLE, 10000);
                } catch (CodedException e) {
                    e.printStackTrace();
                    pairingDialog.dismiss();
                }

            }
                break;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with the unregister call in onPause, so this activity receives discovery callbacks
        // only while it is in the foreground.
        ConnectivityService.getInstance2().registerDiscoveryCallback(ConnectionType.BLE, this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ConnectivityService.getInstance2().unRegisterDiscoveryCallback(ConnectionType.BLE);
    }

    @Override
    public void onDiscoveryFinished() {

    }

    @Override
    public void onConnectEvent(ConnectEvent origin, RemoteDevice remoteDevice) {
        switch (origin) {
            case BLE_CONNECT_SUCCESS:
                connected = true;
                invalidateOptionsMenu();
                Toast.makeText(this, "BLE device connected", Toast.LENGTH_SHORT).show();
                break;

            case BLE_CONNECT_FAILURE:
                connected = false;
                invalidateOptionsMenu();
                Toast.makeText(this, "BLE device not connected", Toast.LENGTH_SHORT).show();
                // The null check covers a failure event that arrives before Next has created the
                // dialog.
                if(pairingDialog!=null)
                    pairingDialog.dismiss();
                break;

            case BLE_GATT_SERVICES_AVAILABLE:
                Log.d("ScaleSetupActivity","Gatt services available");
                // Turns on notifications for 8a82 once GATT services are known, since that
                // characteristic carries the A0 and A1 messages handled in onDeviceData.
                BleManager.getInstance().setCharacteristicNotification("00008a82-0000-1000-8000-00805f9b34fb",true,false);
                break;

            default:
                break;
        }

    }

    @Override
    public void onConnectResult(ConnectResult connectResult) {

    }

    @Override
    public void onDevicesFound(List<RemoteDevice> list) {
        // Discovery stops on the first batch of results, and only the first entry is used, so the
        // list must hold at least one device.
        ConnectivityService.getInstance2().stopDiscoveryProcess2(ConnectionType.BLE);
        /* Pick the pairing mode from the first device's name and connect to it */
        if(list.get(0).getDeviceName().charAt(0)=='0')
            mode=0;
        else
            mode=1;
        ConnectivityService.getInstance2().connectDevice(ConnectionType.BLE, list.get(0));
    }

    @Override
    public void onDeviceData(String characteristic, Object data, RemoteDevice device) {
        // Characteristics are matched by the first eight characters of their UUID string.
        if(characteristic.startsWith("00008a82")) {
            byte[] rData = (byte[]) data;
            // Formats the first byte as two uppercase hex digits. A Byte is formatted as unsigned,
            // so 0xA0 becomes "A0" and not a negative number.
            String op = String.format("%02X",rData[0]);

            if (op.equals("A0")) {
                Log.d("ScaleSetupActivity","Password Received");
                // Bytes 1 to 4 are stored reversed. For example, a payload of A0 11 22 33 44 gives
                // password 44 33 22 11.
                password[0] = rData[4];
                password[1] = rData[3];
                password[2] = rData[2];
                password[3] = rData[1];
                SharedPreferenceManager.getInstance(SmartScaleSetupActivity.this);
                // Base64.DEFAULT adds a trailing newline, which decode accepts. The stored copy is
                // what mode 0 reads back on the A1 step.
                String base64Encoded=Base64.encodeToString(password,Base64.DEFAULT);
                SharedPreferenceManager.getInstance().putString2("Password",base64Encoded);
                Log.d("ScaleSetupActivity","write account ID");
                // The first byte, 0x21, is the command code, and the 8a81 reply that begins with
                // 21 moves the flow on.
                byte[] accountId={0x21,0x4B,0x09,0x08,0x78};
                BleManager.getInstance().writeCharacteristic("00008a81-0000-1000-8000-00805f9b34fb",accountId);
            } else if (op.equals("A1")) {
                Log.d("ScaleSetupActivity","Random number received");
                randomNumber[0] = rData[4];
                randomNumber[1] = rData[3];
                randomNumber[2] = rData[2];
                randomNumber[3] = rData[1];

                // In mode 0 the stored password replaces any bytes received from A0. If nothing is
                // stored, the current array stays as it is, which is all zeros if no A0 arrived in
                // this session.
                if(mode==0) {
                    String encodedSavedPassword=SharedPreferenceManager.getInstance().getString("Password",null);
                    if(encodedSavedPassword!=null)
                        password=Base64.decode(encodedSavedPassword,Base64.DEFAULT);
                }

                // Both arrays were stored reversed, so reading them from index 3 down restores the
                // received order. For example, A0 bytes 01 02 03 04 and A1 bytes 10 20 30 40 give
                // 20 11 22 33 44.
                verificationCode[0] = 0x20;
                verificationCode[1] = (byte) (password[3] ^ randomNumber[3]);
                verificationCode[2] = (byte) (password[2] ^ randomNumber[2]);
                verificationCode[3] = (byte) (password[1] ^ randomNumber[1]);
                verificationCode[4] = (byte) (password[0] ^ randomNumber[0]);

                Log.d("ScaleSetupActivity","Write verification code");
                // Handler() binds to the Looper of the calling thread, so this path needs
                // onDeviceData to run on a thread that has one.
                Handler handler = new Handler();
                //Actions to do after 1 seconds
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The write reads the field when it runs, one second later, so a second A1
                        // arriving before then would change the bytes that are sent.
                        BleManager.getInstance().writeCharacteristic("00008a81-0000-1000-8000-00805f9b34fb",verificationCode);
                    }
                },1000);

            }
        }
        else if(characteristic.startsWith("00008a81")) {

            byte[] rData = (byte[]) data;
            String op = String.format("%02X", rData[0]);

            // A reply of 21 means the account ID was accepted, and 8a82 notifications are turned
            // on again before the random number is read.
            if (op.equals("21")) {
                Log.d("ScaleSetupActivity", "Write account ID success");
                Log.d("ScaleSetupActivity", "Read random number from device");

                BleManager.getInstance()
                        .setCharacteristicNotification("00008a82-0000-1000-8000-00805f9b34fb", true, false);
            }

            else if (op.equals("20")) {
                Log.d("ScaleSetupActivity", "Verification is success");

                /* Write time offset */
                Calendar c = Calendar.getInstance();
                // Calendar months are zero-based. The millisecond field is left as it was from
                // getInstance(), so diff is truncated to whole seconds below.
                c.set(2010, 1, 1, 0, 0,0);
                long diff = System.currentTimeMillis () - c.getTimeInMillis();
                long timeoffset_sec = diff / 1000;

                // toByteArray gives minimal big-endian two's-complement bytes and adds a leading
                // 00 when the top bit is set. For example, 0x1234 gives 12 34, and 0x80 gives 00
                // 80.
                byte[] paddedTimeOffset=new BigInteger(Long.toHexString(timeoffset_sec), 16).toByteArray();
                byte[] finalData=new byte[paddedTimeOffset.length+1];
                byte setime=0x02;
                finalData[0]=setime;
                int j=1;
                // The bytes are copied in reverse after the 0x02 command byte, so the offset goes
                // out little-endian. For example, 0x1234 is sent as 02 34 12, and the length
                // varies with the value.
                for(int i=paddedTimeOffset.length-1;i>=0;i--) {
                    finalData[j] = paddedTimeOffset[i];
                    j++;
                }
                Log.d("ScaleSetupActivity", "Write time offset");
                BleManager.getInstance().writeCharacteristic("00008a81-0000-1000-8000-00805f9b34fb", finalData);
            }
            else if(op.equals("02")) {
                Log.d("ScaleSetupActivity","Writing time offset success");
                // Mode 1 sends the 0x22 command, and the device's 0x22 reply completes pairing.
                // Mode 0 subscribes to weight data on 8a21 instead, and completes pairing here.
                if(mode==1) {
                    Log.d("ScaleSetupActivity","Mode:"+mode);
                    byte[] disconnectBle={0x22};
                    Log.d("ScaleSetupActivity", "Send Disconnect command");
                    BleManager.getInstance().writeCharacteristic("00008a81-0000-1000-8000-00805f9b34fb", disconnectBle);
                }
                else {
                    Log.d("ScaleSetupActivity", "Mode:" + mode);
                    Log.d("ScaleSetupActivity", "Measure weight data");
                    /* Measure weight data */
                    BleManager.getInstance().setCharacteristicNotification("00008a21-0000-1000-8000-00805f9b34fb", true, false);
                    // The success screen opens only if the dialog is still showing, so a repeated
                    // 02 reply does not open it twice.
                    if(pairingDialog!=null && pairingDialog.isShowing()) {
                        pairingDialog.dismiss();
                        startActivity(new Intent(SmartScaleSetupActivity.this,SmartScaleSetupSuccess.class));
                    }
                }
            }
            else if(op.equals("22")) {
                Log.d("ScaleSetupActivity","Pairing success");
                // Setting mode to 0 makes any later 02 reply in this session take the mode 0
                // branch.
                mode=0;
                if(pairingDialog!=null) {
                    pairingDialog.dismiss();
                    /* Show setup success screen */
                    Intent showSetUpSuccess=new Intent(SmartScaleSetupActivity.this,SmartScaleSetupSuccess.class);
                    startActivity(showSetUpSuccess);
                }
            }
        }
        else if(characteristic.startsWith("00008a21")) {
            Log.d("ScaleSetupActivity", "Weight Data received");

            byte[] rData = (byte[]) data;
            String op = String.format("%02X", rData[0]);

            StringBuilder initValsBuilder=new StringBuilder();
            // Bytes 3, 2 and 1 are joined as hex, reading a 24-bit little-endian unsigned value.
            // For example, op 10 27 00 gives "002710", which parses to 10000, and the value is
            // only logged.
            for (int i=3;i>0;i--) {
                initValsBuilder.append(String.format("%02X",rData[i]));
            }
            int value=Integer.parseInt(initValsBuilder.toString().trim(), 16);
            Log.d("ScaleSetupActivity", "Weight value:"+value);

        }
    }
}
