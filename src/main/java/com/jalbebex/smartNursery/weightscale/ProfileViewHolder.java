/*
 * Binds one row of the profile management list: name, a gender and age line, default and custom
 * photos, and edit and delete actions. bind stores the profile and device id, hides delete when
 * the profile's count is 1, derives an age from the stored birth date through calculateAge and
 * picks wording and images by the "parent" description. onClick opens the profile form for
 * editing; for delete it asks for confirmation, calls the server and, only on success, removes the
 * local profile and its events and refreshes the hosting ProfileManagerActivity.
 */
package com.jalbebex.smartNursery.weightscale;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileIdRequest;
import com.jalbebex.framework.service.cloud.profile.model.response.EmptyProfileBase;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.DeviceProfile;
import com.jalbebex.smartNursery.songs.ScaleProfileDatabase;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;

public class ProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

	private Activity activity;
	private TextView nameText;
	private ImageView profileImage;
	private DeviceProfile profile;
	private ScaleProfileDatabase profileDb;
	private DeviceDatabase profileService;
	private ImageView editButton;
	private ImageView deleteButton;
	/**
	 * Set through setOrigin and sent as the ORIGIN extra only when non-empty.
	 */
	private String origin;
    private ImageView defaultImage;
    LinearLayout editLayout ;
    LinearLayout deleteLayout ;    
    private TextView genderText;

	/**
	 * Taken from bind and sent as DEVICE_ID when the edit form is opened.
	 */
	private String deviceId = null;

	public ProfileViewHolder(View view, Activity activity) {
		super(view);
		this.activity = activity;
		nameText = (TextView) view.findViewById(R.id.rowProfileName);
		profileImage = (ImageView) view.findViewById(R.id.rowProfileImgage);
		defaultImage = (ImageView) view.findViewById(R.id.rowDefaultImage);		
		deleteButton = (ImageView) view.findViewById(R.id.rowDeleteProfile);
		genderText = (TextView) view.findViewById(R.id.rowGender);
		editButton = (ImageView) view.findViewById(R.id.rowEditImage);
        deleteLayout = (LinearLayout) view.findViewById(R.id.llDeleteProfile);
        editLayout = (LinearLayout) view.findViewById(R.id.llEditImage);

		profileDb = ScaleProfileDatabase.getInstance();
		profileService = DeviceDatabase.getInstance();
	}

	public void bind(DeviceProfile profile, String id) {
		this.deviceId=id;
		this.profile = profile;
		deleteButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
        editLayout.setOnClickListener(this);
		// A count of 1 hides the delete layout and gives it no click listener; any other count
		// shows it and makes it clickable.
		if(profile.getCount()==1)
		{
			deleteLayout.setVisibility(View.GONE);
		}
		else
        {
        	deleteLayout.setVisibility(View.VISIBLE);
        	deleteLayout.setOnClickListener(this);
        }
		nameText.setText(profile.getTitle());
        // The birth date comes from getImageUrl as year-month-day; when it is null this fixed
        // default is used instead.
        String dob = "2000-01-01";
		Log.d("Date of birth","DOB ="+ profile.getImageUrl());
        if(profile.getImageUrl()!=null)
        {
            dob=profile.getImageUrl();
        } 
        // arr[0] is the year, arr[1] the month and arr[2] the day; a value with fewer than two
        // dashes throws on the index reads below.
        String[] arr=dob.split("-");
        String day = "";  
        String year = "";  
        Hashtable month = new Hashtable();  
            month.put("Jan", "1");  
            month.put("Feb", "2");  
            month.put("Mar", "3");  
            month.put("Apr", "4");  
            month.put("May", "5");  
            month.put("Jun", "6");  
            month.put("Jul", "7");  
            month.put("Aug", "8");  
            month.put("Sep", "9");  
            month.put("Oct", "10");  
            month.put("Nov", "11");  
            month.put("Dec", "12");  
        
        String dayInString = arr[2];
        String monthInString = arr[1];
        String yearInString = arr[0];
        
        day = dayInString;  
        year = yearInString;
     
        
		long millis = System.currentTimeMillis();

	    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("MMM dd,yyyy");
	    Date date = new Date(millis);
	    System.out.println(simpleDateFormat2.format(date));
	    Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		int currentyear = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added to match the stored month numbering.
		int currentmonth = cal.get(Calendar.MONTH) + 1;
		int currentday = cal.get(Calendar.DAY_OF_MONTH);

		// Both dates are passed as day/month/year strings; a zero-padded stored month such as "03"
		// still parses with the dd/MM/yyyy pattern.
		String ageVal = calculateAge(day
				+ "/" + monthInString + "/" + year, currentday + "/" + currentmonth + "/" + currentyear);
	   
        
        // The "parent" description picks the parent image and male/female wording; any other
        // description, including null, gets the baby image and boy/girl wording.
        if (profile.getDescription() != null && profile.getDescription().equals("parent")){
			defaultImage
			.setImageResource(R.drawable.parentdefaultimage);
			// getLocation holds the gender here; only "Male", in any case, gives the male or boy
			// word, and every other value gives the female or girl word.
			if(profile.getLocation().equalsIgnoreCase("Male")){
				genderText.setText(activity.getString(R.string.gender)+" : "+activity.getString(R.string.male)+activity.getString(R.string.age)+" : " + ageVal);
			}else{
				genderText.setText(activity.getString(R.string.gender)+" : "+activity.getString(R.string.female)+activity.getString(R.string.age)+" : "+ageVal);
			}
		}
        else{
			defaultImage.setImageResource(R.drawable.babydefaultimage);
			if(profile.getLocation().equalsIgnoreCase("Male")){
				genderText.setText(activity.getString(R.string.gender)+" : "+activity.getString(R.string.boy)+activity.getString(R.string.age)+" : "+ageVal);
			}else{
				genderText.setText(activity.getString(R.string.gender)+" : "+activity.getString(R.string.girl)+activity.getString(R.string.age)+" : "+ageVal);
			}
			
		}
        
		// Decoding errors are printed and the photo view is left as it was.
		if (!TextUtils.isEmpty(profile.getTag())) {
            try {
                Bitmap bitmap = CommonUtils.getInstance().decodeSampledBitmap(profile.getTag());

                profileImage.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
		} else {
			if (profile.getDescription() != null && profile.getDescription().equals("parent"))

				profileImage
						.setImageResource(R.drawable.parentdefaultimage);
			else
				profileImage.setImageResource(R.drawable.babydefaultimage);
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {



		// The icon and its surrounding layout share one confirmation flow.
		case R.id.rowDeleteProfile:
		case R.id.llDeleteProfile:
			
			AlertDialog.Builder alert = new AlertDialog.Builder(activity);
			alert.setTitle("Do you want to delete");
			alert.setCancelable(false)
					.setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int id) {

							String apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
							ProfileIdRequest profileIdRequest = new ProfileIdRequest(apiKey, profile.getId());

							ApiClient.getInstance(activity).deleteProfile(profileIdRequest, new Response.Listener<EmptyProfileBase>() {

										@Override
										public void onResponse(EmptyProfileBase response) {
											// Local records are removed only after the server
											// confirms, and the activity is then cast to
											// ProfileManagerActivity for refresh, so a successful
											// delete requires that host.
											profileDb.deleteProfile(profile.getNote(), profile.getStatus(), profile.getId());
											profileService.deleteEventsByValuePrefix(profile.getStatus(), profile.getNote(), profile.getId());
											dialog.dismiss();
											((ProfileManagerActivity) activity).refresh();
										}
									},

									new Response.ErrorListener() {

										@Override
										public void onErrorResponse(VolleyError error) {
											// On failure no local data changes; the dialog closes
											// and a toast is shown.
											Log.d("ProfileViewHolder", "Profile delete Failed");
											dialog.dismiss();
											Toast.makeText(activity, "Profile delete Failed", Toast.LENGTH_SHORT).show();
										}
									});

				}
			}).setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();

			break;


		// The form is started without a request code, so no result returns to this screen.
		case R.id.llEditImage:
		case R.id.rowEditImage:
			Intent intent2 = new Intent(activity, CreateProfileActivity.class);
			intent2.putExtra("SAVED_PROFILE_DETAILS", profile);
			intent2.putExtra("MODE", "UPDATE");
			intent2.putExtra("DEVICE_ID",deviceId);
			if (!TextUtils.isEmpty(origin))
				intent2.putExtra("ORIGIN", origin);
			activity.startActivity(intent2);
			break;
		}
	}

	/**
	 * Must be called before an edit tap for ORIGIN to be sent with the intent.
	 */
	public void setOrigin(String origin) {
		this.origin = origin;
	}
	
	
	/**
	 * Both arguments are in dd/MM/yyyy. The millisecond gap is read as a date after the epoch in
	 * UTC. For a 400-day gap that date is 1971-02-05, giving year 1 and month 1,
	 * so only "1 year" is returned.
	 */
	public String calculateAge(String dob1, String dob2) {
        StringBuffer stringBuffer = new StringBuffer("");        
        try
        {
     
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
         
        long date1 = sdf.parse(dob1).getTime();
        long date2 =sdf.parse(dob2).getTime();
        
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
        // abs keeps the gap non-negative so reading it as a date works for either order; the sign
        // of the gap is checked separately below.
        calendar.setTime(new Date(Math.abs(date2 - date1)));
        
      
        int year = calendar.get(Calendar.YEAR) - 1970; // Here 1970 is epoch.
        int month = calendar.get(Calendar.MONTH);
        // Day of month starts at 1, so one is subtracted; a 10-day gap reads as day 11 and yields
        // 10 days.
        int days = calendar.get(Calendar.DAY_OF_MONTH) - 1;
        String yearLabel = "";
        String monthLabel = "";
        String dayLabel = "";
        if (year > 0)
            yearLabel = year + " year" +(year > 1 ? "s" : "") + "";
        if (month > 0)
        	monthLabel = month + " month" +(month > 1 ? "s" : "") + "";
        if (days > 0)
        	dayLabel = days + " day" +(days > 1 ? "s" : "");
         
        
        // Only the largest non-zero unit is kept: years, else months, else days, so one year and
        // two months shows "1 year".
        if(date2- date1 > 0)
        {
            
        	if (monthLabel.equals("") && yearLabel.equals("")) {
				stringBuffer.append(dayLabel);
			} else if (yearLabel.equals("")) {
				stringBuffer.append(monthLabel);
			} else {
				stringBuffer.append(yearLabel);
			}
        }
        else if(date2- date1 == 0)
        {
        	stringBuffer.append(activity.getString(R.string.born_today));
        }
        else if (date2- date1 < 0)
        {
            stringBuffer.append("");
        }
         
        }
        catch (Exception ex) {
        	// A parse failure, such as a malformed birth date, also yields an empty string.
        	stringBuffer.append("");
        }
        
        return stringBuffer.toString();


}
}
