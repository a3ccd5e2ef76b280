/*
 * Binds one scale profile into a dashboard card and routes taps on it to edit, delete or detail
 * screens. The card shows the name, photo, latest weight in the chosen unit, height, BMI and a
 * small weight-trend chart. The constructor caches the views, both database singletons, a
 * two-decimal number format and the weight and height unit preferences. bind then reloads the
 * profile's weight events, sorts them by date, turns them into plot values and fills the card.
 * onClick opens a popup menu for the more button and the detail screen for the row, photo or name;
 * delete calls the server first and only on success clears local data and refreshes the adapter
 * given to setListener.
 */
package com.jalbebex.smartNursery.weightscale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileIdRequest;
import com.jalbebex.framework.service.cloud.profile.model.response.EmptyProfileBase;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.DeviceProfile;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartNursery.songs.ScaleProfileDatabase;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.weightscale.adapter.ProfileLayoutAdapter;
import com.jalbebex.smartnursery.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The same holder listens for clicks on the row, the more button, the photo and the name, and
 * onClick tells them apart by view id.
 */
public class GraphViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener {

    private Activity activity;
    private TextView nameText, weightText;
    private ImageView profileImage;
    /**
     * Starts as an empty profile so the field is not null before the first bind; each bind
     * replaces it.
     */
    private DeviceProfile profile;
    private ProfileLayoutAdapter listener;
    private ScaleProfileDatabase profileDb;
    private LineChart chart;
    /**
     * Weight events of the current profile, sorted oldest first by their dd-MM-yyyy date before
     * the plot values are built.
     */
    private List<Event> weightRecords;
    /**
     * Plot values as strings, one per record in the same order: formatted pounds when units are
     * "LB", otherwise the raw second field of each event value.
     */
    private ArrayList<String> weightValues;
    private DeviceDatabase profileService;
    private ImageView moreButton;
    /**
     * Most recent weight event, looked up separately from the sorted list and used only for the
     * headline weight and the last-updated time.
     */
    private Event latestEntry;
    /**
     * Fixed to exactly two decimals with English symbols, so 12.5 becomes "12.50" with a dot as
     * the separator whatever the device locale.
     */
    private NumberFormat numberFormat;
    /**
     * Unit preferences are read once in the constructor, so a unit change affects only holders
     * created after it.
     */
    private String weightUnits = null;
    private String heightUnits = null;
    private TextView heightText;
    private TextView heightUnitText;
    private TextView weightUnitText;
    private TextView lastUpdatedText;
    private TextView bmiText;
    /**
     * Largest plotted value from the last bind, used to set the chart's upper bound; bind resets
     * it because RecyclerView reuses holders.
     */
    private double maxWeight;

    public GraphViewHolder(View view, Activity activity) {
        super(view);
        this.activity = activity;
        nameText = (TextView) view.findViewById(R.id.scaleProfileName);
        profileImage = (ImageView) view.findViewById(R.id.scaleProfileImage);
        weightText = (TextView) view.findViewById(R.id.txtProfileWeight);
        heightText = (TextView) view.findViewById(R.id.txtProfileHeight);
        bmiText = (TextView) view.findViewById(R.id.txtProfileBMI);
        chart = (LineChart) view.findViewById(R.id.profileChart);
        weightUnitText=(TextView)view.findViewById(R.id.txtWeightUnit);
        heightUnitText=(TextView)view.findViewById(R.id.txtHeightUnit);
        lastUpdatedText=(TextView)view.findViewById(R.id.txtlastupdated);
        moreButton = (ImageView) view.findViewById(R.id.imageViewDashboardMore);
        moreButton.setOnClickListener(this);
        profileService = DeviceDatabase.getInstance();
        profileDb = ScaleProfileDatabase.getInstance();
        weightRecords = new ArrayList<>();
        weightValues=new ArrayList<>();
        profile = new DeviceProfile();
        // English locale plus equal minimum and maximum fraction digits give a stable text form
        // that Float.valueOf can parse back when the chart is built.
        numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        weightUnits=SharedPreferenceManager.getInstance().getString("WEIGHT_UNITS",null);
        heightUnits=SharedPreferenceManager.getInstance().getString("HEIGHT_UNITS",null);
        // Taps on the whole row fall through to the default branch of onClick and open the detail
        // screen.
        view.setOnClickListener(this);

    }

    /**
     * Shows the photo at filePath when the path is non-empty; otherwise the parent image is used
     * only when origin is exactly "parent", and the baby image for any other origin, including
     * null.
     */
    public void setProfileImage(String filePath, String origin) {

        if (!TextUtils.isEmpty(filePath)) {
            Bitmap bitmap = CommonUtils.getInstance().decodeSampledBitmap(filePath);
            profileImage.setImageBitmap(bitmap);
        } else {

            if (origin != null && origin.equals("parent"))
                profileImage
                        .setImageResource(R.drawable.parentdefaultimage);
            else
                profileImage.setImageResource(R.drawable.babydefaultimage);
        }

    }

