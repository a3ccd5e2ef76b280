/*
 * Shows settings for one device whose ID, MAC, name and firmware come from the launching Intent.
 * The user can pick weight and height display units, rename the device or delete it. onClick
 * routes each tap: unit taps write the choice to SharedPreferenceManager at once; Save validates
 * the name and calls renameDevice, which updates the server first and then the local stores and
 * the MQTT cache; Delete asks for confirmation, removes the device's profiles on the server, may
 * publish a factory reset over MQTT, then calls deleteDevice for server and local cleanup.
 * deviceId, deviceMac and deviceName are set in onCreate and must exist before any click handler
 * runs; progressDialog is shared by every network step.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.AuthTokenRequest;
import com.jalbebex.framework.api.request.DeviceNameRequest;
import com.jalbebex.framework.api.response.DataResponse;
import com.jalbebex.framework.api.response.DeviceInfo;
import com.jalbebex.framework.api.response.EmptyResponse;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileIdRequest;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileList;
import com.jalbebex.framework.service.cloud.profile.model.response.EmptyProfileBase;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.DeviceProfile;
import com.jalbebex.framework.service.model.ProfileRecord;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.songs.ScaleProfileDatabase;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * @ description This activity is used for the device settings, edit name .
 */
public class DeviceSettingsActivity extends Activity implements View.OnClickListener, MqttSessionManager.CommandCallback {
    /**
     * Holds the name being edited; Save compares its raw text with deviceName, so it is neither
     * trimmed nor normalised before checks.
     */
    private EditText deviceNameEdit;
    private TextView firmwareView, weightKgView, weightLbView, weightStLbView, heightCmView,
            heightInchView;
    private TextView deleteView;
    private TextView saveView;
    /**
     * Local device table: rows and events are removed or updated here only after the matching
     * server call succeeds.
     */
    private DeviceDatabase deviceManager;
    /**
     * Profile store queried per login email and device ID to collect the profile IDs that must be
     * deleted on the server before the device itself.
     */
    private ScaleProfileDatabase deviceStore;
    /**
     * At most one dialog is kept here; showProgress replaces it and hideProgress dismisses it from
     * every success and error path.
     */
    private ProgressDialog progressDialog;
    /**
     * Last name known to be on the server: starts from the Intent, is replaced on a successful
     * rename, is written back into the edit text after a failed one, and becomes the notification
     * message on delete.
     */
    String deviceName;
    /**
     * The weight and height rows are made visible only for device IDs with the prefix checked in
     * onCreate; otherwise they keep their layout visibility.
     */
    private LinearLayout weightHolder, heightHolder,saveHolder;
    /**
     * The "HINT_SCREEN" preferences and one editor obtained in onCreate; deleteDevice reuses that
     * editor to reset hint flags and commits each put.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * The lint suppression covers the editor being created here without a commit; its commits
     * happen later in deleteDevice.
     */
    @SuppressLint("CommitPrefEdits")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ChangePasswordActivity", "onCreate");
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        setContentView(R.layout.activity_devicesettings);
        prefs = getSharedPreferences("HINT_SCREEN", MODE_PRIVATE);
        editor = prefs.edit();
        TextView toolbarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        toolbarTitle.setText(getString(R.string.device_settings));
        weightHolder = (LinearLayout) findViewById(R.id.weight_holder);
        heightHolder = (LinearLayout) findViewById(R.id.height_holder);
        final Intent intent = getIntent();
        deviceManager = DeviceDatabase.getInstance();
        deviceStore = ScaleProfileDatabase.getInstance();
        deviceNameEdit = (EditText) findViewById(R.id.settings_devicename);
        firmwareView = (TextView) findViewById(R.id.settings_devicefirmware);
        weightKgView = (TextView) findViewById(R.id.weightinkg);
        weightLbView = (TextView) findViewById(R.id.weightinlb);
        weightStLbView = (TextView) findViewById(R.id.weightinstlb);
        heightCmView = (TextView) findViewById(R.id.heightincm);
        heightInchView = (TextView) findViewById(R.id.heightininch);
        deleteView = (TextView) findViewById(R.id.deleteDevice);
        saveView = (TextView) findViewById(R.id.txtSave);
        saveHolder = (LinearLayout)findViewById(R.id.ll_save);
        weightKgView.setOnClickListener(this);
        weightLbView.setOnClickListener(this);
        weightStLbView.setOnClickListener(this);
        heightCmView.setOnClickListener(this);
        heightInchView.setOnClickListener(this);
        deleteView.setOnClickListener(this);
        saveHolder.setOnClickListener(this);
        saveView.setOnClickListener(this);
        // Stored unit choices are read once; a null value means no choice was ever made and falls
        // through to the defaults, kg and inch.
        weightUnits = SharedPreferenceManager.getInstance().getString("WEIGHT_UNITS", null);
        heightUnits = SharedPreferenceManager.getInstance().getString("HEIGHT_UNITS", null);
        // Only the exact strings "LB" and "STLB" leave kg; null, "KG" or any other value
        // highlights kg. The highlight colour marks the selected unit and grey the others.
        if (weightUnits != null && weightUnits.equals("LB")){
            weightKgView.setTextColor(Color.parseColor("#999999"));
            weightLbView.setTextColor(Color.parseColor("#36B1E5"));
            weightStLbView.setTextColor(Color.parseColor("#999999"));
            kgSelected = false;
            lbSelected = true;
        }else if (weightUnits != null && weightUnits.equals("STLB")){
            weightKgView.setTextColor(Color.parseColor("#999999"));
            weightLbView.setTextColor(Color.parseColor("#999999"));
            weightStLbView.setTextColor(Color.parseColor("#36B1E5"));
            // Stone-and-pound sets the same two flags as pound, so only the stored string tells
            // the two apart.
            kgSelected = false;
            lbSelected = true;
        }
        else{
            weightKgView.setTextColor(Color.parseColor("#36B1E5"));
            weightLbView.setTextColor(Color.parseColor("#999999"));
            weightStLbView.setTextColor(Color.parseColor("#999999"));
            kgSelected = true;
            lbSelected = false;
        }
        // Only an exact "CM" selects centimetres; null, "INCH" or any other value selects inches.
        if (heightUnits != null && heightUnits.equals("CM")){
            heightCmView.setTextColor(Color.parseColor("#36B1E5"));
            heightInchView.setTextColor(Color.parseColor("#999999"));
            cmSelected = true;
            inchSelected = false;
        }else{
            heightCmView.setTextColor(Color.parseColor("#999999"));
            heightInchView.setTextColor(Color.parseColor("#36B1E5"));
            cmSelected = false;
            inchSelected = true;
        }
        // DEVICE_ID must be supplied: startsWith on a null ID would throw here, and later delete
        // steps also rely on it.
        firmwareView.setText(intent.getStringExtra("DEVICE_FIRMWARE"));
        deviceName = intent.getStringExtra("DEVICE_NAME");
        deviceNameEdit.setText(deviceName);
        deviceId = intent.getStringExtra("DEVICE_ID");
        // Only IDs with this prefix show the unit rows; deleteDevice uses the same prefix for its
        // profile and hint cleanup.
        if (deviceId.startsWith("070009")){
            weightHolder.setVisibility(View.VISIBLE);
            heightHolder.setVisibility(View.VISIBLE);
        }
        deviceMac = intent.getStringExtra("DEVICE_MAC");
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("ChangePasswordActivity", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
int mode = 0;
    /**
     * These defaults never last, because every branch in onCreate assigns all four flags before
     * any click can occur.
     */
    private boolean kgSelected = false,lbSelected = true,cmSelected = false,inchSelected = true;
    /**
     * Snapshots of the preferences taken in onCreate; unit taps later write to the preferences
     * directly and leave these fields as they were.
     */
    private String weightUnits = null,heightUnits = null;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.deleteDevice:
                // A non-cancellable confirmation; only Yes starts the deletion chain, and No just
                // closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.delete_device);
                builder.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The progress dialog goes up before any network call and stays until
                        // deleteDevice or an error listener hides it.
                        showProgress(getResources().getString(R.string.delete_progress));

                        final String apiKey = SharedPreferenceManager
                                .getInstance().getString("api_key", null);

                        Log.d("Delete Device","Delete Device 3");

                        // All profile IDs for the current login and this device go into one
                        // ProfileList carrying the API key; with no profiles the list is empty.
                        List<DeviceProfile> profileEntities = deviceStore.getAllProfiles(
                                SharedPreferenceManager.getInstance().getString(
                                        "login_email", null),deviceId);

                        ProfileList profileList = new ProfileList(apiKey);

                        final ArrayList<String> profilesId = new ArrayList<>();

                        for (DeviceProfile deviceProfile : profileEntities) {

                            profilesId.add(deviceProfile.getId());
                        }
                        profileList.setProfiles(profilesId);

                        // On API 21 and later, the profiles are removed with one batch call and
                        // the device deletion waits for its success. A failure hides progress,
                        // shows a toast and leaves the device in place. An empty list skips the
                        // batch call.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            if (profileList.getProfiles().size() > 0)
                                ApiClient.getInstance(DeviceSettingsActivity.this).deleteProfiles(profileList, new Response.Listener<EmptyProfileBase>() {
                                            @Override
                                            public void onResponse(EmptyProfileBase response) {

                                                // For IDs accepted by isAllowedNumber, a
                                                // factory-reset command is published before the
                                                // server deletion starts; its reply is handled in
                                                // onResponse, not here.
                                                if (CommonUtils.getInstance().isAllowedNumber(deviceId))
                                                    resetFactory();
                                                deleteDevice();
                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                Log.d("Delete Device", "Delete Device failed" + error.toString());

                                                hideProgress();
                                                Toast.makeText(getApplicationContext(), getString(R.string.delete_device_failed_error_msg), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            else {
                                if (CommonUtils.getInstance().isAllowedNumber(deviceId))
                                    resetFactory();
                                deleteDevice();
                            }
                        } else {
                            // Below API 21, each profile gets its own delete request with empty
                            // listeners. Device deletion starts straight after they are queued and
                            // does not wait for their results or failures.
                            for (DeviceProfile deviceProfile : profileEntities) {
                                ProfileIdRequest profileIdRequest = new ProfileIdRequest(apiKey, deviceProfile.getId());

                                ApiClient.getInstance(DeviceSettingsActivity.this).deleteProfile(profileIdRequest, new Response.Listener<EmptyProfileBase>() {
                                            @Override
                                            public void onResponse(EmptyProfileBase emptyProfile) {

                                            }
                                        },
                                        new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {

                                            }
                                        });


                            }
                            if (CommonUtils.getInstance().isAllowedNumber(deviceId))
                                resetFactory();
                            deleteDevice();
                        }
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
                break;
            // Unit taps take effect immediately: highlight, flags and the stored preference all
            // change without needing Save. Kg clears lbSelected; the pound and stone-and-pound
            // taps both set it.
            case R.id.weightinkg:
                weightKgView.setTextColor(Color.parseColor("#36B1E5"));
                weightLbView.setTextColor(Color.parseColor("#999999"));
                weightStLbView.setTextColor(Color.parseColor("#999999"));
                kgSelected = true;
                lbSelected = false;
                SharedPreferenceManager.getInstance().putString2("WEIGHT_UNITS", "KG");
                break;
            case R.id.weightinlb:
                weightKgView.setTextColor(Color.parseColor("#999999"));
                weightLbView.setTextColor(Color.parseColor("#36B1E5"));
                weightStLbView.setTextColor(Color.parseColor("#999999"));
                kgSelected = false;
                lbSelected = true;
                SharedPreferenceManager.getInstance().putString2("WEIGHT_UNITS", "LB");
                break;
            case R.id.weightinstlb:
                weightKgView.setTextColor(Color.parseColor("#999999"));
                weightLbView.setTextColor(Color.parseColor("#999999"));
                weightStLbView.setTextColor(Color.parseColor("#36B1E5"));
                kgSelected = false;
                lbSelected = true;
                SharedPreferenceManager.getInstance().putString2("WEIGHT_UNITS", "STLB");
                break;
            // Height taps work the same way: exactly one of cm or inch is highlighted and stored
            // as "CM" or "INCH".
            case R.id.heightincm:
                heightCmView.setTextColor(Color.parseColor("#36B1E5"));
                heightInchView.setTextColor(Color.parseColor("#999999"));
                cmSelected = true;
                inchSelected = false;
                SharedPreferenceManager.getInstance().putString2("HEIGHT_UNITS", "CM");
                break;
            case R.id.heightininch:
                heightCmView.setTextColor(Color.parseColor("#999999"));
                heightInchView.setTextColor(Color.parseColor("#36B1E5"));
                cmSelected = false;
                inchSelected = true;
                SharedPreferenceManager.getInstance().putString2("HEIGHT_UNITS", "INCH");
                break;

            // The row and its label share one path. The checks run in order: empty text gives a
            // toast; a length outside 3 to 12 gives the limit toast; the unchanged name gives a
            // toast; characters outside letters, digits, apostrophe, space, dot, underscore and
            // hyphen open the invalid-name dialog; only then does renameDevice run. For example,
            // "ab" fails on length, "Crib#2" fails the pattern and "Crib 2" is sent.
            case R.id.ll_save:
            case R.id.txtSave:
                if (!deviceNameEdit.getText().toString().equals("")) {
                    if (deviceNameEdit.getText().toString().length() >= 3
                            && deviceNameEdit.getText().toString().length() <= 12) {
                        if (deviceNameEdit.getText().toString().equals(deviceName)) {
                            Toast.makeText(DeviceSettingsActivity.this, R.string.previous_device_name,
                                    Toast.LENGTH_SHORT).show();
                        } else if (!deviceNameEdit.getText().toString()
                                .matches("[a-zA-Z'0-9 ._-]+")) {
                            showInvalidNameDialog();
                        } else {
                            showProgress(DeviceSettingsActivity.this.getResources().getString(
                                    R.string.update_device_message));
                            renameDevice(deviceNameEdit.getText().toString());
                        }
                    } else {
                        Toast.makeText(DeviceSettingsActivity.this,
                                R.string.device_name_characters_limit, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(DeviceSettingsActivity.this, R.string.empty_device_name,
                            Toast.LENGTH_SHORT).show();
                }
        }
    }

    /**
     * Read from the Intent in onCreate; delete, rename and reset calls all address the device by
     * this ID.
     */
    private String deviceId = null;

    /**
     * The MAC is the key the MQTT session manager uses to drop this device after deletion.
     */
    private String deviceMac;

    /**
     * Deletes the device on the server with the stored API key. Only on success are local rows,
     * events and the MQTT entry removed and other screens notified. On either outcome the progress
     * is hidden and the activity finishes.
     */
    private void deleteDevice() {
        final String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
        final String loginEmail = SharedPreferenceManager.getInstance().getString(
                "login_email", null);

        final AuthTokenRequest authTokenRequest = new AuthTokenRequest(apiKey, deviceId);
        DeviceManager.getInstance(this).deleteDevice(authTokenRequest, new Response.Listener<EmptyResponse>() {
            @Override
            public void onResponse(EmptyResponse response) {
                Log.d("Registration failed", "Delete device successfully");

                // Local cleanup is keyed by device ID plus login email, so other accounts' rows
                // for the same device are left untouched.
                deviceManager.deleteDevice(deviceId, loginEmail);
                deviceManager.deleteEvents(deviceId, loginEmail);
                MqttSessionManager.getInstance().removeDevice(deviceMac);
                // For this prefix, the device's stored profiles are also removed and two hint
                // flags, one of them per device ID, are set back to true; each put is committed
                // right away. Analytics events are logged per prefix group.
                if (deviceId.startsWith("070009")) {
                    deviceStore.deleteProfile(loginEmail, deviceId, "");
                    editor.putBoolean("Hint_ScaleProfileFragment", true).commit();
                    editor.putBoolean("Hint_"+deviceId+"_DashBoard", true).commit();
                    EventParams params = new EventParams();
                    AnalyticsTracker.getInstance().logEvent("Scale", "Scale_delete_count", params);
                }else if(deviceId.startsWith("070008") || deviceId.startsWith("070013")) {

                    EventParams params = new EventParams();
                    AnalyticsTracker.getInstance().logEvent("Humidifier", "Humidifier_delete_count", params);

                }

                // finish() only schedules closing, so the rest of this callback still runs and the
                // notification below is still posted.
                hideProgress();
                finish();
                Notification notification = new Notification(deviceId, true);

                // When the device had no name, a fallback label is chosen by ID prefix; an unknown
                // prefix leaves the message empty.
                if (TextUtils.isEmpty(deviceName)) {
                    if (deviceId.startsWith("070005")) {
                        deviceName = "Dream Machine";
                    } else if (deviceId.startsWith("07016")) {
                        deviceName = "Audio Monitor";
                    } else if (deviceId.startsWith("070013")) {
                        deviceName = "Humidifier";
                    } else if(deviceId.startsWith("070008")) {
                        deviceName = "Humidifier";
                    } else
                        deviceName = "";
                }

                // Subscribers on the default EventBus receive the device ID, the true flag and the
                // name as the message.
                notification.setMessage(deviceName);
                EventBus.getDefault().post(notification);
            }
        }, new Response.ErrorListener() {
                    // On server failure nothing local is removed, but the activity still closes
                    // after the toast.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Delete Device", "Delete Device failed" + error.toString());

                        hideProgress();

                        Toast.makeText(getApplicationContext(), getString(R.string.delete_device_failed_error_msg), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }

    /**
     * Explains the allowed characters; the only button dismisses it, and the user's typed name
     * stays in the field.
     */
    private void showInvalidNameDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettingsActivity.this);
        builder.setTitle(R.string.title_device_name_invalid);
        builder.setMessage(R.string.name_device_invalid);

        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Any dialog already showing is dismissed first, so callers can chain steps without stacking
     * dialogs; it cannot be cancelled, so the user waits for a callback.
     */
    private void showProgress(String message) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = new ProgressDialog(DeviceSettingsActivity.this);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    /**
     * Does nothing when no dialog exists or it is already gone, so every callback can call it
     * without checking.
     */
    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Update Device Name against its id
     *
     * @param deviceName Name of device
     */
    private void renameDevice(String deviceName) {
        // Sends the new name for deviceId with the stored API key; the local stores change only
        // after the server answers.
        final String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
        final String loginEmail = SharedPreferenceManager.getInstance().getString(
                "login_email", null);

        DeviceNameRequest deviceNameRequest = new DeviceNameRequest(apiKey, deviceId);
        deviceNameRequest.setName(deviceName);

        DeviceManager.getInstance(DeviceSettingsActivity.this).updateBasicInfo(deviceNameRequest, new Response.Listener<DataResponse>() {
                    @Override
                    public void onResponse(DataResponse response) {
                        hideProgress();

                        // The server's returned name, not the typed text, becomes the current
                        // name. If the response or its name is null, only the progress is hidden:
                        // there is no toast, and the typed text stays in the field.
                        if (response != null && response.getData().getName() != null) {

                            DeviceSettingsActivity.this.deviceName = response.getData().getName();
                            deviceNameEdit.setText(response.getData().getName());

                            // Server fields are stored in the record's existing setters: the
                            // registration ID as ID, the name as token, the firmware as phone, the
                            // MAC as email and the login email as IP address.
                            ProfileRecord deviceEntity = new ProfileRecord("ble");
                            deviceEntity.setId(response.getData().getRegistrationId());
                            deviceEntity.setToken(response.getData().getName());
                            deviceEntity.setPhone(response.getData().getFirmwareVersion());
                            deviceEntity.setEmail(response.getData().getMacAddress());
                            deviceEntity.setIpAddress(loginEmail);

                            deviceManager.updateDevice(deviceEntity);
                            // Thermometer storage and the MQTT cache are updated from the same
                            // response, so all three stores carry the server's name.
                            persistThermometerInfo(response);
                            notifyDeviceRenamed(response);
                            Toast.makeText(DeviceSettingsActivity.this,
                                    DeviceSettingsActivity.this.getResources().getString(R.string.rename_device),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On failure the field reverts to the last name known to be on the server,
                        // so a later Save compares against a consistent value.
                        hideProgress();

                        Toast.makeText(DeviceSettingsActivity.this,
                                DeviceSettingsActivity.this.getString(R.string.device_rename_failed_err_msg),
                                Toast.LENGTH_SHORT).show();
                        deviceNameEdit.setText(DeviceSettingsActivity.this.deviceName);
                    }
                });
    }

    /**
     * Only registrations whose ID starts with "0600" are written to the thermometer repository;
     * null data is skipped.
     */
    private void persistThermometerInfo(DataResponse response) {

        DeviceInfo deviceEntity = response.getData();
        if (deviceEntity != null && deviceEntity.getRegistrationId().startsWith("0600")) {
            ThermoProfileRepository.updateDeviceName(deviceEntity.getRegistrationId(),
                    deviceEntity.getName());
        }
    }

    /**
     * Renames the cached MQTT device, keyed by the MAC returned in the response rather than the
     * Intent's MAC.
     */
    private void notifyDeviceRenamed(DataResponse response) {
        MqttSessionManager.getInstance().updateCachedDevice(response.getData().getMacAddress(), response.getData().getName());
    }

    /**
     * Publishes "reset_factory" to this device with the activity as callback, so a reply lands in
     * onResponse or onResponseWithValue.
     */
    private void resetFactory() {
        MqttSessionManager.getInstance().publishCommand(deviceId, "reset_factory", this);
    }

    /**
     * Replies that carry a value are ignored.
     */
    @Override
    public void onResponseWithValue(String correlationId, String responseCode,
                                    String message, String deviceId, String value) {

    }

    /**
     * Any plain reply to the reset command, whatever its responseCode, hides progress and shows
     * the delete-failed toast. This runs alongside deleteDevice, which may already have finished
     * the activity.
     */
    @Override
    public void onResponse(String correlationId, String responseCode, String message,
                           String deviceId) {

        // The callback thread is not guaranteed to be the main thread, and the dialog and Toast
        // must be touched on it, so the work is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();

                Toast.makeText(getApplicationContext(), getString(R.string.delete_device_failed_error_msg), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
