/*
 * Completes scale setup by asking the user for a device name before profile creation. It reads the
 * mac_address, firmware_version and Scale_mode extras and prefills the name field with the
 * my_scale string. On submit the name must be non-empty, match the allowed character set, and be 3
 * to 12 characters long. A valid name schedules a reboot through DeviceRebootManager, after which
 * the extras and the name are forwarded to CreateProfileActivity and this screen finishes.
 */
package com.jalbebex.smartNursery.weightscale;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.utils.DeviceRebootManager;
import com.jalbebex.smartnursery.R;

public class SmartScaleSetupSuccess extends Activity implements View.OnClickListener {
    private Button getStartedButton;
    private TextView titleText;
    private ImageView deviceImage;
    private String macAddress;
    private String firmwareVersion;
    private int scaleMode;
    private EditText deviceNameEdit;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ScaleSetupSuccess", "onCreate");
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.activity_setup_success);

        macAddress = getIntent().getStringExtra("mac_address");
        firmwareVersion = getIntent().getStringExtra("firmware_version");
        // Scale_mode defaults to -1 when the extra is absent, and that value is forwarded
        // unchanged.
        scaleMode=getIntent().getIntExtra("Scale_mode",-1);
        titleText = (TextView) findViewById(R.id.tv_toolbar_title);
        getStartedButton = (Button) findViewById(R.id.btn_setupsuccess_getstarted);
        deviceNameEdit = (EditText) findViewById(R.id.device_name_edit_text);

        deviceImage = (ImageView) findViewById(R.id.activity_setup_success_img_device);


        getStartedButton.setOnClickListener(SmartScaleSetupSuccess.this);

        deviceNameEdit.setText(getString(R.string.my_scale));
        deviceImage.setImageResource(R.drawable.smartscale_features);



        titleText.setText(getString(R.string.setup_device));

        getStartedButton.setText(getResources().getString(R.string.add_profile));

        deviceNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // The toast fires on every change while the length is 12 or more, including
                // exactly 12, which the submit check still accepts.
                if (deviceNameEdit.getText().toString().length() >= 12) {
                    Toast.makeText(SmartScaleSetupSuccess.this, R.string.profile_name_max_characters, Toast.LENGTH_SHORT).show();
                } else if (deviceNameEdit.getText().toString().length() == 0) {
                    // The hint is shown only while the field is empty, so resetting it here
                    // restores the default name as a prompt.
                    deviceNameEdit.setHint(getString(R.string.my_scale));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("ScaleSetupSuccess", "onDestroy");
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_setupsuccess_getstarted: {
                // An empty name goes straight to the enter_scale_name toast and skips all other
                // checks.
                if (!deviceNameEdit.getText().toString().equals("")) {

                    String name = deviceNameEdit.getText().toString();
                    // The pattern allows letters, digits, apostrophe, space, dot, underscore and
                    // hyphen, one or more of them. For example, "Baby's scale" passes and
                    // "Scale#1" fails.
                    if (!name.matches("[a-zA-Z'0-9 ._-]+")) {
                        showInvalidNameDialog();
                    } else if(deviceNameEdit.getText().toString().length()<3 
                            || deviceNameEdit.getText().toString().length()>12){
                        // The length must be between 3 and 12 inclusive. For example, "ab" is
                        // rejected here after passing the character check.
                        Toast.makeText(this, R.string.device_name_characters_limit, Toast.LENGTH_SHORT).show();
                    } else {
                        // The key is "070009" followed by the MAC string. Java string
                        // concatenation yields "070009null" if the extra was missing.
                        DeviceRebootManager.getInstance().scheduleReboot("070009" + macAddress, macAddress, 600000L);

                            Intent createProfile = new Intent(SmartScaleSetupSuccess.this,
                                    CreateProfileActivity.class);
                            createProfile.putExtra("MAC_ADDRESS", macAddress);
                            createProfile.putExtra("FIRMWARE_VERSION", firmwareVersion);
                            createProfile.putExtra("Scale_mode",scaleMode);
                            createProfile.putExtra("DEVICE_NAME",deviceNameEdit.getText().toString());
                            createProfile.putExtra("SETUP", "SCALE_SETUP");
                            startActivity(createProfile);
                            // Finishing this screen means Back from profile creation skips it.
                            finish();
                        }

                } else {
                    Toast.makeText(this,
                            R.string.enter_scale_name,
                            Toast.LENGTH_SHORT).show();
                }
                break;

            }
            default:
                break;

    }

    }
    /**
     * The dialog cannot be dismissed by tapping outside it. OK only closes it, leaving the user on
     * this screen to edit the name.
     */
    private void showInvalidNameDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(SmartScaleSetupSuccess.this);
        alert.setTitle(R.string.title_device_name_invalid);
        alert.setMessage(R.string.name_device_invalid);
        alert.setCancelable(false)
                .setPositiveButton(
                        getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alertDialog = alert.create();

        alertDialog.show();
    }
}