    /**
     * Must be called before a delete can succeed, because the server-success callback calls
     * listener.setProfiles.
     */
    public void setListener(ProfileLayoutAdapter baseService) {
        listener = baseService;
    }

    /**
     * Clears per-profile state first, because a recycled holder still carries the previous
     * profile's values, then loads events, fills the text views and rebuilds or clears the chart.
     */
    public void bind(DeviceProfile profile, int position) {
        maxWeight = 0;
        this.profile = profile;
        // Photo and name taps reach the default branch of onClick, which opens the detail screen.
        profileImage.setOnClickListener(this);
        nameText.setOnClickListener(this);

        weightValues.clear();
        // Fetches this profile's weight events by device (getStatus), profile id and note,
        // replacing the previous profile's list.
        weightRecords = profileService.getRecentEventReadings(profile.getStatus(),
                "weight",profile.getId(),profile.getNote());
        // Sorting comes before the values are built, so the chart's x index follows date order.
        sortByDate(weightRecords);
        // Starts high so the first record always lowers it; with no records it stays unused
        // because the chart is then cleared.
        double minWeight=Integer.MAX_VALUE;
        // Only the exact unit "LB" converts the plot to pounds; "KG", "STLB" and a missing
        // preference all plot the stored numbers unchanged.
        if(weightUnits !=null && weightUnits.equals("LB") ) {
            for(int i=0;i<weightRecords.size();i++)
            {
                String weight=weightRecords.get(i).getValue();
                // Each event value is comma-separated and its second field is the weight; 2.2046
                // converts kilograms to pounds, so 10.0 becomes 22.046 and is stored as "22.05".
                String [] weightArr=weight.split(",");
                double weightValue=Double.parseDouble(weightArr[1]);
                double weightLb =weightValue*2.2046;

                if(maxWeight < weightLb){
                    maxWeight = weightLb;
                }
                if(minWeight > weightLb){
                    minWeight = weightLb;
                }
                weightValues.add(numberFormat.format(weightLb));
            }
        }
        else
        {
            for(int i=0;i<weightRecords.size();i++)
            {
                // The stored string is kept as-is for plotting, while its parsed number feeds the
                // min and max used for the axis range.
                double weightValue=Double.valueOf(weightRecords.get(i).getValue().split(",")[1]);
                weightValues.add(weightRecords.get(i).getValue().split(",")[1]);
                if(maxWeight < weightValue){
                    maxWeight = weightValue;
                }
                if(minWeight > weightValue){
                    minWeight = weightValue;
                }
            }
        }
        Log.d("Event size","Event size ="+ weightRecords.size() +"Event size ="+weightRecords.toString());

        nameText.setText(profile.getTitle());
        // The latest event supplies both the headline weight and the timestamp for the
        // last-updated line.
        latestEntry = profileService.getLatestEventByValue(profile.getStatus(),
                "weight", profile.getId(),profile.getNote());
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(latestEntry.getTimeStamp());
        String dateFormat="dd-MM-yyyy hh:mm a";

       // A time_format of 1 switches to the 24-hour "dd-MM-yyyy HH:mm"; any other value, including
       // the default 0, keeps the 12-hour form with an am/pm marker.
       int timeType=SharedPreferenceManager.getInstance().getInt("time_format",0);
       if(timeType==1)
        {
            dateFormat="dd-MM-yyyy HH:mm";
        }
        String time = (String) DateFormat.format(dateFormat,calendar
                );

        String strWeight;
        if (latestEntry.getValue() != null) {
            // strWeight keeps the stored kilogram figure even when pounds or stones are shown,
            // because the BMI below is computed from it.
            strWeight = latestEntry.getValue().split(",")[1];
            if(weightUnits !=null && weightUnits.equals("KG") ) {
                double weightValue =Double.parseDouble(strWeight);
                weightText.setText(numberFormat.format(weightValue));
                weightUnitText.setText("kg");
            } else if (weightUnits !=null &&  weightUnits.equals("STLB")){
                double weightValue =Double.parseDouble(strWeight);
                // The first element of the result is shown as a whole number and the second with
                // two decimals, joined by a colon.
                double[] weightArr = CommonUtils.getInstance().toStonePounds(weightValue);
                weightText.setText((int)weightArr[0] + ":" + numberFormat.format(weightArr[1]));
                weightUnitText.setText("stlb");
            } else {
                // Any unit other than "KG" or "STLB", including a missing preference, shows
                // pounds, so 10.0 is shown as "22.05".
                double weightValue =Double.parseDouble(strWeight);
                double weightLb =weightValue*2.2046;
                weightText.setText( numberFormat.format(weightLb));
                weightUnitText.setText("lb");
            }
            // Time of last entry
            lastUpdatedText.setVisibility(View.VISIBLE);
            lastUpdatedText.setText(activity.getString(R.string.last_updated, time));
        } else {
            // Without a value the placeholder is shown, the last-updated line is hidden and
            // strWeight is set to null so no BMI is computed.
            weightText.setText("- - -");
            lastUpdatedText.setVisibility(View.GONE);
            weightUnitText.setText("");
            strWeight=null;
        }

        // getStartTime holds the profile's height figure here; when it is null the placeholder is
        // shown.
        if (profile.getStartTime() != null) {
            // Only "CM" shows the stored figure directly; any other setting shows the
            // feet-and-inches string from CommonUtils and clears the unit label.
            if(heightUnits !=null && heightUnits.equals("CM") )
            {
                heightText.setText(profile.getStartTime());
                heightUnitText.setText("cm");
            }
            else
            {
                String heightFeet=CommonUtils.getInstance().toFeetInchesString(profile.getStartTime());
                heightText.setText(heightFeet);
                heightUnitText.setText("");
            }
        } else {
            heightText.setText("- - -");
            heightUnitText.setText("");
        }

       // BMI needs both figures and uses the stored weight and height numbers, not the converted
       // display values.
       if(profile.getStartTime()!=null && strWeight!=null) {
            String bmi=CommonUtils.getInstance().computeBmi(Float.valueOf(strWeight),Float.valueOf(profile.getStartTime()));
            bmiText.setText(bmi);
       } else {
            bmiText.setText("");
       }



        // Same choice as setProfileImage, with getTag as the photo path and getDescription
        // deciding between the parent and baby default images.
        if (!TextUtils.isEmpty(profile.getTag())) {
            Bitmap bitmap = CommonUtils.getInstance().decodeSampledBitmap(profile.getTag());
            profileImage.setImageBitmap(bitmap);
        } else {

            if (profile.getDescription() != null && profile.getDescription().equals("parent"))
                profileImage
                        .setImageResource(R.drawable.parentdefaultimage);
            else
                profileImage.setImageResource(R.drawable.babydefaultimage);
        }

            ArrayList<Entry> weightEntries = new ArrayList<>();


        // The chart is built only when there are values; otherwise it is cleared so a recycled
        // card does not keep showing the previous profile's line.
        if (!weightValues.isEmpty()) {
            for (int i = 0; i < weightValues.size(); i++) {
                // x is the record's index after sorting, not its date, so points are evenly
                // spaced; Float.valueOf accepts the appended "f" as a float suffix.
                weightEntries.add(new Entry(i, Float.valueOf(weightValues.get(i)+"f")));
                Log.d("weightEntries",weightValues.get(i) + " position: " + String.valueOf(i));
            }
            LineDataSet dataSet = new LineDataSet(weightEntries, "");
            // Filled line without point circles, drawn in one blue for line and fill.
            dataSet.setDrawFilled(true);
            dataSet.setCircleColor(Color.parseColor("#36B1E5"));
            dataSet.setLineWidth(2.2f);
            dataSet.setDrawCircles(false);
            dataSet.setColor(Color.parseColor("#36B1E5"));
            dataSet.setFillColor(Color.parseColor("#36B1E5"));

            LineData lineData = new LineData(dataSet);
            YAxis leftAxis = chart.getAxisLeft();
            leftAxis.setDrawAxisLine(false);
            leftAxis.removeAllLimitLines();
            leftAxis.setDrawGridLines(false);
            leftAxis.removeAllLimitLines();
            leftAxis.setDrawGridLines(false);
            leftAxis.setEnabled(false);
            // Rounds the maximum down to a multiple of ten and adds ten, so 23.4 gives 30 and
            // exactly 20 also gives 30, leaving room above the line.
            leftAxis.setAxisMaximum((float) (maxWeight - maxWeight%10 + 10));
            // Rounds the minimum down to a multiple of ten, so 17.8 gives 10 and the fill starts
            // below the lowest point.
            leftAxis.setAxisMinimum((float) (minWeight - minWeight%10));
            dataSet.setMode(LineDataSet.Mode.LINEAR);
            chart.setData(lineData);
            // Axes, labels, legend and description are all hidden and touch is turned off, so the
            // chart is a static trend line on a white background.
            com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setEnabled(false);
            chart.setPinchZoom(false);
            chart.setDrawBorders(false);
            chart.setScaleXEnabled(false);
            chart.getAxisLeft().setEnabled(false);
            chart.getAxisRight().setEnabled(false);
            chart.getDescription().setEnabled(false);
            chart.getAxisLeft().setDrawLabels(false);
            chart.getAxisRight().setDrawLabels(false);
            chart.getXAxis().setDrawLabels(false);
            chart.setBorderWidth(4.4f);
            chart.getLegend().setEnabled(false);
            chart.setDrawGridBackground(true);
            chart.setGridBackgroundColor(Color.parseColor("#ffffff"));
            chart.setTouchEnabled(false);

        } else {
            chart.clear();
        }
    }

