/*
 * Routes thermometer UI callbacks to screens: each selection callback sets the title, calls
 * prepareNavigation and shows a new fragment built from the device or profile. It also hooks into
 * the measurement flow of BLEListenActivity. A synced result leads to onHelpRequested, which shows
 * a single sync dialog until onRefresh clears the isSyncing flag. A non-synced result leads to
 * onDeviceConnected, which shows or updates the live reading fragment after 250 ms.
 */
package com.jalbebex.smartNursery.thermometer.base;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.jalbebex.framework.core.connectivityManager.thermo.ThermoBleManager;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.smartNursery.callbacks.IconStateListener;
import com.jalbebex.smartNursery.smartNurseryMain.MainScreenHelper;
import com.jalbebex.smartNursery.thermometer.fragments.DeviceSettingFragment;
import com.jalbebex.smartNursery.thermometer.fragments.profile.AddProfileFragment;
import com.jalbebex.smartNursery.thermometer.fragments.profile.ChooseProfileFragment;
import com.jalbebex.smartNursery.thermometer.fragments.profile.CreateProfileFragment;
import com.jalbebex.smartNursery.thermometer.fragments.profile.EditProfileFragment;
import com.jalbebex.smartNursery.thermometer.fragments.profile.ProfileFragment;
import com.jalbebex.smartNursery.thermometer.fragments.profile.ProfileReadingHistoryFragment;
import com.jalbebex.smartNursery.thermometer.fragments.reading.LiveReadingFragment;
import com.jalbebex.smartNursery.thermometer.fragments.reading.ProfileReadingFragment;
import com.jalbebex.smartNursery.thermometer.fragments.reading.RecentReadingFragment;
import com.jalbebex.smartNursery.thermometer.fragments.reading.SyncReadingDialogFragment;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.thermometer.util.BackStackUtil;
import com.jalbebex.smartnursery.R;

public abstract class ThermoSupportedActivity extends BLEListenActivity implements
        IconStateListener, MainScreenHelper.Callback, RecentReadingFragment.OnProfileSelectedListener {

    protected TextView textView;
    /**
     * Carries the delayed live-reading update; its pending posts are removed in onDestroy.
     */
    private Handler uiHandler = new Handler();
    private SyncReadingDialogFragment syncReadingFragment;
    private boolean isSyncing;
    private LiveReadingFragment liveReadingFragment;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDeviceSelected(ThermometerDevice device, int actionId) {
        setScreenTitle(getString(R.string.choose_profile));
        prepareNavigation();
        showFragmentWithTitle(ChooseProfileFragment.newInstance(device, actionId), getString(R.string.choose_profile));
    }

    @Override
    public void onDeviceRemoved(ThermometerDevice device, int actionId) {
        setScreenTitle(getString(R.string.create_profile));
        prepareNavigation();
        showFragmentWithTitle(CreateProfileFragment.newInstance(device, actionId), getString(R.string.create_profile));
    }

    @Override
    public void onProfileSelected(ThermoProfile profile) {
        // If the profile screen on top already shows the same profile id, nothing changes. A
        // different profile is popped first, so profile screens do not pile up.
        Fragment fragment = BackStackUtil.getTopFragment(getSupportFragmentManager());
        if (fragment instanceof ProfileFragment) {
            ProfileFragment profileFragment = (ProfileFragment) fragment;
            ThermoProfile currentProfile = profileFragment.getProfile();
            if (currentProfile != null && currentProfile.getId() == profile.getId()) {
                return;
            } else {
                onBackPressed();
            }
        }
        setScreenTitle(getString(R.string.profile_name, profile.getName()));
        prepareNavigation();
        showFragmentWithTitle(ProfileFragment.newInstance(profile), getString(R.string.profile_name, profile.getName()));
    }

    @Override
    public void onProfileDeleted(ThermoProfile profile) {
        setScreenTitle(getString(R.string.reading_history));
        prepareNavigation();
        showFragmentWithTitle(ProfileReadingHistoryFragment.newInstance(profile), getString(R.string.reading_history));
    }

    @Override
    public void onDeviceAdded(ThermometerDevice device) {
        // Connects directly by the stored MAC address instead of waiting for a search result.
        ThermoBleManager.getInstance().connectAddress(device.getFormattedMacAddress());
    }

    @Override
    public void onProfileEdited(ThermoProfile profile) {
        setScreenTitle(getString(R.string.profile_name, profile.getName()));
        prepareNavigation();
        showFragmentWithTitle(EditProfileFragment.newInstance(profile), getString(R.string.profile_name, profile.getName()));
    }

    @Override
    public int getLayoutResId() {
        // Returning 0 makes ButterKnifeSupportActivity skip setContentView and view binding.
        return 0;
    }

    @Override
    public void onHelpRequested() {
        // Only one dialog shows per sync: further synced results are ignored until onRefresh
        // resets the flag. The fragment is created once and reused.
        if (!isSyncing) {
            isSyncing = true;
            if (syncReadingFragment == null) {
                syncReadingFragment = SyncReadingDialogFragment.newInstance();
            }
            showDefaultDialog(syncReadingFragment);
        }
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // The flag is cleared after the base logging, so the next synced result can open the
        // dialog again.
        isSyncing = false;
    }

    @Override
    public void onReleaseConnectionRequested() {
        releaseBLEConnection();
    }

    @Override
    public void onConnectStateChanged(boolean isConnect) {
    }

    @Override
    public void onIgnore() {
    }

    @Override
    public int getIconState() {
        return 0;
    }

    @Override
    public void onDeviceSettingsSelected(ThermometerDevice device) {
        setScreenTitle(getString(R.string.settings));
        prepareNavigation();
        showFragmentWithTitle(DeviceSettingFragment.newInstance(device), getString(R.string.settings));
    }

    @Override
    protected void onDeviceConnected(RemoteDevice device) {
        super.onDeviceConnected(device);
        // The stored device is looked up before the delay and captured by the posted task.
        ThermometerDevice myDevice = ThermoProfileRepository.getDeviceByMacAddress(device.getDeviceAddress());
        // After 250 ms, a fragment that is still added only receives the new device. A fragment
        // that was never created or is no longer added is replaced by a new one, which is then
        // shown.
        uiHandler.postDelayed(() -> {
            if (liveReadingFragment == null) {
                liveReadingFragment = LiveReadingFragment.newInstance(myDevice);
                showFragment(liveReadingFragment);
            } else {
                if (liveReadingFragment.isAdded()) {
                    liveReadingFragment.setDevice(myDevice);
                } else {
                    liveReadingFragment = LiveReadingFragment.newInstance(myDevice);
                    showFragment(liveReadingFragment);
                }
            }
        }, 250);
    }

    @Override
    public void onRecentReadingSelected(ThermometerDevice device) {
        setScreenTitle(getString(R.string.recent_reading));
        prepareNavigation();
        showFragmentWithTitle(RecentReadingFragment.newInstance(device), getString(R.string.recent_reading));
    }

    @Override
    public void onAddProfileSelected(ThermometerDevice device) {
        setScreenTitle(getString(R.string.add_profile));
        prepareNavigation();
        showFragmentWithTitle(AddProfileFragment.newInstance(device), getString(R.string.add_profile));
    }

    @Override
    public void onProfileReadingSelected(ThermometerDevice device, ThermoProfile profile) {
        setScreenTitle(getString(R.string.profile_reading));
        prepareNavigation();
        showFragmentWithTitle(ProfileReadingFragment.newInstance(device, profile), getString(R.string.profile_reading));
    }
}
