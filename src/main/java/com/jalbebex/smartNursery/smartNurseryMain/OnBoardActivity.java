/*
 * Hosts one device detail screen, chosen by the prefix of the device id in the launching intent,
 * and hands that id, name and timezone to the chosen fragment as arguments. While in the
 * foreground it registers with the default EventBus. When a MAC was supplied, it also asks the
 * MQTT session manager for the device's properties. It listens on the local broadcast manager for
 * air filter change broadcasts and passes them to the first fragment type only. Registrations come
 * in pairs: the receiver is registered in onResume and unregistered in onPause, and the EventBus
 * registration made in onResume is undone in onStop.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Window;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.notification.HubbleNotification;
import com.jalbebex.smartNursery.airPurifier.detail.AirPurifierFragment;
import com.jalbebex.smartNursery.humidifier.detail.HumidifierV2Fragment;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.mqtt.SessionEvent;
import com.jalbebex.smartnursery.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OnBoardActivity extends BaseActivity {


    /**
     * Set only when the first id prefix branch in onCreate runs, so the filter change receiver
     * forwards to it only in that case.
     */
    private HumidifierControlFragment onBoardFragment;
    private String deviceId;
    /**
     * Stays 0 when the intent carries no timezone extra, and that 0 is then passed on to the
     * fragment.
     */
    private float deviceTimezone;
    private String deviceName;
    private String deviceMac;
    private boolean isAirPurifier = false;
    private HumidifierV2Fragment airFragment;
    private AirPurifierFragment airPurifierFragment;
    /**
     * Holds the transaction built by whichever prefix branch matched in onCreate; it is committed
     * right after the branches.
     */
    private FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation(OnBoardActivity.class.getSimpleName(),"onCreate");
        // Must run before setContentView, as it does here, because a window feature cannot be
        // requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.activity_onboard);

        // Each extra is read only if present, so a missing one leaves its field at the default:
        // null, 0 or false.
        if (getIntent().hasExtra("device_id")) {
            deviceId = getIntent().getStringExtra("device_id");
        }

        if (getIntent().hasExtra("device_name")) {
            deviceName = getIntent().getStringExtra("device_name");
        }

        if (getIntent().hasExtra("device_mac")) {
            deviceMac = getIntent().getStringExtra("device_mac");
        }

        if (getIntent().hasExtra("device_timezone")) {
            deviceTimezone = getIntent().getFloatExtra("device_timezone", 0);
        }

        if (getIntent().hasExtra("is_air_purifier")) {
            isAirPurifier = getIntent().getBooleanExtra("is_air_purifier", false);
        }

        // The same bundle goes to whichever fragment is chosen below. The id and name use keys
        // ending in _key, while the timezone reuses the intent's key.
        Bundle bundle = new Bundle();
        bundle.putString("device_id_key", deviceId);
        bundle.putString("device_name_key", deviceName);
        bundle.putFloat("device_timezone", deviceTimezone);


        // The id prefix picks the fragment: the first prefix gets HumidifierControlFragment, the
        // second HumidifierV2Fragment and the third AirPurifierFragment. Each replaces the
        // container content, tagged with this activity's simple class name.
        if (deviceId.startsWith("070008")) {

            onBoardFragment = new HumidifierControlFragment();
            onBoardFragment.setArguments(bundle);
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.on_board_container, onBoardFragment, OnBoardActivity.class.getSimpleName());
        } else if (deviceId.startsWith("070013")) {

            airFragment = new HumidifierV2Fragment();
            airFragment.setArguments(bundle);
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.on_board_container, airFragment, OnBoardActivity.class.getSimpleName());


        } else if (deviceId.startsWith("070014")) {

            airPurifierFragment = new AirPurifierFragment();
            airPurifierFragment.setArguments(bundle);
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.on_board_container, airPurifierFragment, OnBoardActivity.class.getSimpleName());

        }


        // Commits whichever transaction the matched branch built.
        fragmentTransaction.commit();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The guard avoids registering twice when onResume runs again after onPause without an
        // onStop in between; EventBus rejects a second registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Requested again on every resume, and skipped when the intent had no MAC.
        if (deviceMac != null) {
            MqttSessionManager.getInstance().requestDeviceProperties(deviceMac);
        }

        registerFilterReceiver();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerFilterReceiver in onResume, so the receiver is active only while the
        // activity is resumed.
        if (filterChangeReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(filterChangeReceiver);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Undoes the registration made in onResume.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation(OnBoardActivity.class.getSimpleName(),"onDestroy");
        super.onDestroy();

    }

    /**
     * back button pressed action
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("device","070013");
        super.onBackPressed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSessionEvent(SessionEvent event) {
        // Nothing to handle; a subscriber method is needed to register with the event bus.
    }

    /**
     * Listens for the air filter change action only, through the app-local LocalBroadcastManager
     * rather than system-wide broadcasts.
     */
    private void registerFilterReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_air_filter_change");
        LocalBroadcastManager.getInstance(this).registerReceiver(filterChangeReceiver, intentFilter);
    }

    /**
     * Created as a field initializer, so it already exists when onResume first registers it.
     */
    private BroadcastReceiver filterChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                HubbleNotification notification = intent.getParcelableExtra("extra_data_notification");
                // Only notifications of type 61 are acted on, and only when
                // HumidifierControlFragment is the one showing; the other fragments get no
                // callback.
                if (notification != null && notification.getType() == 61) {
                    if (onBoardFragment != null) {
                        onBoardFragment.onAirFilterChanged();
                    }
                }
            }
        }
    };


}
