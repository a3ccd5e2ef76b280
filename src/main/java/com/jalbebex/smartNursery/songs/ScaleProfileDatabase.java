/*
 * Persists scale user profiles in scale_user_profile_table through a singleton that holds a
 * writable connection from NurseryDatabaseHelper. Profile data travels in reused DeviceProfile
 * fields, as noted at each column. Inserts write every column, while updates write only a subset.
 * Updates and single removals match a row on device id, profile id and email together. Reads and
 * bulk deletes filter on device id and email only.
 */
package com.jalbebex.smartNursery.songs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.ErrorLogger;
import com.jalbebex.framework.service.model.DeviceProfile;

import java.util.ArrayList;
import java.util.List;

public class ScaleProfileDatabase 
{
	private SQLiteDatabase wsd;
	private static ScaleProfileDatabase instance = null;
	
	public static synchronized  ScaleProfileDatabase getInstance()
	{
		if (instance == null)
		{
			// Opening the database happens in the constructor, so the first call may run the
			// helper's create or upgrade.
			instance = new ScaleProfileDatabase();
		}
		return instance;
	}
	
	private ScaleProfileDatabase()
	{
		ErrorLogger.log("ScaleDatabaseHelper");
        NurseryDatabaseHelper helper = new NurseryDatabaseHelper(AppContext.getContext());
        // This store builds its own helper and connection, as the record and song stores do, all
        // on the same database file.
        wsd = helper.getWritableDatabase();
    }

	public long insertProfile(DeviceProfile deviceProfile) 
	{
		ContentValues values = new ContentValues();
		// The table has no key, so inserting a profile whose _id already exists adds a second row
		// instead of replacing the first.
		values.put("_id", deviceProfile.getId());
        values.put("name", deviceProfile.getTitle());
		values.put("geder", deviceProfile.getLocation()); // stroing gender in location 
		values.put("dob", deviceProfile.getImageUrl()); // stroing dob in image url
		values.put("pic", deviceProfile.getTag());// stroing profile pic name in tag
		values.put("type", deviceProfile.getDescription()); // stroing profile type in description
		values.put("weight", deviceProfile.getEndTime());// stroing profile weight in end time
		values.put("height", deviceProfile.getStartTime());// storing profile height in start time
		values.put("time_stamp", deviceProfile.getCategory());// storing time stamp in category
		values.put("device_id", deviceProfile.getStatus());// stroing device id in status
		values.put("email_id", deviceProfile.getNote());// stroing email id in note
		values.put("primary_profile", deviceProfile.getCount());// storing primary profile flag in count

		// insert returns the new row id, or -1 on failure; either value goes back to the caller.
		long insert = wsd.insert("scale_user_profile_table", null, values);

		ErrorLogger.logFormat("Smart Scale profile id: " + insert);
		return insert;
	}

	public int updateProfile(DeviceProfile deviceProfile) 
	{
		ErrorLogger.logFormat("updateProfile: " + deviceProfile.getId());

		// weight, device_id and primary_profile are not written here, so the stored weight and
		// primary flag survive an update.
		ContentValues values = new ContentValues();
		
		values.put("dob", deviceProfile.getImageUrl());
		values.put("name", deviceProfile.getTitle());
		values.put("geder", deviceProfile.getLocation());		
		values.put("type", deviceProfile.getDescription());
		values.put("height", deviceProfile.getStartTime());
		values.put("pic", deviceProfile.getTag());
		values.put("time_stamp", deviceProfile.getCategory());
		values.put("email_id", deviceProfile.getNote());
	
		// All three columns must match. email_id is both set and matched from the same note value,
		// so this method cannot move a profile to another email.
		String whereClause = "device_id =?  AND _id =?  AND email_id =? ";
		String[] args = new String[] {deviceProfile.getStatus(), String.valueOf(deviceProfile.getId()), deviceProfile.getNote()};
		
		int rowsUpdated = wsd.update("scale_user_profile_table", values, whereClause, args);
		ErrorLogger.logFormat("Updated records count: " + rowsUpdated);


		return rowsUpdated;
	}


	/**
	 * Uses the same three-column match as updateProfile and returns the number of rows removed, 0
	 * when none matched.
	 */
	public int removeProfile(DeviceProfile deviceProfile) 
	{
		String smartEmailID =deviceProfile.getNote();
		
		String whereClause = "device_id =?  AND _id =?  AND email_id =? ";
		String[] args = new String[] { deviceProfile.getStatus(),String.valueOf(deviceProfile.getId()), smartEmailID};
		
		int rowsDeleted = wsd.delete("scale_user_profile_table", whereClause, args);
		ErrorLogger.logFormat("Deleted records count: " + rowsDeleted);
		
		return rowsDeleted;
	}
	
