/*
 * Renders a dashboard card for one weighing scale in a RecyclerView and routes taps on it to other
 * screens. bindProfile loads the stored profiles for the logged-in email and the scale's
 * registration id, fills a horizontal profile strip, and shows the latest weight, the height and
 * the BMI of the first profile. Picking a profile in the strip runs the same display again through
 * weightListener. Units come from the WEIGHT_UNITS and HEIGHT_UNITS preferences, and the mode icon
 * comes from a per-device preference. onClick and weightListener both read the profile field, so
 * bindProfile has to run before either is used.
 */
package com.jalbebex.smartNursery.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.DeviceProfile;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartNursery.songs.ScaleProfileDatabase;
import com.jalbebex.smartNursery.smartNurseryMain.DeviceSettingsActivity;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.weightscale.ScaleInstructionsActivity;
import com.jalbebex.smartNursery.weightscale.ScaleProfilesActivity;
import com.jalbebex.smartNursery.weightscale.WeightsReadingActivity;
import com.jalbebex.smartNursery.weightscale.adapter.DashboardProfileAdapter;
import com.jalbebex.smartnursery.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ScaleDashboardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Activity activity;
    private ImageView dashboardDeviceImg, scanScaleButton, settingsButton, scaleModeImage;
    private RecyclerView profilesRecycler;
    private TextView deviceNameText, userWeightText, userHeightText,
            userBmiText, scaleWeightText, scaleHeightText, scaleBmiText,
            weightUnitsText, heightUnitsText;
    private LinearLayout profileValuesLayout, profileWeightLayout, profileHeightLayout, profileBmiLayout;
    /**
     * Item bound last by bindProfile; onClick and weightListener read its device for the id, name,
     * firmware and MAC address.
     */
    private ProfileItem profile;
    private ScaleProfileDatabase userStore;
    private DeviceDatabase scaleService;
    /**
     * Profiles of the bound scale; bindProfile displays only element 0, while weightListener uses
     * whichever profile it is handed.
     */
    private List<DeviceProfile> profileReadings;
    /**
     * Latest weight event of the profile on display; its value is a comma-separated string whose
     * second field is parsed as the weight.
     */
    private Event scaleReading;
    private String deviceName;
    /**
     * Blank label text; emptyHeight is the value given to both the weight and the height unit
     * labels whenever a reading is missing or is shown without a unit.
     */
    private String emptyWeight = "";
    private String emptyHeight = "";
    /**
     * Unit preferences. Null or any value other than KG or STLB (weight) and CM (height) selects
     * pounds and feet-inches.
     */
    private String weightUnits = null;
    private String heightUnits = null;
    private ImageView moreButton;
    private ImageView closeMenuButton;
    private RelativeLayout menuLayout, containerLayout;
    /**
     * Always uses two decimals and English symbols, so 70 prints as 70.00 and 1234.5 as 1,234.50
     * whatever the device locale is.
     */
    private NumberFormat numberFormat;
    private BluetoothAdapter bluetoothAdapter;
    private View modeDivider;

    /**
     * Looks up every child view once and keeps it for reuse across binds; the profile strip
     * scrolls horizontally. Only the root's click listener is attached here, and the children's
     * listeners are attached in bindProfile.
     */
    public ScaleDashboardHolder(View itemView, Activity activity) {
        super(itemView);
        this.activity = activity;
        dashboardDeviceImg = (ImageView) itemView.findViewById(R.id.dashBoardScaleImge);
        scanScaleButton = (ImageView) itemView.findViewById(R.id.scanScale);
        settingsButton = (ImageView) itemView.findViewById(R.id.img_setting);
        profilesRecycler = (RecyclerView) itemView.findViewById(R.id.rv_profilesLayout);
        scaleModeImage = (ImageView) itemView.findViewById(R.id.scale_mode);
        modeDivider = itemView.findViewById(R.id.divider_mode);

        LinearLayoutManager llm = new LinearLayoutManager(activity);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        profilesRecycler.setLayoutManager(llm);

        deviceNameText = (TextView) itemView.findViewById(R.id.scaleDeviceName);
        userWeightText = (TextView) itemView.findViewById(R.id.scaleUserWeight);
        userHeightText = (TextView) itemView.findViewById(R.id.scaleUserHeight);
        userBmiText = (TextView) itemView.findViewById(R.id.scaleUserBMI);

        profileValuesLayout = (LinearLayout) itemView.findViewById(R.id.ll_profilevalues);
        profileWeightLayout = (LinearLayout) itemView.findViewById(R.id.ll_profileweight);
        profileHeightLayout = (LinearLayout) itemView.findViewById(R.id.ll_profileheight);
        profileBmiLayout = (LinearLayout) itemView.findViewById(R.id.ll_profilebmi);

        scaleWeightText = (TextView) itemView.findViewById(R.id.txtScaleWeight);
        scaleHeightText = (TextView) itemView.findViewById(R.id.txtScaleHeight);
        scaleBmiText = (TextView) itemView.findViewById(R.id.txtScaleBMI);

        heightUnitsText = (TextView) itemView.findViewById(R.id.txtdbHeightUnits);
        weightUnitsText = (TextView) itemView.findViewById(R.id.txtdbWeightUnits);

        moreButton = (ImageView) itemView.findViewById(R.id.imageViewDashboardMore);
        closeMenuButton = (ImageView) itemView.findViewById(R.id.imageViewCloseMenu);
        menuLayout = (RelativeLayout) itemView.findViewById(R.id.layoutMenu);
        containerLayout = (RelativeLayout) itemView.findViewById(R.id.container);

        userStore = ScaleProfileDatabase.getInstance();
        scaleService = DeviceDatabase.getInstance();
        profileReadings = new ArrayList<>();
        // Initial read only; bindProfile reads both preferences again on every bind, so a change
        // of units shows up the next time the card is bound.
        weightUnits = SharedPreferenceManager.getInstance().getString("WEIGHT_UNITS", null);
        heightUnits = SharedPreferenceManager.getInstance().getString("HEIGHT_UNITS", null);
        numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A tap on the card that no child handles reaches onClick with the root's id, and unless
        // that id matches a listed case it takes the default branch and opens the profiles screen.
        itemView.setOnClickListener(this);

    }

    /**
     * Fills the card from profileItem. Its device must be non-null, since getRegistrationId is
     * called on it straight away. Each bind overwrites the shown state rather than adding to it.
     */
    public void bindProfile(ProfileItem profileItem) {

        profile = profileItem;

        weightUnits = SharedPreferenceManager.getInstance().getString("WEIGHT_UNITS", null);
        heightUnits = SharedPreferenceManager.getInstance().getString("HEIGHT_UNITS", null);

        // Profiles are keyed by the stored login_email plus the scale's registration id. This list
        // feeds only the first-profile display; the strip's adapter loads its profiles itself from
        // the registration id.
        profileReadings = userStore.getAllProfiles(SharedPreferenceManager.getInstance().getString
                ("login_email", null), profileItem.getDevice().getRegistrationId());


        // A new adapter is created on every bind, so the strip follows the scale currently bound;
        // selecting an entry in it calls weightListener.
        DashboardProfileAdapter dashboardProfileAdapter = new DashboardProfileAdapter(activity);
        dashboardProfileAdapter.loadProfiles(profileItem.getDevice().getRegistrationId());
        dashboardProfileAdapter.setOnProfileSelectedListener(weightListener);
        profilesRecycler.setAdapter(dashboardProfileAdapter);

        // Every tappable child shares this holder as its listener, and onClick tells them apart by
        // view id.
        dashboardDeviceImg.setOnClickListener(this);

        settingsButton.setOnClickListener(this);

        scanScaleButton.setOnClickListener(this);

        closeMenuButton.setOnClickListener(this);

        moreButton.setOnClickListener(this);

        profileValuesLayout.setOnClickListener(this);

        profileWeightLayout.setOnClickListener(this);

        profileHeightLayout.setOnClickListener(this);

        profileBmiLayout.setOnClickListener(this);

        scaleBmiText.setOnClickListener(this);

        scaleWeightText.setOnClickListener(this);

        scaleHeightText.setOnClickListener(this);

        // The mode is stored per device under Scale_mode_ plus the registration id; -1 means that
        // no mode has been saved.
        int mode = SharedPreferenceManager.getInstance().getInt("Scale_mode_" + profileItem.getDevice().getRegistrationId(), -1);

        // Values 0 and 1 each pick a mode icon and show the divider. Any other value, including
        // the -1 default, clears the icon and hides the divider with INVISIBLE, so the row keeps
        // its space.
        if (mode == 0) {
            modeDivider.setVisibility(View.VISIBLE);
            scaleModeImage.setImageResource(R.drawable.normalmode_readings);
        } else if (mode == 1) {
            modeDivider.setVisibility(View.VISIBLE);
            scaleModeImage.setImageResource(R.drawable.babymothermode_readings);
        } else {
            scaleModeImage.setImageDrawable(null);
            modeDivider.setVisibility(View.INVISIBLE);
        }

        // Only the first profile's reading is shown. With no profiles the weight, height and BMI
        // texts are reset to "- - -".
        if (profileReadings.size() > 0) {

            // Looks up the newest weight event for the first profile, matched by that profile's id
            // and note.
            scaleReading = scaleService.getLatestEventByValue(profileItem.getDevice().getRegistrationId(),
                    "weight", profileReadings.get(0).getId(), profileReadings.get(0).getNote());

            if(scaleReading.getValue() !=null) {

                // Worked example with a second field of 70: under KG it shows 70.00 kg. When the
                // preference is unset or unknown it shows 154.32 lb (70 × 2.2046 = 154.322). Under
                // STLB the number goes to toStonePounds and is shown as whole stones, a colon, and
                // then pounds with two decimals.
                if (weightUnits != null && weightUnits.equals("KG")) {

                    double doubleWeight = Double.parseDouble(scaleReading.getValue().split(",")[1]);
                    userWeightText.setText(numberFormat.format(doubleWeight));
                    weightUnitsText.setText("kg");
                } else if (weightUnits != null && weightUnits.equals("STLB")) {

                    double weightLbs = Double.parseDouble(scaleReading.getValue().split(",")[1]);
                    double[] stonePounds = CommonUtils.getInstance().toStonePounds(weightLbs);

                    userWeightText.setText((int) stonePounds[0] + ":" + numberFormat.format(stonePounds[1]));
                    weightUnitsText.setText("stlb");
                } else {
                    // kilograms to pounds
                    double doubleWeight = Double.parseDouble(scaleReading.getValue().split(",")[1]) * 2.2046;

                    userWeightText.setText(numberFormat.format(doubleWeight));
                    weightUnitsText.setText("lb");
                }
            } else {
                // With no stored value, dashes replace the number and the unit label is blanked.
                userWeightText.setText("- - -");
                weightUnitsText.setText(emptyHeight);
            }

            if (scaleReading.getValue() != null && profileReadings.get(0).getStartTime() != null && scaleReading.getValue().split(",")[1] != null) {
                // Weight in kg and getStartTime() as height in cm are parsed as floats; a
                // non-numeric string throws NumberFormatException. If the value or height is
                // missing, the BMI text shows "- - -".
                String bmi = CommonUtils.getInstance().computeBmi(Float.parseFloat(scaleReading.getValue().split(",")[1]),
                        Float.parseFloat(profileReadings.get(0).getStartTime()));
                userBmiText.setText(bmi);
            } else {
                userBmiText.setText("- - -");
            }

            // The height text comes from getStartTime. Under CM it is shown unchanged with a cm
            // label; otherwise toFeetInchesString converts it and the unit label is left blank.
            if (profileReadings.get(0).getStartTime() != null) {
                if (heightUnits != null && heightUnits.equals("CM")) {
                    userHeightText.setText(profileReadings.get(0).getStartTime());
                    heightUnitsText.setText("cm");
                } else {

                    String feetInches = CommonUtils.getInstance().toFeetInchesString(profileReadings.get(0).getStartTime());

                    userHeightText.setText(feetInches);
                    heightUnitsText.setText(emptyHeight);
                }
            } else {
                userHeightText.setText("- - -");
                heightUnitsText.setText(emptyHeight);
            }

        } else {
            // For a scale with no profiles, every reading shows dashes and both unit labels are
            // cleared.
            userWeightText.setText("- - -");
            weightUnitsText.setText(emptyHeight);
            userHeightText.setText("- - -");
            heightUnitsText.setText(emptyHeight);
            userBmiText.setText("- - -");
        }

        // The name is read again on each bind, so a rename made through ProfileItem.setDeviceName
        // appears the next time the card is bound.
        deviceName = profileItem.getDevice().getName();

        deviceNameText.setText(deviceName);

    }

    /**
     * Routes taps by view id. The default label sits among the cases but only takes ids that have
     * no case of their own, so the settings and scan ids still reach their branches. The more
     * button's id does nothing here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewDashboardMore:
                break;

            // The scale image, the root and every unlisted id (profile values, weight, height, BMI
            // and close-menu views) open the profiles list for this scale.
            case R.id.dashBoardScaleImge:
            default:
                Intent profileIntent = new Intent(activity, ScaleProfilesActivity.class);
                profileIntent.putExtra("DEVICE_ID", profile.getDevice().getRegistrationId());
                profileIntent.putExtra("DEVICE_NAME", profile.getDevice().getName());
                activity.startActivity(profileIntent);
                break;

            case R.id.img_setting:

                Intent intent = new Intent(activity, DeviceSettingsActivity.class);
                // String concatenation makes DEVICE_ID a String extra here whatever type
                // getRegistrationId returns; the other intents pass the id unchanged.
                intent.putExtra("DEVICE_ID", "" + profile.getDevice().getRegistrationId());
                intent.putExtra("DEVICE_NAME", profile.getDevice().getName());
                intent.putExtra("DEVICE_FIRMWARE", profile.getDevice().getFirmwareVersion());
                intent.putExtra("DEVICE_MAC", profile.getDevice().getMacAddress());
                activity.startActivity(intent);
                break;

            // If Bluetooth is off, the system is asked to enable it with request code 0, and no
            // scale screen opens on this tap.
            case R.id.scanScale:
                if (!bluetoothAdapter.isEnabled()) {
                    final Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivityForResult(enableBtIntent, 0);
                } else {
                    // A preference keyed by the bare registration id decides the flow. When it is
                    // missing, the instructions screen opens with no extras instead of the
                    // readings screen.
                    if (SharedPreferenceManager.getInstance().getString(profile.getDevice().getRegistrationId(), null) == null) {
                        Intent oIntent = new Intent(activity, ScaleInstructionsActivity.class);
                        activity.startActivity(oIntent);
                    } else {
                        // The readings screen gets the id, the name and the MAC with colons added;
                        // for example AABBCCDDEEFF becomes AA:BB:CC:DD:EE:FF, and the lookahead
                        // keeps a colon off the end.
                        Intent weightIntent = new Intent(activity, WeightsReadingActivity.class);
                        weightIntent.putExtra("DEVICE_ID", profile.getDevice().getRegistrationId());
                        weightIntent.putExtra("DEVICE_NAME", profile.getDevice().getName());
                        // insert a colon after every pair of hex digits
                        weightIntent.putExtra("MAC_ADDRESS", profile.getDevice().getMacAddress().replaceAll("..(?!$)", "$0:"));
                        activity.startActivity(weightIntent);
                    }
                }
                break;
        }
    }

    /**
     * Runs when a profile is picked in the strip. It redraws weight, height and BMI for that
     * profile with the same unit rules as bindProfile, using the units read at the last bind.
     */
    DashboardProfileAdapter.OnProfileSelectedListener weightListener = new DashboardProfileAdapter.OnProfileSelectedListener() {
        @Override
        public void onProfileSelected(DeviceProfile deviceProfile) {

            // Same lookup as in bindProfile, this time for the selected profile's id and note.
            scaleReading = scaleService.getLatestEventByValue(profile.getDevice().getRegistrationId(), "weight",
                    deviceProfile.getId(), deviceProfile.getNote());

            if (scaleReading.getValue() != null) {

                if (weightUnits != null && weightUnits.equals("KG")) {

                    double doubleWeight = Double.parseDouble(scaleReading.getValue().split(",")[1]);
                    userWeightText.setText(numberFormat.format(doubleWeight));
                    weightUnitsText.setText("kg");
                } else if (weightUnits != null && weightUnits.equals("STLB")) {

                    double weightLbs = Double.parseDouble(scaleReading.getValue().split(",")[1]);
                    double[] stonePounds = CommonUtils.getInstance().toStonePounds(weightLbs);

                    userWeightText.setText((int) stonePounds[0] + ":" + numberFormat.format(stonePounds[1]));
                    weightUnitsText.setText("stlb");
                } else {
                    // kilograms to pounds
                    double doubleWeight = Double.parseDouble(scaleReading.getValue().split(",")[1]) * 2.2046;

                    userWeightText.setText(numberFormat.format(doubleWeight));
                    weightUnitsText.setText("lb");
                }
            } else {
                userWeightText.setText("- - -");
                weightUnitsText.setText(emptyHeight);
            }

            if (deviceProfile.getStartTime() != null) {
                if (heightUnits != null && heightUnits.equals("CM")) {
                    userHeightText.setText(deviceProfile.getStartTime());
                    heightUnitsText.setText("cm");
                } else {

                    String feetInches = CommonUtils.getInstance().toFeetInchesString(deviceProfile.getStartTime());

                    userHeightText.setText(feetInches);
                    heightUnitsText.setText(emptyHeight);
                }
            } else {
                userHeightText.setText("- - -");
                heightUnitsText.setText(emptyHeight);
            }


            // BMI needs both a stored weight value and a height, and dashes are shown when either
            // is missing. Both are parsed as floats, so non-numeric text throws
            // NumberFormatException here.
            if (scaleReading.getValue() != null) {
                if (deviceProfile.getStartTime() != null && scaleReading.getValue().split(",")[1] != null) {
                    String bmi = CommonUtils.getInstance().computeBmi(Float.parseFloat(scaleReading.getValue().split(",")[1]),
                            Float.parseFloat(deviceProfile.getStartTime()));
                    userBmiText.setText(bmi);
                } else {
                    userBmiText.setText("- - -");
                }
            } else {
                userBmiText.setText("- - -");
            }

        }
    };
}
