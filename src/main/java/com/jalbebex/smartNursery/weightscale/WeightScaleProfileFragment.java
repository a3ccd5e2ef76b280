/*
 * Lists the profiles stored for one scale device and keeps the list in step with server sync. The
 * device registration id comes from the arguments, and profiles are loaded from
 * ScaleProfileDatabase by login email and that id. A ProfileSyncManager is started when the view
 * is built, and its callbacks go to syncListener, which reloads the list and toggles the empty
 * view. The floating buttons depend on the host: ScaleProfilesActivity gets an expandable menu
 * plus a one-time hint overlay, and any other host gets a single add-profile button. Device
 * removal notifications arrive through EventBus, but only between onStart and onStop.
 */
package com.jalbebex.smartNursery.weightscale;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.model.DeviceProfile;
import com.jalbebex.smartNursery.adapter.ItemSpacingDecoration;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.songs.ScaleProfileDatabase;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.profilesync.ProfileSyncListener;
import com.jalbebex.smartNursery.profilesync.ProfileSyncManager;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryMainActivity;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.weightscale.adapter.ProfileLayoutAdapter;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment showing the list of scale profiles.
 *
 */
public class WeightScaleProfileFragment extends Fragment implements
        View.OnClickListener {
    private static final String TAG = "ScaleProfileActivity";
    private RelativeLayout fabBackground;
    private FloatingActionsMenu fabMenu;
    private FloatingActionButton addDeviceButton;
    private FloatingActionButton addProfileButton;
    private FloatingActionButton scanWeightsButton;
    private FloatingActionButton addProfileFab;

    private RecyclerView profileRecyclerView;
    private ProfileSyncManager syncManager;
    private BluetoothAdapter bluetoothAdapter;
    private ProfileItem scaleDevice;
    private Collection<ProfileItem> scaleDevices;
    private ScaleProfileDatabase profileRepository;
    /**
     * Replaced as a whole on each reload rather than edited in place. The adapter receives the new
     * list through setProfiles.
     */
    List<DeviceProfile> profiles;

    ProfileLayoutAdapter profileAdapter;
    private String apiKey, loginName, loginEmail;
    /**
     * Stays null when the fragment has no arguments. It is passed to every getAllProfiles call and
     * forms part of the "Scale_mode_" preference key.
     */
    String deviceId = null;

    private LinearLayout helpMoreLayout;
    private LinearLayout helpScanReadingsLayout;
    private LinearLayout helpAddProfileLayout;
    private RelativeLayout hintLayout;
    private TextView skipText;

    /**
     * The "HINT_SCREEN" file holds the "Hint_ScaleProfileFragment" flag, which defaults to true.
     * It is cleared by the skip text or the back key while the hint is visible.
     */
    private SharedPreferences hintPrefs;
    private SharedPreferences.Editor hintPrefsEditor;

    private TextView emptyView;
    private ImageView modeImage;

    private SwipeRefreshLayout swipeRefreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation(TAG, "onCreate");

        Bundle publicBundle = getArguments();

        MqttSessionManager mqttSession = MqttSessionManager.getInstance();
        scaleDevices = mqttSession.getDevices();
        // Mode 0 is Context.MODE_PRIVATE.
        hintPrefs = getActivity().getSharedPreferences("HINT_SCREEN", 0);
        hintPrefsEditor = hintPrefs.edit();
        apiKey = SharedPreferenceManager.getInstance().getString(
                "api_key", null);
        loginName = SharedPreferenceManager.getInstance().getString(
                "login_name", "");
        loginEmail = SharedPreferenceManager.getInstance().getString(
                "login_email", "");
        if (publicBundle != null) {
            deviceId = publicBundle.getString("DEVICE_ID", null);
            // DEVICE_ID is the registration id; getDevice takes the MAC, getDeviceById the registration id
            scaleDevice = mqttSession.getDeviceById(deviceId);
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_showscaleprofile, container, false);

        emptyView = (TextView) rootView.findViewById(R.id.empty_view);

        profileRecyclerView = (RecyclerView) rootView
                .findViewById(R.id.rv_showScaleProfile);

        profileRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Converts 75 dp to pixels so the item spacing looks the same across screen densities.
        ItemSpacingDecoration itemDecoration = new ItemSpacingDecoration(dpToPx(75));
        profileRecyclerView.addItemDecoration(itemDecoration);


        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeToRefresh);

        // A sync starts every time the view is created. syncListener checks profileAdapter for
        // null, so a completion arriving before the adapter is created below is ignored.
        syncManager = new ProfileSyncManager(apiKey,
                loginEmail, syncListener);
        syncManager.startSync();

        fabBackground = (RelativeLayout) rootView.findViewById(R.id.profilefab_background);
        fabMenu = (FloatingActionsMenu) rootView.findViewById(R.id.profilefloatingButtonParent);
        addDeviceButton = (FloatingActionButton) rootView.findViewById(R.id.profilefloatingButtonAddDevice);

        helpMoreLayout = (LinearLayout) rootView.findViewById(R.id.llayout);
        hintLayout = (RelativeLayout) rootView.findViewById(R.id.rllayout);
        helpAddProfileLayout = (LinearLayout)
                rootView.findViewById(R.id.help_addprofile);
        helpScanReadingsLayout = (LinearLayout)
                rootView.findViewById(R.id.help_scanReadings);
        skipText = (TextView) rootView.findViewById(R.id.txtskip);

        hintLayout.setOnClickListener(this);
        skipText.setOnClickListener(this);

        modeImage = (ImageView) rootView.findViewById(R.id.mode_image);
        updateModeImage();

        addProfileButton = (FloatingActionButton) rootView
                .findViewById(R.id.profilefloatingButtonAddPrfoile);
        scanWeightsButton = (FloatingActionButton) rootView
                .findViewById(R.id.profilefloatingButtonScanWeights);
        addProfileFab = (FloatingActionButton) rootView.findViewById(R.id.add_profile_floating_button);

        // The host activity decides which floating buttons appear. Only the expandable menu wires
        // up add device, scan weights and add profile.
        if (getActivity() instanceof ScaleProfilesActivity) {
            fabMenu.setVisibility(View.VISIBLE);
            addProfileFab.setVisibility(View.GONE);
            fabMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                @Override
                public void onMenuExpanded() {
                    fabBackground.setVisibility(View.VISIBLE);
                }

                @Override
                public void onMenuCollapsed() {
                    fabBackground.setVisibility(View.GONE);
                }
            });

            // Returning false collapses an open menu on any touch of the dimmed background without
            // consuming the touch.
            fabBackground.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (fabMenu.isExpanded()) {
                        fabMenu.collapse();
                    }
                    return false;
                }
            });

            addDeviceButton.setOnClickListener(this);
            scanWeightsButton.setOnClickListener(this);
            addProfileButton.setOnClickListener(this);
        } else {
            fabMenu.setVisibility(View.GONE);
            addProfileFab.setVisibility(View.VISIBLE);

            addProfileFab.setOnClickListener(this);
        }

        // If a sync is already running, only a toast is shown. Otherwise a new sync starts and the
        // list is hidden until onSyncComplete with a null id, or onSyncError, stops the refresh
        // and shows it again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (syncManager.isSyncInProgress()) {
                    Toast.makeText(getActivity(), "Sync is in progress",
                            Toast.LENGTH_SHORT).show();
                } else {
                    syncManager.startSync();
                    swipeRefreshLayout.setVisibility(View.VISIBLE);
                    profileRecyclerView.setVisibility(View.GONE);
                }
            }
        });

        profileRepository = ScaleProfileDatabase.getInstance();

        profiles = new ArrayList<>();
        // The empty ArrayList made above is discarded and replaced by the repository result.
        profiles = profileRepository.getAllProfiles(SharedPreferenceManager.getInstance().getString("login_email",
                null), deviceId);
        profileAdapter = new ProfileLayoutAdapter(getActivity(), profiles);
        profileRecyclerView.setAdapter(profileAdapter);

        if(getActivity() instanceof ScaleProfilesActivity) {
            // The hint runs only while its preference flag is true. The menu is expanded first so
            // its buttons sit at their expanded positions when the delayed task measures them.
            if (hintPrefs.getBoolean("Hint_ScaleProfileFragment", true)) {
                fabMenu.expand();
                if (profiles.size() > 0) {
                    // Position the hint overlays next to the first item and the menu buttons once laid out
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hintLayout.setVisibility(View.VISIBLE);

                            int[] locationMore = new int[2];
                            int[] locationAddProfile = new int[2];
                            int[] locationScanning = new int[2];

                            profileRecyclerView.getChildAt(0).findViewById(R.id.imageViewDashboardMore)
                                    .getLocationOnScreen(locationMore);
                            int widthMore = profileRecyclerView.getChildAt(0).findViewById(R.id.imageViewDashboardMore).getWidth();
                            int heightMore = profileRecyclerView.getChildAt(0).findViewById(R.id.imageViewDashboardMore).getHeight();

                            helpMoreLayout.setVisibility(View.VISIBLE);
                            // The "more" hint sits left of the first row's more icon. For example,
                            // an icon at x = 900 with width 48 gives a translation of 900 − 48 −
                            // 30 = 822.
                            helpMoreLayout.setTranslationX((float) locationMore[0] - (widthMore) - 30);
                            helpMoreLayout.setTranslationY((float) (20));

                            addProfileButton.getLocationOnScreen(locationAddProfile);
                            scanWeightsButton.getLocationOnScreen(locationScanning);

                            int widthAddProfile = addProfileButton.getWidth();
                            int heightAddProfile = addProfileButton.getHeight();
                            int widthScanning = scanWeightsButton.getWidth();
                            int heightScanning = scanWeightsButton.getHeight();

                            // Each hint is placed two button widths left of and two button heights
                            // above its button. For example, a 56 px button at (950, 1600) gives
                            // (838, 1488).
                            helpScanReadingsLayout.setTranslationX((float) locationScanning[0] - (widthScanning * 2));
                            helpScanReadingsLayout.setTranslationY((float) (locationScanning[1] - (heightScanning * 2)));
                            helpAddProfileLayout.setTranslationX((float) locationAddProfile[0] - (widthAddProfile * 2));
                            helpAddProfileLayout.setTranslationY((float) (locationAddProfile[1] - (heightAddProfile * 2)));

                        }
                    }, 1000);
                }
            }
        }

        return rootView;
    }

    private void updateModeImage() {
        // The mode is stored per device. The default of −1, or any value other than 0 or 1, clears
        // the image.
        int babyMotherMode = SharedPreferenceManager.getInstance().getInt("Scale_mode_" + deviceId, -1);
        if (babyMotherMode == 0) {
            modeImage.setImageResource(R.drawable.normalmode_readings);
        } else if (babyMotherMode == 1) {
            modeImage.setImageResource(R.drawable.babymothermode_readings);
        } else {
            modeImage.setImageDrawable(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view is made focusable and given focus so its key listener receives the back key.
        if (getView() != null) {
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Back while the hint is visible dismisses it for good and consumes the event.
                    // In every other case it returns false, so the activity handles the key.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (hintLayout.getVisibility() == View.VISIBLE) {
                            hintPrefsEditor.putBoolean("Hint_ScaleProfileFragment", false).commit();
                            hintLayout.setVisibility(View.GONE);

                            fabMenu.collapse();

                            return true;
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so removal events are delivered only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation(TAG, "onDestroy");
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification message) {
        Log.e(TAG, "RemovalEvent received. regId=" + message.getTitle());
        if (message.getTitle() != null && deviceId != null
                && deviceId.equals(message.getTitle())) {
            if (getActivity() != null) {
                Toast.makeText(getActivity(),
                        getString(R.string.removed_device_message,
                                message.getMessage()),
                        Toast.LENGTH_LONG).show();
                Intent homeActivityInent = new Intent(getActivity(), DashBoardActivity.class);
                startActivity(homeActivityInent);
                return;
            }
        }
    }

    /**
     * Initialised with the instance, so it already exists when onCreateView hands it to
     * ProfileSyncManager.
     */
    ProfileSyncListener syncListener = new ProfileSyncListener() {
        @Override
        public void onSyncComplete(String profileId) {
            Log.i(TAG, "onProfileDataChanged");
            if (profileAdapter != null) {
                Log.i(TAG, "onProfileDataChanged inside ");

                String login_email = SharedPreferenceManager.getInstance().getString(
                        "login_email", null);
                if (login_email != null) {
                    profiles = profileRepository.getAllProfiles(login_email, deviceId);
                    profileAdapter.setProfiles(profiles);
                    // A non-null profileId refreshes only the row whose getProfileId matches. A
                    // null id means a full sync, which also ends pull-to-refresh and redraws every
                    // row.
                    if (profileId != null) {
                        for (int i = 0; i < profiles.size(); i++) {
                            if (profiles.get(i).getProfileId().equals(profileId)) {
                                profileAdapter.notifyItemChanged(i);
                                break;
                            }
                        }
                    } else {
                        if (swipeRefreshLayout != null) {
                            if (swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                                profileRecyclerView.setVisibility(View.VISIBLE);
                            }
                        }
                        profileAdapter.notifyDataSetChanged();
                    }
                    // The empty view and the list are shown alternately, depending on whether the
                    // reloaded list has any profiles.
                    if (profiles.isEmpty()) {
                        profileRecyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        profileRecyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onSyncError() {
            // Nothing is shown once the activity is gone or finishing. The list is not reloaded
            // here, so the previously loaded profiles stay on screen.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (!MqttSessionManager.getInstance().isInternetConnected()) {
                    Toast.makeText(getActivity(),
                            "Internet connection was down",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(),
                            R.string.profile_sync_error, Toast.LENGTH_SHORT)
                            .show();
                }
                if (swipeRefreshLayout != null) {
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                        profileRecyclerView.setVisibility(View.VISIBLE);
                    }
                }
                profileAdapter.notifyDataSetChanged();
                if (profiles.isEmpty()) {
                    profileRecyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    profileRecyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onImageSaved(String profile_id) {
            Log.d(TAG, "onProfileImageChanged" + profile_id);
            // Reloads the list to find the row position for profile_id, then updates only that
            // row's image.
            profiles = profileRepository.getAllProfiles(SharedPreferenceManager.getInstance()
                    .getString("login_email", null), deviceId);
            for (int i = 0; i < profiles.size(); i++) {
                if (profiles.get(i).getProfileId().equals(profile_id)) {

                    // findViewHolderForAdapterPosition returns null when that row is not currently
                    // laid out, and then nothing is updated here.
                    GraphViewHolder holder = (GraphViewHolder)
                            profileRecyclerView.findViewHolderForAdapterPosition(i);
                    Log.d(TAG, "GraphViewHolder: " + holder);
                    if (holder != null) {
                        holder.setProfileImage(profiles.get(i).tag,
                                profiles.get(i).getImagePath());
                    }
                    break;
                }
            }
        }
    };

    /**
     * The result is truncated toward zero. For example, 75 dp at density 2.0 gives 150 px, and at
     * density 1.33 gives 99 px.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);
        return px;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profilefloatingButtonAddDevice: {
                Intent addDeviceIntent = new Intent(getActivity(), SmartNurseryMainActivity.class);
                startActivity(addDeviceIntent);
                fabMenu.collapse();
                break;
            }
            case R.id.profilefloatingButtonAddPrfoile:
            case R.id.add_profile_floating_button: {
                // Reloads the profiles, then opens ProfileManagerActivity with this device id and
                // the "SCALE_DASHBOARD" origin, using request code 1001.
                profiles = profileRepository
                        .getAllProfiles(SharedPreferenceManager
                                .getInstance().getString("login_email", null), deviceId);
                Intent manageProfileIntent = new Intent(getActivity(), ProfileManagerActivity.class);
                manageProfileIntent.putExtra("DEVICE_ID",
                        deviceId);
                manageProfileIntent.putExtra("ORIGIN", "SCALE_DASHBOARD");
                startActivityForResult(manageProfileIntent, 1001);
                // The menu is collapsed only when it is shown. With the single add-profile button
                // it is gone.
                if(fabMenu.getVisibility() == View.VISIBLE) {
                    fabMenu.collapse();
                }
                break;
            }
            case R.id.profilefloatingButtonScanWeights: {
                ProfileItem profileItem = scaleDevice;
                // When Bluetooth is off, the system enable prompt is started from the activity
                // with request code 0, and the readings screen is not opened.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    getActivity().startActivityForResult(enableBtIntent, 0);
                } else {
                    // A string stored under the device registration id decides the route: if
                    // present, WeightsReadingActivity opens with the id, name and MAC address; if
                    // absent, ScaleInstructionsActivity opens.
                    String readings = SharedPreferenceManager.getInstance().getString(
                            profileItem
                                    .getDevice().getRegistrationId(), null);
                    if (readings != null) {
                        Intent readingsIntent = new Intent(getActivity(), WeightsReadingActivity.class);
                        readingsIntent.putExtra("DEVICE_ID",
                                profileItem.getDevice().getRegistrationId());
                        readingsIntent.putExtra("DEVICE_NAME", profileItem
                                .getDevice().getName());
                        String macId = profileItem
                                .getDevice().getMacAddress();
                        // Puts a colon after every pair of characters except the last pair. For
                        // example, "A1B2C3" becomes "A1:B2:C3".
                        macId = macId.replaceAll("..(?!$)", "$0:");
                        readingsIntent.putExtra("MAC_ADDRESS", macId);
                        getActivity().startActivity(readingsIntent);
                    } else {
                        Intent weightsIntent = new Intent(getActivity(), ScaleInstructionsActivity.class);

                        getActivity().startActivity(weightsIntent);
                    }
                }
                fabMenu.collapse();
                break;
            }
            // Hides the hint and clears its flag, so it does not come back the next time the view
            // is created.
            case R.id.txtskip:
                hintLayout.setVisibility(View.GONE);
                if(fabMenu.getVisibility() == View.VISIBLE)
                    fabMenu.collapse();
                hintPrefsEditor.putBoolean("Hint_ScaleProfileFragment", false).commit();
                break;
        }
    }

    /**
     * Replaces the adapter's list with a fresh repository load. It does nothing before
     * onCreateView has created the adapter.
     */
    public void refreshProfiles() {
        if (profileAdapter != null) {
            profiles = profileRepository.getAllProfiles(
                    SharedPreferenceManager.getInstance().getString(
                            "login_email", null), deviceId);
            profileAdapter.setProfiles(profiles);
        }
    }

}
