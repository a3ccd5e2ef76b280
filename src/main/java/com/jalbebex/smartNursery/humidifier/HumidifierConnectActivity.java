/*
 * Walks the user through putting a humidifier-type device on Wi-Fi and confirming it with the
 * server, swapping layouts on one activity for each step. A router scan fills a network list;
 * picking a network asks for its password, which is sent to the device through
 * ConnectivityService, and the DiscoveryCallback methods carry the results back. When discovery
 * finishes, two polling stages run on RxJava io threads, each waiting retryDelay seconds between
 * tries and sharing retryCount. The first polls registration status, and the second checks the
 * account's device list for the device's address. The outcome shows either a naming screen or a
 * failure screen, and the failure screen can fetch a device log. The waitingForConnection flag
 * switches onDevicesFound between filling the list and finding the device for that log, and the
 * Hubble callback is registered in onResume and removed in onPause.
 */
package com.jalbebex.smartNursery.humidifier;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.provisioning.WifiConfig;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.AuthTokenRequest;
import com.jalbebex.framework.api.request.DeviceNameRequest;
import com.jalbebex.framework.api.response.DataResponse;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.framework.service.connectivity.ConnectivityService;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.ProfileRecord;
import com.jalbebex.smartNursery.smartNurseryMain.BaseActivity;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.smartNurseryMain.SettingsActivity;
import com.jalbebex.smartNursery.thermometer.views.ConfirmListener;
import com.jalbebex.smartNursery.thermometer.views.MessageDialog;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.DeviceRebootManager;
import com.jalbebex.smartNursery.utils.NetworkConstants;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartnursery.R;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * ConnectivityService reports scan results, connect events, configuration results and discovery
 * completion to this activity through the DiscoveryCallback methods.
 */
public class HumidifierConnectActivity extends BaseActivity implements View.OnClickListener, DiscoveryCallback {
  private static final String TAG = "HumConnectActivity";

  private EditText deviceNameEdit;

  private ArrayAdapter wifiListAdapter;
  private ListView wifiListView;
  private ImageView animImage;
  private Dialog configDialog;
  private ProgressDialog connectingDialog;

  private List<RemoteDevice> remoteDevices;
  private DeviceDatabase deviceManager;

  private String humidifierName;
  private String regId;
  private int firmwareVersion;

  /**
   * True only while a log-fetch connection is pending. It makes onDevicesFound look for
   * humidifierName instead of rebuilding the network list, and it makes onResume restart the
   * attempt.
   */
  private boolean waitingForConnection = false;
  private Handler handler = new Handler();
  /**
   * Armed by startConnecting for 90 s. If the progress dialog is still up when it fires, it closes
   * the dialog and reports that the log could not be fetched.
   */
  Runnable connectTimeoutTask = () -> runOnUiThread(() -> {
    if (connectingDialog.isShowing()) {
      connectingDialog.dismiss();
      ToastUtils.showToast(AppContext.getContext(), R.string.get_device_log_failed);
      AppLog.error(TAG, "show dialog timed out, dismiss dialog");
    }
  });
  /**
   * Shared by both polling stages. requestRegistrationStatus resets it to 0 before handing over to
   * checkDeviceList, and retryOrFinish then counts device-list retries from there.
   */
  private int retryCount = 0;
  /**
   * Set true once the server's device list holds deviceAddr. It picks the success or failure
   * screen and decides whether status 3 gets its own failure text.
   */
  private boolean deviceInList;
  private String deviceAddr;
  /**
   * Set to "Done", "udid_not_found" or "Failed" by the status stage. It is still null if status
   * retries run out before any of these was set, and checkDeviceList turns an empty value into
   * "Failed".
   */
  private String registrationResult;
  /**
   * Last registration status from the server, or -1 before any answer. onRegistrationResult keeps
   * only status 1 and resets anything else to -1 before the failure text is chosen.
   */
  private int registerStatus = -1;

  /**
   * With 30 retries and a 5 s delay, each polling stage makes up to 31 attempts, which adds about
   * 155 s of waiting per stage on top of request time.
   */
  private final int maxRetryCount = 30;
  private final int retryDelay = 5;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    AppLog.logNavigation(TAG, "onCreate");
    AppLog.debug(TAG, "onCreate()");

