/*
 * Shows one scale profile's details (name, height, latest weight, BMI, picture and a weight trend
 * chart) and lets the user edit or delete the profile. onCreate binds the views and reads the
 * profile and device id from the intent, onNewIntent replaces them, and onResume rebuilds every
 * displayed value from them and from stored events. loadGraphData fills the shared xLabels,
 * weightValues and chartValues lists for the chosen period, and drawChart turns those lists into
 * the line chart, so the lists must be filled before drawing. Display units come from preferences
 * read once in onCreate, while stored weights are treated as kilograms. Between onResume and
 * onStop the activity listens on the default EventBus and leaves for the dashboard when its device
 * is removed.
 */
package com.jalbebex.smartNursery.weightscale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileIdRequest;
import com.jalbebex.framework.service.cloud.profile.model.response.EmptyProfileBase;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.DeviceProfile;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.songs.ScaleProfileDatabase;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.widgets.indicatorbar.IndicatorBar;
import com.jalbebex.smartnursery.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class SmartScaleDetailActivity extends Activity {

    private TextView profileNameLabel;
    private TextView weightLabel;
    private TextView heightLabel;
    private TextView bmiLabel;
    /**
     * Profile on screen; its id, status and note are passed as profile id, device id and event
     * type whenever events are queried or deleted.
     */
    private DeviceProfile profileDetails;
    private ImageView profileImage;
    private TextView bmiWeightLabel;
    private ImageView moreButton;
    /**
     * Records for the chart's current period, sorted in place by sortRecordsByDate and replaced on
     * every loadGraphData call.
     */
    private List<Event> weightRecords;
    private TextView weightUnitsLabel;
    private TextView heightUnitsLabel;
    /**
     * English-locale formatter fixed at exactly two decimals, so 70 prints as 70.00 and 154.3234
     * prints as 154.32.
     */
    private NumberFormat numberFormat;
    /**
     * Compared against the title of removal notifications in onRemovalEvent.
     */
    private String deviceId;
    private DeviceDatabase weightService;
    private ScaleProfileDatabase weightDatabase;
    private LineChart weightChart;
    /**
     * Values actually plotted: lb-converted strings when the unit is LB, otherwise the very same
     * list object as weightValues.
     */
    private ArrayList<String> chartValues;
    /**
     * Raw record values in sorted order, one per record.
     */
    private ArrayList<String> weightValues = new ArrayList<>();
    /**
     * Axis labels, one per record, index-aligned with weightValues and chartValues.
     */
    private ArrayList<String> xLabels = new ArrayList<>();
    /**
     * Read once in onCreate. A null or unknown weight unit displays kilograms, while a null or
     * non-CM height unit displays feet and inches.
     */
    private String weightUnits = null;
    private String heightUnits = null;
    /**
     * Builds a new popup on every tap. A profile count of 1 inflates the primary-profile menu
     * resource, and any other count inflates the general one.
     */
    private View.OnClickListener moreMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PopupMenu menu = new PopupMenu(SmartScaleDetailActivity.this, moreButton, Gravity.END);
            if (profileDetails.getCount() == 1) {
                menu.getMenuInflater().inflate(R.menu.poupup_primary_profile, menu.getMenu());
            } else {
                menu.getMenuInflater().inflate(R.menu.poupup_profile, menu.getMenu());
            }
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Edit hands the whole profile to CreateProfileActivity in update mode and
                    // sends the profile's status as DEVICE_ID.
                    if (item.getItemId() == R.id.edit) {
                        Intent createIntent = new Intent(SmartScaleDetailActivity.this, CreateProfileActivity.class);
                        createIntent.putExtra("SAVED_PROFILE_DETAILS", profileDetails);
                        createIntent.putExtra("MODE", "UPDATE");
                        createIntent.putExtra("ORIGIN", "PROFILE_DETAILS");
                        createIntent.putExtra("DEVICE_ID", profileDetails.getStatus());
                        startActivity(createIntent);
                    } else if (item.getItemId() == R.id.delete) {
                        // Delete asks for confirmation first; setCancelable(false) means only the
                        // two buttons close the dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SmartScaleDetailActivity.this);
                        builder.setTitle("Do you want to delete");
                        builder.setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored api_key goes to the server as the user id, together
                                // with the profile id.
                                String userId = SharedPreferenceManager.getInstance().getString("api_key", null);
                                final ProfileIdRequest request = new ProfileIdRequest(userId, profileDetails.getId());
                                ApiClient.getInstance(SmartScaleDetailActivity.this).deleteProfile(request, new Response.Listener<EmptyProfileBase>() {
                                    @Override
                                    public void onResponse(EmptyProfileBase response) {
                                        // Local profile rows and their events are removed only
                                        // after the server confirms, so a failed request leaves
                                        // local data and the screen as they were; finish then
                                        // returns to the previous screen.
                                        weightDatabase.deleteProfile(profileDetails.getNote(), profileDetails.getStatus(), profileDetails.getId());
                                        weightService.deleteEventsByValuePrefix(profileDetails.getStatus(), profileDetails.getNote(), profileDetails.getId());
                                        dialog.dismiss();
                                        finish();
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Log.d("ScaleDetailActivity", "Profile delete Failed");
                                        dialog.dismiss();
                                        Toast.makeText(SmartScaleDetailActivity.this, "Profile delete Failed", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        })
                                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                        builder.create().show();
                    }
                    return true;
                }
            });
            menu.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ScaleDetailActivity", "onCreate");
        // Requested before setContentView, as the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        setContentView(R.layout.detail_smartscale);
        profileNameLabel = (TextView) findViewById(R.id.txtProfileName);
        weightLabel = (TextView) findViewById(R.id.scaleUserWeight);
        heightLabel = (TextView) findViewById(R.id.scaleUserHeight);
        bmiLabel = (TextView) findViewById(R.id.scaleUserBMI);
        profileImage = (ImageView) findViewById(R.id.iv_profileImage);
        bmiWeightLabel = (TextView) findViewById(R.id.txtbmiweight);
        weightUnitsLabel = (TextView) findViewById(R.id.scaleWeightUnits);
        heightUnitsLabel = (TextView) findViewById(R.id.scaleHeightUnits);
        moreButton = (ImageView) findViewById(R.id.imageViewDashboardMore);
        moreButton.setOnClickListener(moreMenuListener);
        weightService = DeviceDatabase.getInstance();
        weightDatabase = ScaleProfileDatabase.getInstance();
        // Created here so the first loadGraphData can clear it; later it may be rebound to
        // weightValues.
        chartValues = new ArrayList<String>();
        weightUnits = SharedPreferenceManager.getInstance().getString("WEIGHT_UNITS", null);
        heightUnits = SharedPreferenceManager.getInstance().getString("HEIGHT_UNITS", null);
        // A fixed English locale keeps a period as the decimal separator whatever the device
        // language.
        numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        Intent intent = getIntent();
        // onResume dereferences profileDetails without a check, so the launching intent must carry
        // PROFILE_DETAILS.
        profileDetails = (DeviceProfile) intent.getSerializableExtra("PROFILE_DETAILS");
        deviceId = intent.getStringExtra("DEVICE_ID");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the shown profile when the running activity is reused; onResume runs afterwards
        // and redraws everything from it.
        profileDetails = (DeviceProfile) intent.getSerializableExtra("PROFILE_DETAILS");
        deviceId = intent.getStringExtra("DEVICE_ID");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Guarded because onResume can run many times, while EventBus throws if the same
        // subscriber is registered twice.
        if (!org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
        }
        heightLabel.setText(profileDetails.getStartTime());
        // Height is kept as text in the profile's start time. With CM it is shown as is; otherwise
        // toFeetInchesString converts it and the unit label is cleared.
        if (profileDetails.getStartTime() != null) {
            if (heightUnits != null && heightUnits.equals("CM")) {
                heightLabel.setText(profileDetails.getStartTime());
                heightUnitsLabel.setText("cm");
            } else {
                String height = CommonUtils.getInstance().toFeetInchesString(profileDetails.getStartTime());
                heightLabel.setText(height);
                heightUnitsLabel.setText("");
            }
        } else {
            heightLabel.setText("- - -");
            heightUnitsLabel.setText("");
        }
        // The event value is comma-separated, and its second field is used as the weight in
        // kilograms, so a value ending in ",70" yields "70".
        Event latestValue = weightService.getLatestEventByValue(profileDetails.getStatus(), "weight", profileDetails.getId(), profileDetails.getNote());
        String weight = null;
        if (latestValue.getValue() != null) {
            weight = latestValue.getValue().split(",")[1];
            if (weightUnits != null && weightUnits.equals("LB")) {
                // Example: 70 × 2.2046 = 154.322, formatted as 154.32.
                double lbs = Double.parseDouble(weight) * 2.2046;
                weightLabel.setText(numberFormat.format(lbs));
                bmiWeightLabel.setText(numberFormat.format(lbs) + " lb");
                weightUnitsLabel.setText("lb");
            } else if (weightUnits != null && weightUnits.equals("STLB")) {
                double kgsValue = Double.parseDouble(weight);
                // The code reads index 0 as stones, truncated to an int, and index 1 as pounds
                // with two decimals, joining them with a colon.
                double[] stonePounds = CommonUtils.getInstance().toStonePounds(kgsValue);
                weightLabel.setText((int) stonePounds[0] + ":" + (numberFormat.format(stonePounds[1])));
                // the BMI bar's weight follows the unit here too (it kept its layout text)
                bmiWeightLabel.setText((int) stonePounds[0] + ":" + numberFormat.format(stonePounds[1]) + " stlb");
                weightUnitsLabel.setText("stlb");
            } else {
                double kg = Double.parseDouble(weight);
                weightLabel.setText(numberFormat.format(kg));
                bmiWeightLabel.setText(numberFormat.format(kg) + " kg");
                weightUnitsLabel.setText("kg");
            }
        } else {
            // With no recorded weight, the number keeps its layout text and only the unit label is
            // cleared; weight stays null, which also skips the BMI block below.
            weightUnitsLabel.setText("");
        }
        profileNameLabel.setText(profileDetails.getTitle());
        // BMI uses the raw kilogram weight and the stored height rather than the converted display
        // values, so it is the same under every unit setting; the indicator bar is placed by
        // parsing the returned text back to a float.
        if (profileDetails.getStartTime() != null && weight != null) {
            String BMIValue = CommonUtils.getInstance().computeBmi(Float.parseFloat(weight), Float.parseFloat(profileDetails.getStartTime()));
            bmiLabel.setText(BMIValue);
            IndicatorBar indicatorBar = (IndicatorBar) findViewById(R.id.bmi_indicator);
            indicatorBar.setRange(Float.valueOf(BMIValue));
        }
        // A non-empty tag is decoded into the picture, and any decoding error is only printed,
        // leaving the layout's image. Without a tag, a "parent" description picks the parent
        // placeholder, and anything else picks the baby one.
        if (!TextUtils.isEmpty(profileDetails.getTag())) {
            try {
                profileImage.setImageBitmap(CommonUtils.getInstance().decodeSampledBitmap(profileDetails.getTag()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (profileDetails.getDescription() != null && profileDetails.getDescription().equals("parent")) {
            profileImage.setImageResource(R.drawable.parentdefaultimage);
        } else {
            profileImage.setImageResource(R.drawable.babydefaultimage);
        }
        // Every resume redraws the day view, and the radio listener below is set again each time
        // so it reloads whichever period is checked next.
        loadGraphData(0, profileDetails.getId(), profileDetails.getStatus(), profileDetails.getNote());
        RadioGroup graph_button_group = (RadioGroup) findViewById(R.id.graph_button_group);
        graph_button_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.day_graph_button:
                        Log.d("ScaleDetailActivity", "Day graph");
                        loadGraphData(0, profileDetails.getId(), profileDetails.getStatus(), profileDetails.getNote());
                        break;
                    case R.id.week_graph_button:
                        Log.d("ScaleDetailActivity", "Week graph");
                        loadGraphData(1, profileDetails.getId(), profileDetails.getStatus(), profileDetails.getNote());
                        break;
                    case R.id.month_graph_button:
                        Log.d("ScaleDetailActivity", "Month graph");
                        loadGraphData(2, profileDetails.getId(), profileDetails.getStatus(), profileDetails.getNote());
                        break;
                }
            }
        });
    }

    @Override
    protected void onStop() {
        // Unregistering here pairs with registering in onResume, so removal events go unhandled
        // while the activity is stopped.
        if (org.greenrobot.eventbus.EventBus.getDefault().isRegistered(this)) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        AppLog.logNavigation("ScaleDetailActivity", "onDestroy");
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRemovalEvent(Notification event) {
        Log.e("ScaleDetailActivity", "RemovalEvent received. regId=" + event.getTitle());
        if (event.getTitle() != null && deviceId != null && deviceId.equals(event.getTitle())) {
            Toast.makeText(AppContext.getContext(), getString(R.string.removed_device_message, event.getMessage()), Toast.LENGTH_LONG).show();
            startActivity(new Intent(SmartScaleDetailActivity.this, DashBoardActivity.class));
        }
    }

    /**
     * Plots chartValues at x = 0, 1, 2 and so on, with xLabels as axis text. When the list is
     * empty, nothing is set, so the chart keeps whatever it showed before.
     */
    private void drawChart() {
        weightChart = (LineChart) findViewById(R.id.chart);
        ArrayList<Entry> countsList = new ArrayList<>();
        ArrayList<String> count = new ArrayList<>();
        // max starts at 0 and min at Integer.MAX_VALUE, so the first value always replaces min,
        // while max can never fall below 0.
        double max = 0.0, min = Integer.MAX_VALUE;
        if (!chartValues.isEmpty()) {
            for (int x = 0; x < chartValues.size(); x++) {
                // Java's float parser accepts a trailing f suffix, so "70.5" becomes "70.5f" and
                // still parses as 70.5.
                float weightValue = Float.parseFloat(chartValues.get(x) + "f");
                countsList.add(new Entry(x, weightValue));
                if (weightValue > max) {
                    max = weightValue;
                }
                if (weightValue < min) {
                    min = weightValue;
                }
            }
            // One label per plotted point; xLabels must hold at least as many entries as
            // chartValues.
            for (int x = 0; x < chartValues.size(); x++) {
                count.add(xLabels.get(x));
            }
            LineDataSet dataSet = new LineDataSet(countsList, "");
            dataSet.setDrawFilled(true);
            dataSet.setCircleColor(Color.parseColor("#ffffff"));
            dataSet.setLineWidth(2.2f);
            dataSet.setValueTextSize(12f);
            dataSet.setValueTextColor(Color.parseColor("#ffffff"));
            dataSet.setColor(Color.parseColor("#ffffff"));
            dataSet.setFillColor(Color.parseColor("#36B1E5"));
            LineData data = new LineData(dataSet);
            // Point labels show the plain float text, for example 154.32, instead of the default
            // value formatting.
            data.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> String.valueOf(value));
            dataSet.setMode(LineDataSet.Mode.LINEAR);
            weightChart.setData(data);
            weightChart.animateX(500);
            YAxis leftAxis = weightChart.getAxisLeft();
            // The axes snap to multiples of 10 around the data: a max of 72.4 gives 72.4 - 2.4 +
            // 10 = 80, and a min of 65.3 gives 65.3 - 5.3 = 60. A max already on a multiple, such
            // as 70, still rises to 80.
            leftAxis.setAxisMaximum((float) (max - ((max % 10.00)) + 10.00));
            leftAxis.setAxisMinimum((float) (min - ((min % 10.00))));
            leftAxis.setDrawGridLines(false);
            XAxis xAxis = weightChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setAxisMinimum(0f);
            xAxis.setGranularity(1f);
            xAxis.setValueFormatter(new IndexAxisValueFormatter(count));
            weightChart.setPinchZoom(false);
            weightChart.setDrawBorders(false);
            // Between 2 and 5 points are visible at once, and longer series scroll horizontally.
            weightChart.setVisibleXRange(2f, 5f);
            Legend l = weightChart.getLegend();
            l.setWordWrapEnabled(true);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(true);
            l.setEnabled(false);
            com.github.mikephil.charting.components.Description description = new com.github.mikephil.charting.components.Description();
            description.setText(getString(R.string.weight_measurement_trend));
            weightChart.getLegend().setEnabled(false);
            weightChart.setDrawGridBackground(false);
            weightChart.setGridBackgroundColor(0);
            weightChart.setBackgroundResource(R.drawable.graph_background);
            YAxis rightAxis = weightChart.getAxisRight();
            rightAxis.setEnabled(false);
            weightChart.setExtraRightOffset(20f);
            // Scrolls to the last index, which holds the newest entry because the sort orders
            // records from earliest to latest.
            weightChart.moveViewToX((float) (xLabels.size() - 1));
        }
    }

    // period: 0 = day, 1 = week, 2 = month
    private void loadGraphData(int dayIndex, String profileId, String deviceId, String eventType) {
        Log.d("ScaleDetailActivity", "Period: " + dayIndex + " profileID:" + profileId);
        // All three lists are emptied first. When chartValues is the same list as weightValues,
        // that list is simply cleared twice.
        xLabels.clear();
        weightValues.clear();
        chartValues.clear();
        switch (dayIndex) {
            case 0:
                // Day view: one aggregated record per day, whose name is read as dd-MM-yyyy and
                // relabelled dd-MMM in the device's default locale. A name that fails to parse is
                // used raw, so labels stay aligned with values.
                weightRecords = weightService.getAggregatedEvents(deviceId, "weight", profileId, eventType);
                sortRecordsByDate(weightRecords);
                SimpleDateFormat timeFormat = new SimpleDateFormat("dd-MMM");
                DateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                for (int count = 0; count < weightRecords.size(); count++) {
                    weightValues.add(weightRecords.get(count).getValue());
                    try {
                        Date date = df.parse(weightRecords.get(count).getName());
                        xLabels.add(timeFormat.format(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                        xLabels.add(weightRecords.get(count).getName());
                    }

                }
                break;
            case 1:
                // Week view: each name is split on the dash into week and year. The week number is
                // incremented before it is set as WEEK_OF_YEAR, and the label is the Sunday of
                // that calendar week, so a name starting "09-" is labelled with the Sunday of week
                // 10 of that year.
                weightRecords = weightService.getWeeklyAverages(deviceId, "weight", profileId, eventType);
                sortRecordsByDate(weightRecords);
                final Calendar calendar = Calendar.getInstance();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM");
                for (int count = 0; count < weightRecords.size(); count++) {
                    weightValues.add(weightRecords.get(count).getValue());
                    final String tValue = weightRecords.get(count).getName();
                    final String[] kvPair = tValue.split("-");
                    // clear() resets every field, so only the year, week and weekday set below
                    // determine the date and nothing carries over from the previous record.
                    calendar.clear();
                    calendar.set(Calendar.YEAR, Integer.parseInt(kvPair[1]));
                    calendar.set(Calendar.WEEK_OF_YEAR, Integer.parseInt(kvPair[0]) + 1);
                    calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
                    Date weekDate = calendar.getTime();
                    xLabels.add(dateFormat.format(weekDate));
                }
                break;
            case 2:
                // Month view uses the record names unchanged as labels.
                weightRecords = weightService.getMonthlyAverages(deviceId, "weight", profileId, eventType);
                sortRecordsByDate(weightRecords);
                for (int count = 0; count < weightRecords.size(); count++) {
                    weightValues.add(weightRecords.get(count).getValue());
                    String monthLabel = weightRecords.get(count).getName();
                    xLabels.add(monthLabel);
                }
                break;
        }
        // Only LB converts the chart values; STLB and kilograms both plot the stored values. For
        // example, 70 becomes 154.32 after conversion and formatting.
        if (weightUnits != null && weightUnits.equals("LB")) {
            for (int count = 0; count < weightValues.size(); count++) {
                double lbs = Double.parseDouble(weightValues.get(count)) * 2.2046;
                String weight = numberFormat.format(lbs);
                chartValues.add(weight);
            }
        } else {
            // Assigns the same list rather than a copy, so a later clear on either name empties
            // both.
            chartValues = weightValues;
        }
        drawChart();
    }

    /**
     * Sorts the given list in place, so the caller's weightRecords is reordered before values and
     * labels are read from it by index.
     */
    private void sortRecordsByDate(List<Event> listEvents) {
        if (listEvents != null) {
            // Orders by the name parsed as "dd-MM-yyyy". When the first name gives a null date it
            // sorts before the second. When only the second does, it sorts after. Equal dates, or
            // two null dates, return 0. A null list is left alone.
            Collections.sort(listEvents, (first, second) -> {
                int rc = -1;
                // week ("WW-yyyy") and month ("MM-yyyy") names never parse as days, and a -1 for
                // every pair reversed them; read as week-year they keep their order
                Date date1 = Util.parseDate(first.getName(), first.getName().length() == 7 ? "ww-yyyy" : "dd-MM-yyyy");
                Date date2 = Util.parseDate(second.getName(), second.getName().length() == 7 ? "ww-yyyy" : "dd-MM-yyyy");
                if (date1 == null) {
                    rc = date2 == null ? 0 : -1;
                } else if (date2 == null) {
                    rc = 1;
                } else {
                    // Long.compare gives ascending order without the overflow risk of subtracting
                    // millisecond values.
                    rc = Long.compare(date1.getTime(), date2.getTime());
                }
                return rc;
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the right-slide pair on exit, mirroring the left-slide entry set in onCreate.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }
}