	public int deleteProfile(String smartScaleEmailID, String deviceId, String profileId) 
	{
		ErrorLogger.logFormat("deleteProfile: " + deviceId + " " + profileId);
		int rowsDeleted;
		
		// An empty profile id removes every profile of the device
		if ("".equals(profileId))
		{
			String whereClause = "device_id =?  AND email_id =? ";
			String[] args = new String[] {deviceId, smartScaleEmailID};

			rowsDeleted = wsd.delete("scale_user_profile_table", whereClause, args);
			ErrorLogger.logFormat("Deleted records count: " + rowsDeleted);
		}
		else
		{
			String whereClause = "device_id =?  AND _id =?  AND email_id =? ";
			String[] args = new String[] { deviceId,String.valueOf(profileId), smartScaleEmailID};

			rowsDeleted = wsd.delete("scale_user_profile_table", whereClause, args);
			ErrorLogger.logFormat("Deleted records count: " + rowsDeleted);
		}


        return rowsDeleted;
	}
	
	
	/**
	 * A null email or registration id returns an empty list without a query. No ORDER BY is given,
	 * so rows come in whatever order SQLite returns.
	 */
	public List<DeviceProfile> getAllProfiles(String email, String registrationID)
	{
		DeviceProfile deviceProfileInfo;
        ErrorLogger.logFormat("getAllScaleProfileDetails method");
        List<DeviceProfile> list;

        if (email != null && registrationID != null)
        {
            String whereClause = "device_id =?  AND email_id =? ";
            String[] args = new String[]
					{
                            registrationID, email,
                    };

            Cursor cursor = wsd.query("scale_user_profile_table", null, whereClause, args, null, null, null);
            list = new ArrayList<DeviceProfile>();

			// An empty result is only logged, and the method returns an empty list.
			if ((cursor != null) && (cursor.moveToFirst()))
			{
				ErrorLogger.logFormat("Device list cursor size: " + cursor.getCount());

				do
				{
					deviceProfileInfo = new DeviceProfile();
					deviceProfileInfo.setId(cursor.getString(cursor.getColumnIndex("_id")));
					deviceProfileInfo.setTitle(cursor.getString(cursor.getColumnIndex("name")));
					deviceProfileInfo.setDescription(cursor.getString(cursor.getColumnIndex("type")));// stroing profile type in description
					deviceProfileInfo.setImageUrl(cursor.getString(cursor.getColumnIndex("dob")));// stroing dob in image url
					deviceProfileInfo.setStartTime(cursor.getString(cursor.getColumnIndex("height"))); // storing profile height in start time
					deviceProfileInfo.setEndTime(cursor.getString(cursor.getColumnIndex("weight"))); // stroing profile weight in end time
					deviceProfileInfo.setLocation(cursor.getString(cursor.getColumnIndex("geder")));// stroing gender in location
					deviceProfileInfo.setCategory(cursor.getString(cursor.getColumnIndex("time_stamp")));// storing time stamp in category
					deviceProfileInfo.setTag(cursor.getString(cursor.getColumnIndex("pic")));// stroing profile pic name in tag
					deviceProfileInfo.setStatus(cursor.getString(cursor.getColumnIndex("device_id")));// stroing device id in status
					deviceProfileInfo.setNote(cursor.getString(cursor.getColumnIndex("email_id")));// stroing email id in note
					deviceProfileInfo.setCount(cursor.getInt(cursor.getColumnIndex("primary_profile"))); // storing primary profile flag in count
					Log.d("NME","NAME ="+cursor.getString(cursor.getColumnIndex("name"))+", GENDER ="+cursor.getString(cursor.getColumnIndex("geder")));

					list.add(deviceProfileInfo);
				}
				while (cursor.moveToNext());
			}
			else
			{
				ErrorLogger.logFormat("Device list cursor is null or length is zero");
			}

			// The cursor is closed only after every row has been copied into DeviceProfile
			// objects.
			if (cursor != null && !cursor.isClosed()) 
			{
				cursor.close();
				ErrorLogger.logFormat("Closing the cursor");
			}
		}
		else
		{
			list = new ArrayList<DeviceProfile>();
   		}

		return list;
	}
	
	/**
	 * Closes the connection when the object is finalized. Because the static instance field keeps
	 * the singleton referenced, the connection stays open during normal use.
	 */
	@Override
	protected void finalize() throws Throwable 
	{
		if( wsd != null)
		{
			wsd.close();
		}

		super.finalize();
	}

}