    // Must run before any setContentView, and startWifiSetup below calls setContentView, so these
    // two lines cannot be swapped.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    // Sets the first layout and starts the router scan. The fields assigned after this line do not
    // exist yet while it runs.
    startWifiSetup();
    deviceManager = DeviceDatabase.getInstance();
    configDialog = new Dialog(this);
    wifiListAdapter = new ArrayAdapter(getApplicationContext(), R.layout.item_wifilist, R.id.tv_wifiitemlist);
    humidifierName = getIntent().getStringExtra("Humidifier_Name");
    regId = getIntent().getStringExtra("reg_id");
    // Stays -1 when the extra is missing, and showSetupFailed offers the log button only when the
    // version is above 0.
    firmwareVersion = getIntent().getIntExtra("fw_version", -1);

    connectingDialog = new ProgressDialog(this);
    // Not cancellable, so only the timeout, a scan exception, onDevicesFound or onDestroy close
    // it.
    connectingDialog.setCancelable(false);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_setupsuccess_getstarted:
        SharedPreferenceManager.getInstance(this);
        // A name must be non-empty, 3 to 12 characters long, and use only letters, digits,
        // apostrophe, space, dot, underscore or hyphen. For example, "Nursery 1" (9 characters)
        // passes, "ab" fails the length check and "Baby#1" fails the pattern.
        if (!deviceNameEdit.getText().toString().equals("")) {
          if ((deviceNameEdit.getText().toString().length() < 3)
              || (deviceNameEdit.getText().toString().length() > 12)) {
            Toast.makeText(this, R.string.device_name_characters_limit, Toast.LENGTH_SHORT).show();
            break;
          }
          if (!deviceNameEdit.getText().toString().matches("[a-zA-Z'0-9 ._-]+")) {
            showInvalidNameDialog();
            break;
          }
          // The rename request is asynchronous, and the activity moves to the dashboard and
          // finishes without waiting for it.
          updateDeviceName(deviceNameEdit.getText().toString(), regId);
          EventParams eventParams = new EventParams();
          AnalyticsTracker.getInstance().logEvent("Humidifier", "Humidifier_Add_count", eventParams);
          Intent i = new Intent(getApplicationContext(), DashBoardActivity.class);
          // Clearing the task removes the setup screens, so Back from the dashboard cannot return
          // here.
          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          startActivity(i);
          // HUM2 and AIR_PURIFIER devices get a reboot scheduled 180000 ms (3 minutes) ahead,
          // using deviceAddr as computed in checkDeviceList, and a type-specific hint flag is set.
          if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2) {
            DeviceRebootManager.getInstance().scheduleReboot(regId,deviceAddr,180000L);
            SharedPreferenceManager.getInstance().setHintShown("070013",true);
          }
          else if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER){
            DeviceRebootManager.getInstance().scheduleReboot(regId,deviceAddr,180000L);
            SharedPreferenceManager.getInstance().setHintShown("070014",true);
          }
          finish();
        } else {
          Toast.makeText(this, R.string.empty_device_name, Toast.LENGTH_SHORT).show();
        }
        break;
      case R.id.btn_wifisearch:
        showWifiSearch();
        break;

      case R.id.device_setup_toolbar_frame_back:
        this.onBackPressed();
        break;
      case R.id.tv_get_log: {
        startConnecting();
        break;
      }
      default:
        break;
    }
  }

  /**
   * Sends the new name with the stored api_key. A response carrying a name is copied with the
   * registration id, firmware version, MAC and login email into a "wifi" ProfileRecord, which
   * updates the local DeviceDatabase. A failure is only logged and is not retried.
   */
  private void updateDeviceName(final String deviceName, String deviceId) {
    final String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
    final String loginEmail = SharedPreferenceManager.getInstance().getString("login_email", null);

    DeviceNameRequest deviceNameRequest = new DeviceNameRequest(apiKey, deviceId);
    deviceNameRequest.setName(deviceName);
    DeviceManager.getInstance(this).updateBasicInfo(deviceNameRequest, new Response.Listener<DataResponse>() {
      @Override
      public void onResponse(DataResponse response) {
        if (response != null && response.getData().getName() != null) {
          ProfileRecord profile = new ProfileRecord("wifi");
          profile.setId(response.getData().getRegistrationId());
          profile.setToken(response.getData().getName());
          profile.setPhone(response.getData().getFirmwareVersion());
          profile.setEmail(response.getData().getMacAddress());
          profile.setIpAddress(loginEmail);
          deviceManager.updateDevice(profile);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        AppLog.debug(TAG, "Update device name failed");
      }
    });
  }

  private void startWifiSetup() {
    AppLog.debug(TAG, "Connect to wifi");
    showWifiSearch();
  }

  /**
   * Shows the searching layout with a rotating image and starts the router scan. The list layout
   * replaces this screen when onDevicesFound delivers results.
   */
  private void showWifiSearch() {
    AppLog.debug(TAG, "Searching for wifi networks ");
    setContentView(R.layout.activity_searchnetworks_humidifier);
    FrameLayout imgBack = (FrameLayout) findViewById(R.id.device_setup_toolbar_frame_back);
    imgBack.setOnClickListener(this);
    TextView tvTitle = (TextView) findViewById(R.id.device_setup_toolbar_tv_title);
    Button searchButton = (Button) findViewById(R.id.btn_searchnetworks);
    animImage = (ImageView) findViewById(R.id.searchnetworks_wifi);
    Animation rotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_rotate);
    animImage.startAnimation(rotate);
    scanForDevices();
    tvTitle.setText(getString(R.string.setup_device));
  }

  /**
   * Asks for nearby networks of type WI_FI_ROUTER, passing 10000. A CodedException is only logged,
   * which leaves the spinner running with no results coming.
   */
  private void scanForDevices() {
    try {
      ConnectivityService.getInstance2().findNearbyDevices3(ConnectionType.WI_FI_ROUTER, 10000);
    } catch (CodedException e) {
      AppLog.debug(TAG, "Exception while scanning for devices");
      e.printStackTrace();
    }
  }

  private void showWifiList() {
    // Stops any spinner left from the search screen before this layout replaces it.
    if (animImage != null && animImage.getVisibility() == View.VISIBLE) {
      animImage.clearAnimation();
      animImage.setVisibility(View.GONE);
    }
    setContentView(R.layout.activity_wifilist_humidifier);

    FrameLayout imgBack = (FrameLayout) findViewById(R.id.device_setup_toolbar_frame_back);
    imgBack.setOnClickListener(this);

    TextView tvTitle = (TextView) findViewById(R.id.device_setup_toolbar_tv_title);
    wifiListView = (ListView) findViewById(R.id.lv_wifilist);
    wifiListView.setVisibility(View.VISIBLE);
    Button btn_search = (Button) findViewById(R.id.btn_search);

    // Rescanning hides the list and spins this layout's image. The next onDevicesFound call clears
    // the adapter and rebuilds this screen.
    btn_search.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        animImage = (ImageView) findViewById(R.id.anim_image);
        animImage.setVisibility(View.VISIBLE);
        Animation rotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_rotate);
        wifiListView.setVisibility(View.GONE);
        animImage.startAnimation(rotate);
        scanForDevices();
      }
    });

    tvTitle.setText(getString(R.string.setup_device));

    wifiListView.setAdapter(wifiListAdapter);

    wifiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // List entries have their quotes stripped in onDevicesFound, so the match against
        // remoteDevices adds them back. For example, the entry Home matches the address
        // "\"Home\"". If nothing matches, the security type is left as WifiConfig sets it.
        final String selectedItem = (String) wifiListView.getItemAtPosition(i);
        WifiConfig configInet = new WifiConfig();
        configInet.setSsid(selectedItem);

        for (int position = 0; position < remoteDevices.size(); position++) {
          if (remoteDevices.get(position).getDeviceAddress().equals("\"" + selectedItem + "\"")) {
            // The security type comes from the prefix of the device id. An id starting with "WPA"
            // (WPA2 included) gives WPA, one starting with "WEP" gives WEP, and anything else
            // gives OPEN.
            if (remoteDevices.get(position).getDeviceId().startsWith("WPA")) {
              configInet.setSecurity(WifiConfig.SecurityType.WPA);
            } else if (remoteDevices.get(position).getDeviceId().startsWith("WEP")) {
              configInet.setSecurity(WifiConfig.SecurityType.WEP);
            } else {
              configInet.setSecurity(WifiConfig.SecurityType.OPEN);
            }
            break;
          }
        }

        // The password dialog cannot be cancelled by Back or an outside tap. Cancel returns to the
        // list, and Submit sends whatever was typed, including an empty password.
        final Dialog dialog = new Dialog(HumidifierConnectActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_wifi_password);
        dialog.setCancelable(false);

        TextView totalprice = (TextView) dialog.findViewById(R.id.wifi_ap_name);
        totalprice.setText(selectedItem.replace("\"", ""));
        TextView dialogCancel = (TextView) dialog.findViewById(R.id.tv_dialog_cancel);
        TextView dialogSubmit = (TextView) dialog.findViewById(R.id.tv_dialog_submit);
        EditText passwordEditText = (EditText) dialog.findViewById(R.id.et_dialog_passwod);
        CheckBox showPasswordCheckBox = (CheckBox) dialog.findViewById(R.id.cb_dailog);

        dialogCancel.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            dialog.dismiss();

          }
        });
        dialogSubmit.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            String wifiPassword = passwordEditText.getText().toString();
            configInet.setPassword(wifiPassword);
            dialog.dismiss();
            connectToDevice(configInet);
          }
        });
        // Checked shows the password as plain text, and unchecked masks it again.
        showPasswordCheckBox.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            if (((CheckBox) view).isChecked()) {
              passwordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            } else {
              passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
          }
        });
        dialog.show();
      }
    });
  }

  /**
   * Shows the status-check spinner and sends the credentials over the WI_FI_HUBBLE connection
   * type. The outcome arrives later through onConnectEvent, onConnectResult and
   * onDiscoveryFinished.
   */
  private void connectToDevice(WifiConfig configInet) {
    setContentView(R.layout.activity_humidifier_status_check);

    FrameLayout imgBack = (FrameLayout) findViewById(R.id.device_setup_toolbar_frame_back);
    imgBack.setOnClickListener(this);
    TextView tvTitle = (TextView) findViewById(R.id.device_setup_toolbar_tv_title);
    tvTitle.setText(R.string.setup_device);

    animImage = (ImageView) findViewById(R.id.anim_image);
    Animation rotate = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.image_rotate);
    animImage.startAnimation(rotate);
    ConnectivityService.getInstance2().sendWifiCredentials(ConnectionType.WI_FI_HUBBLE, configInet);
  }

  private void showSetupSuccess() {
    setContentView(R.layout.activity_setup_success_humidifier);

    FrameLayout imgBack = (FrameLayout) findViewById(R.id.device_setup_toolbar_frame_back);
    imgBack.setOnClickListener(this);
    TextView tvTitle = (TextView) findViewById(R.id.device_setup_toolbar_tv_title);
    ImageView successImage = (ImageView) findViewById(R.id.activity_setup_success_img_device);

    if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM2) {
      successImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.hum_v2_instruction));
      // setPadding takes pixels, so the HUM2 image gets 85 px on every side.
      successImage.setPadding(85,85,85,85);
    } else if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER) {
      successImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.ic_air_setup_done));
    } else {
      successImage.setImageDrawable(AppContext.getContext().getResources().getDrawable(R.drawable.humidifier_instructions));
    }

    Button btngetstarted = (Button) findViewById(R.id.btn_setupsuccess_getstarted);

    deviceNameEdit = (EditText) findViewById(R.id.device_name_edit_text);

    // The air purifier's default name is filled in, while other devices start with an empty field
    // and only a hint.
    if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER) {
      deviceNameEdit.setText(getString(R.string.air_purifier));
    }
    deviceNameEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
      }

      @Override
      public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // The toast appears once the 12th character is typed. A 12-character name still passes
        // onClick, which rejects only lengths above 12.
        if (deviceNameEdit.getText().toString().length() >= 12) {
          Toast.makeText(HumidifierConnectActivity.this, R.string.profile_name_max_characters, Toast.LENGTH_SHORT).show();
        } else if (deviceNameEdit.getText().toString().length() == 0) {
          if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.AIR_PURIFIER) {
            deviceNameEdit.setHint(getString(R.string.air_purifier));
          } else {
            deviceNameEdit.setHint(getString(R.string.humidifier));
          }
        }
      }

      @Override
      public void afterTextChanged(Editable editable) {
      }
    });

    btngetstarted.setOnClickListener(this);
    tvTitle.setText(getString(R.string.setup_device));
  }

  private void showSetupFailed() {
    setContentView(R.layout.setup_device_connected_to_humidifier_fail);

    FrameLayout imgBack = (FrameLayout) findViewById(R.id.device_setup_toolbar_frame_back);
    imgBack.setOnClickListener(this);
    TextView tvTitle = (TextView) findViewById(R.id.device_setup_toolbar_tv_title);
    TextView tvGetLog = (TextView) findViewById(R.id.tv_get_log);

    tvTitle.setText(getString(R.string.setup_device));
    // Only HUM1 devices with a known firmware version take part here. Version 10618 or later shows
    // the Get log button, and older firmware gets a non-dismissable message whose OK returns to
    // HumidifierSetupActivity.
    if (DeviceInfo.getInstance().getType() == DeviceInfo.DeviceType.HUM1 && firmwareVersion > 0) {
      if (firmwareVersion >= 10618) {
        tvGetLog.setVisibility(View.VISIBLE);
        tvGetLog.setOnClickListener(this);
      } else {
        tvGetLog.setVisibility(View.INVISIBLE);
        AppLog.debug(TAG, "Can't get log, Invalid firmware! Should upgrade!");
        new MessageDialog<Boolean>(this).setMessage(getString(R.string.fw_not_support_get_log_message))
            .setOkText(getString(R.string.ok))
            .setCallback(new ConfirmListener<Boolean>() {
              @Override
              public void onConfirm(Boolean data) {
                goToSetup(data);
              }

              @Override
              public void onCancel(Boolean data) {
              }

              void goToSetup(Boolean isConfirm) {
                Intent i = new Intent(HumidifierConnectActivity.this, HumidifierSetupActivity.class);
                startActivity(i);
                finish();
              }
            })
            .setDismissable(false).show();
      }
    }

    TextView tvFailedDes = (TextView) findViewById(R.id.tv_fail_des);
    // Picks the failure text from registerStatus. Status 1 names regId as not found on the server,
    // status 3 sets text only when the device is missing from the list, and -1 or any unlisted
    // value gets the generic failure text.
    switch (registerStatus) {
      case 0:
        tvFailedDes.setText("Unknown status");
        break;
      case 1:
        tvFailedDes.setText(getString(R.string.not_found_device_on_server, regId));
        break;
      case 2:
        tvFailedDes.setText("Device - " + regId + " is not registered yet with any User");
        break;
      case 4:
        tvFailedDes.setText("Device - " + regId + " is registered with other User");
        break;
      case 5:
        tvFailedDes.setText("Device - " + regId + " is deleted from account & ready for registration");
        break;
      case 3:
        if (!deviceInList) {
          tvFailedDes.setText("Device - " + regId + " is already registered with logged User.");
        }
        break;
      default:
        tvFailedDes.setText(getString(R.string.connected_to_device_fail));
    }
    TextView tvCancel = (TextView) findViewById(R.id.tv_cancel);
    // Cancel restarts setup in HumidifierSetupActivity and closes this screen.
    tvCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent i = new Intent(HumidifierConnectActivity.this, HumidifierSetupActivity.class);
        startActivity(i);
        finish();
      }
    });
  }

  /**
   * Starts the log-fetch attempt by raising the flag, showing the dialog and starting Hubble
   * discovery.
   */
  private void startConnecting() {
    try {
      waitingForConnection = true;
      connectingDialog.setMessage(getString(R.string.connecting));
      connectingDialog.show();
      ConnectivityService.getInstance2().findNearbyDevices3(ConnectionType.WI_FI_HUBBLE, 10000);
      // set timer stop after 90 seconds
      handler.removeCallbacks(connectTimeoutTask);
      handler.postDelayed(connectTimeoutTask, 90 * 1000);
    } catch (CodedException e) {
      // The exception is thrown before the timeout is posted, so only the dialog and the flag need
      // resetting here.
      AppLog.debug(TAG, "Exception while scanning for devices: " + e.toString());
      if (connectingDialog.isShowing()) {
        connectingDialog.dismiss();
      }
      waitingForConnection = false;
    }
  }

  @Override
  protected void onResume() {
    AppLog.debug(TAG, "+onResume");
    super.onResume();
    // The callback is registered on every resume and removed in onPause, so Hubble events reach
    // this activity only while it is in the foreground.
    ConnectivityService.getInstance2().registerDiscoveryCallback(ConnectionType.WI_FI_HUBBLE, this);
    // A log-fetch attempt that was pending at pause is started again, which also resets its 90 s
    // timeout.
    if (waitingForConnection) {
      startConnecting();
    }
  }

  @Override
  protected void onPause() {
    AppLog.debug(TAG, "onPause");
    super.onPause();
    ConnectivityService.getInstance2().unRegisterDiscoveryCallback(ConnectionType.WI_FI_HUBBLE);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Runs after super.onBackPressed so the slide-right animation replaces the default exit
    // transition, mirroring the slide-left entry set in onCreate.
    overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
  }

  @Override
  protected void onDestroy() {
    AppLog.logNavigation(TAG, "onDestroy");
    // Dismissing here keeps a showing dialog from outliving its window.
    if (connectingDialog != null && connectingDialog.isShowing()) {
      connectingDialog.dismiss();
    }
    // Removing the timeout stops it from touching the dialog after the activity is gone.
    handler.removeCallbacks(connectTimeoutTask);
    super.onDestroy();
  }

  @Override
  public void onConnectEvent(ConnectEvent event, RemoteDevice device) {
    AppLog.debug(TAG, "onConnectStatus " + event);
    // Only a Wi-Fi connect failure is handled. It returns to HumidifierSetupActivity on the UI
    // thread, because it shows a toast and starts an activity.
    if (event == ConnectEvent.WIFI_CONNECT_FAILURE) {
      runOnUiThread(() -> {
        Toast.makeText(HumidifierConnectActivity.this, getString(R.string.connection_failed), Toast.LENGTH_SHORT).show();
        Intent i = new Intent(HumidifierConnectActivity.this, HumidifierSetupActivity.class);
        startActivity(i);
        finish();
      });
    }
  }

  @Override
  public void onDeviceData(String devId, Object object, RemoteDevice remoteDevice) {

  }

  @Override
  public void onDevicesFound(List<RemoteDevice> devices) {
    // Log-fetch mode looks for the device whose address equals humidifierName exactly. The flag is
    // cleared whether or not it is found, so later scan results go back to filling the list.
    if (waitingForConnection) {
      AppLog.debug(TAG, "Selected device: " + humidifierName);
      RemoteDevice remoteDevice = null;
      for (RemoteDevice device : devices) {
        AppLog.debug(TAG, "Remote Device: " + device.getDeviceAddress());
        if (!TextUtils.isEmpty(device.getDeviceAddress()) && device.getDeviceAddress().equals(humidifierName)) {
          AppLog.debug(TAG, "Found device: " + device.getDeviceAddress());
          remoteDevice = device;
          break;
        }
      }

      waitingForConnection = false;

      if (remoteDevice != null) {
        // Discovery is stopped before connecting, and the log is sent to NetworkConstants.host
        // 2000 ms later, after the dialog is hidden.
        ConnectivityService.getInstance2().stopDiscoveryProcess2(ConnectionType.WI_FI_HUBBLE);
        ConnectivityService.getInstance2().connectDevice(ConnectionType.WI_FI_HUBBLE, remoteDevice);

        waitingForConnection = false;

        new Handler().postDelayed(() -> {
          connectingDialog.hide();
          SettingsActivity.sendDeviceLog(this, regId, false, NetworkConstants.host);
        }, 2000);
      } else {
        connectingDialog.hide();
        new MessageDialog<Boolean>(this).setMessage(getString(R.string.can_not_find_device))
            .setOkText(getString(R.string.ok))
            .show();
      }
      return;
    }

    // In list mode the devices are kept for the security lookup in showWifiList. Because the
    // adapter is always empty right after clear, the list layout is rebuilt on every batch, which
    // also stops the spinner.
    remoteDevices = devices;

    if (wifiListAdapter != null) {
      wifiListAdapter.clear();
    }
    if (wifiListAdapter.isEmpty()) {
      showWifiList();
    }
    if (devices.size() > 0) {
      for (RemoteDevice device : devices) {
        // Entries with a null address are skipped, and the rest are shown without quotes.
        if (device.getDeviceAddress() != null) {
          wifiListAdapter.add(device.getDeviceAddress().replace("\"", ""));
        }
      }
    }
    wifiListAdapter.notifyDataSetChanged();
  }

  @Override
  public void onConnectResult(ConnectResult connectResult) {
    AppLog.debug(TAG, "Config status: " + connectResult.name());
    // Only SUCCESS acts here, by dismissing configDialog; every other result is just logged.
    switch (connectResult) {
      case SUCCESS:
        if (configDialog != null) {
          configDialog.dismiss();
        }
        break;
      default:
        break;
    }
  }

  @Override
  public void onDiscoveryFinished() {
    AppLog.debug(TAG, "Device registering on server");
    /*Api to get status of device*/
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        retryCount = 0;
        waitBeforeStatusCheck();
      }
    }, 5000);

  }

  /**
   * Waits retryDelay seconds on an io thread before asking for the status. Both onNext and onError
   * go on to the request, so an Rx error does not stop the polling.
   */
  private void waitBeforeStatusCheck() {
    Observable.just(true)
        .observeOn(Schedulers.io())
        .subscribeOn(Schedulers.io())
        .delay(retryDelay, TimeUnit.SECONDS)
        .subscribe(new DisposableObserver<Boolean>() {
          @Override
          public void onNext(Boolean value) {
            waitDone(value);
          }

          public void waitDone(Boolean value) {
            requestRegistrationStatus();
          }

          @Override
          public void onError(Throwable e) {
            AppLog.error(TAG, e.getMessage());
            requestRegistrationStatus();
          }

          @Override
          public void onComplete() {

          }
        });
  }

  /**
   * Status 3 ("Done") and status 1 ("udid_not_found") move straight to the device-list stage. Any
   * other status, or an error, retries until retryCount reaches 30. For example, if the server
   * keeps answering 2, there are 31 requests before checkDeviceList is called with
   * registrationResult still null.
   */
  private void requestRegistrationStatus() {
    final String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
    AppLog.debug(TAG, "check status device count : " + retryCount);
    AuthTokenRequest authTokenRequest = new AuthTokenRequest(apiKey, regId);
    DeviceManager.getInstance(getApplicationContext()).checkStatusWithTimeout(authTokenRequest,
        5,
        response -> {
          registerStatus = response.getStatus();
          AppLog.debug(TAG, "Device registration status:" + registerStatus);
          switch (registerStatus) {
            case 3:
              registrationResult = "Done";
              retryCount = 0;
              checkDeviceList(registrationResult);
              break;
            case 1:
              registrationResult = "udid_not_found";
              AppLog.error(TAG, "Device was not added to MASTER DB: %s", regId);
              retryCount = 0;
              checkDeviceList(registrationResult);

              break;
            default: {
              if(retryCount < maxRetryCount){
                retryCount++;
                waitBeforeStatusCheck();
              }else{
                retryCount = 0;
                checkDeviceList(registrationResult);
              }
            }
              break;
          }
        },
        error -> {
          AppLog.debug(TAG, "status fail: " + error.getMessage());
          if (retryCount < maxRetryCount) {
            retryCount++;
            waitBeforeStatusCheck();
          } else {
            // Only the error path sets "Failed". When retries run out in the default branch, the
            // previous value is passed on instead.
            registrationResult = "Failed";
            retryCount = 0;
            checkDeviceList(registrationResult);
          }
        }
    );
  }

  /**
   * Resets deviceInList, then waits retryDelay seconds on an io thread before checking. retryCount
   * is left as it is, so retries from retryOrFinish keep counting toward the limit.
   */
  private void checkDeviceList(String status) {
    if (TextUtils.isEmpty(status)) {
      status = "Failed";
    }
    AppLog.debug(TAG, "Check device list: " + status);
    deviceInList = false;
    Observable.just(status)
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .delay(retryDelay, TimeUnit.SECONDS)
        .subscribe(new DisposableObserver<String>() {
          @Override
          public void onNext(String value) {
            processStatus(value);
          }

          public void processStatus(String status) {
            if(TextUtils.isEmpty(status)){
              status = "Failed";
            }
            AppLog.debug(TAG, "status : " + status);
            try {
              // "udid_not_found" skips the list request and reports failure at once, with
              // deviceInList still false. Every other status, "Failed" included, still queries the
              // list, so a device can succeed even after status polling failed.
              if (!status.equals("udid_not_found")) {
                AppLog.debug(TAG, "Check device list count : " + retryCount);
                final String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
                AuthTokenRequest authTokenRequest = new AuthTokenRequest(apiKey, regId);
                // The MAC compared against the list is derived from regId, and it is stored in
                // deviceAddr, which onClick later passes to the reboot scheduler.
                deviceAddr = CommonUtils.getInstance().extractDeviceId(regId);
                DeviceManager.getInstance(getApplicationContext()).getDevices(authTokenRequest,
                    response -> {
                      for (com.jalbebex.framework.api.response.DeviceInfo deviceDetail : response.getData()) {
                        AppLog.debug(TAG, "Device Name: " + deviceDetail.getName() + "-Device Addr: " + deviceDetail.getMacAddress());
                        if (deviceDetail.getMacAddress().equals(deviceAddr)) {
                          AppLog.debug(TAG, deviceAddr + " in device list");
                          deviceInList = true;
                          break;
                        }
                      }
                      retryOrFinish();
                    },
                    error -> {
                      AppLog.debug(TAG, error.getMessage());
                      retryOrFinish();
                    }
                );
              } else {
                onRegistrationResult(deviceInList);
              }

            } catch (IllegalArgumentException e) {
              AppLog.error(TAG, e.getMessage());
              retryOrFinish();
            }
          }

          @Override
          public void onError(Throwable e) {
            AppLog.error(TAG, e.getMessage());
            retryOrFinish();
          }

          @Override
          public void onComplete() {
          }
        });
  }

  /**
   * Retries the list check until the device is found or 30 retries are used up. For example, if
   * the device first appears on the third request, retryCount reaches 2 and the success screen
   * follows.
   */
  private void retryOrFinish(){
    if(!deviceInList && retryCount < maxRetryCount){
      retryCount++;
      checkDeviceList(registrationResult);
    }else{
      onRegistrationResult(deviceInList);
    }
  }

  /**
   * Skipped if the activity is already finishing. On the UI thread it stops the spinner and shows
   * either the naming screen or the failure screen, and a failure also logs the current Wi-Fi
   * state.
   */
  private void onRegistrationResult(boolean deviceInList) {
    if (!isFinishing()) {
      runOnUiThread(() -> {
        AppLog.debug(TAG, "Online : " + deviceInList);
        if (animImage != null) {
          animImage.clearAnimation();
        }
        if (deviceInList) {
          AppLog.debug(TAG, "Device registered " + humidifierName);
          showSetupSuccess();
        } else {
          AppLog.debug(TAG, "Error in server response");
          // Keeps status 1 so the failure screen can name regId as not found. Any other status
          // falls back to the generic text.
          if(registerStatus != 1) {
            registerStatus = -1;
          }
          showSetupFailed();
          logWifiInfo();
        }
      });
    }
  }

  /**
   * The dialog can only be closed with OK, and the typed name is left in the field for the user to
   * edit.
   */
  private void showInvalidNameDialog() {
    AlertDialog.Builder invalidNameDialog = new AlertDialog.Builder(this);

    invalidNameDialog.setTitle(R.string.title_device_name_invalid);
    invalidNameDialog.setMessage(R.string.name_device_invalid);

    invalidNameDialog.setCancelable(false)
        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
          }
        });
    AlertDialog alert = invalidNameDialog.create();
    alert.show();
  }

  /**
   * Diagnostics only: logs, at error level, either the connected SSID or why none is available.
   */
  public void logWifiInfo(){
    ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo ni = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    // No Wi-Fi network information means there is nothing to report, so the method logs that and
    // stops.
    if(ni == null){
      AppLog.error(TAG, "Network information is null now");
      return;
    }
    if(ni.isConnected()){
      WifiManager wifiManager = (WifiManager) AppContext.getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      if(wifiInfo != null) {
        AppLog.error(TAG, "Current SSID: %s", wifiInfo.getSSID());
      }else {
        AppLog.error(TAG, "Current connection information is null");
      }
    }else{
      AppLog.error(TAG, "Network is not connected now");
    }
  }

  /**
   * This is the activity result function
   * @param requestCode requestCode
   * @param resultCode resultCode
   * @param data data
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    AppLog.debug(TAG, "request code: " + requestCode + ", result code: " + resultCode);
    // Request code 0 triggers back navigation with the slide animation, whatever the result code;
    // other codes are ignored.
    switch (requestCode) {
      case 0:
        onBackPressed();
        break;
      default:
        break;
    }
  }
}