    /**
     * Sorts in place, oldest first, by date only; events on the same day keep their relative order
     * because Collections.sort is stable.
     */
    private void sortByDate(List<Event> list) {
        if (list != null)
        {
            Collections.sort(list, (left, right) ->
            {
                Date leftDate = Util.parseDate(left.getDate(), "dd-MM-yyyy");
                Date rightDate = Util.parseDate(right.getDate(), "dd-MM-yyyy");

                int retVal = 1;
                // Unparseable dates sort before parseable ones and equal to each other; a
                // parseable left date against an unparseable right one returns 1.
                if (leftDate == null) retVal = (rightDate == null) ? 0 : -1;
                else
                {
                    if (rightDate != null) {
                        retVal = leftDate.compareTo(rightDate);
                    }

                }

                return retVal;
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.imageViewDashboardMore:
                PopupMenu popup = new PopupMenu(activity, moreButton, Gravity.END);

				// A count of 1 selects the primary-profile menu; any other count gets the general
				// profile menu.
				if (profile.getCount() == 1) {
					popup.getMenuInflater().inflate(R.menu.poupup_primary_profile,
							popup.getMenu());
				} else {
					popup.getMenuInflater().inflate(R.menu.poupup_profile,
							popup.getMenu());
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						if (item.getItemId() == R.id.edit) {
							// Edit opens the profile form in update mode with request code 1001,
							// so the result comes back to the hosting activity's onActivityResult.
							Intent intent = new Intent(activity,
									CreateProfileActivity.class);
							intent.putExtra("SAVED_PROFILE_DETAILS", profile);
							intent.putExtra("MODE", "UPDATE");
							intent.putExtra("ORIGIN", "SCALE_DASHBOARD");
							intent.putExtra("DEVICE_ID", profile.getStatus());
							activity.startActivityForResult(intent, 1001);
						} else if (item.getItemId() == R.id.delete) {

							AlertDialog.Builder alert = new AlertDialog.Builder(activity);
							alert.setTitle("Do you want to delete");
							// The dialog cannot be dismissed by tapping outside it, so the user
							// must choose yes or no.
							alert.setCancelable(false).setPositiveButton(
									activity.getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(
												final DialogInterface dialog,
												int id) {

											String apiKey = SharedPreferenceManager
													.getInstance().getString("api_key", null);
											// The delete request carries the api key stored in
											// preferences together with the profile id.
											ProfileIdRequest profileIdRequest = new ProfileIdRequest(
													apiKey, profile.getId());

											ApiClient.getInstance(activity).deleteProfile(
													profileIdRequest,
													new Response.Listener<EmptyProfileBase>() {

														@Override
														public void onResponse(
																EmptyProfileBase response) {
															// The local profile and its events are removed only
															// after the server confirms, then the adapter is
															// reloaded with every profile for the logged-in
															// email and this device.
															profileDb
																	.deleteProfile(
																			profile.getNote(),
																			profile.getStatus(),
																			profile.getId());
															profileService
																	.deleteEventsByValuePrefix(
																			profile.getStatus(),
																			profile.getNote(),
																			profile.getId());
															dialog.dismiss();
															listener.setProfiles(profileDb.getAllProfiles(SharedPreferenceManager.getInstance().getString("login_email", null), profile.getStatus()));
														}
													},
													new Response.ErrorListener() {

														@Override
														public void onErrorResponse(VolleyError error) {
															// On failure nothing local changes; the dialog
															// closes and a short toast is shown.
															Log.d("GraphViewHolder",
																	"Profile delete Failed");
															dialog.dismiss();
															Toast.makeText(
																	activity,
																	"Profile delete Failed",
																	Toast.LENGTH_SHORT)
																	.show();
														}
													});

										}
									}).setNegativeButton(
									activity.getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.dismiss();
										}
									});
							AlertDialog alertDialog = alert.create();
							alertDialog.show();

						}

						return true;
					}
				});
				popup.show();

			break;


			default:
			    // Any other clicked view (row, photo or name) opens the detail screen for the
			    // bound profile.
			    Intent intent = new Intent(activity, SmartScaleDetailActivity.class);
				intent.putExtra("PROFILE_DETAILS", profile);
				activity.startActivity(intent);
                break;


        }
    }
}
