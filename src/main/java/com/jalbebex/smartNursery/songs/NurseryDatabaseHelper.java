/*
 * Holds the SQLite schema for the record, scale-profile and song stores, each of which opens the
 * same database name through this helper. onCreate builds five tables. When the stored version is
 * below VERSION, onUpgrade first resets some per-email timestamps in shared preferences, but only
 * for devices whose id starts with a fixed prefix. It then drops all five tables and rebuilds
 * them, so every stored row is lost on upgrade.
 */
package com.jalbebex.smartNursery.songs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.ProfileRecord;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;

import java.util.List;

public class NurseryDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open, which wipes and
     * recreates every table below.
     */
    private static final int VERSION = 9;
    private static final String NAME = "smartNuresry_db";

    public NurseryDatabaseHelper(Context context)
    {
		// A null cursor factory makes queries return the platform's default cursors.
		super(context, NAME, null, VERSION);
    }
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		// This table has no primary key, so two rows may share an _id. The column names, including
		// "geder", must match the strings used in ScaleProfileDatabase exactly.
		db.execSQL("CREATE TABLE scale_user_profile_table ( _id text, name text, geder text , dob text , pic text , type text ,  weight text , height text , time_stamp text, device_id text , email_id text , primary_profile integer );");
		db.execSQL("CREATE TABLE noise_table ( noise_id integer primary key AUTOINCREMENT , noise_time long , reg_id text );");
		db.execSQL("CREATE TABLE event_time_line_table ( id integer primary key AUTOINCREMENT , event_type integer , event_time long , reg_id text );");
        // song_is_reloaded becomes 0 when an insert leaves it out, which SongDatabase reads as
        // false.
        db.execSQL("CREATE TABLE tbl_songs ( song_id integer primary key AUTOINCREMENT , song_name text , song_name_clean text , song_image_url text , song_description text , song_res_id integer , song_type integer , song_page integer , song_is_reloaded integer DEFAULT 0 , mac text , email text);");
        db.execSQL("CREATE TABLE tbl_records ( "
                + "record_id integer primary key AUTOINCREMENT , "
                + "record_name text , "
                + "record_path text , "
                + "record_created_at text , "
                + "record_updated_at text , "
                + "record_email text , "
                + "record_flag integer"
                + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) 
	{
        // When no login email is stored, the whole timestamp reset is skipped and only the drop
        // and rebuild below run.
        String email = SharedPreferenceManager.getInstance().getString("login_email", null);
        if(email != null) {
            List<ProfileRecord> profileRecords = DeviceDatabase.getInstance().getDevicesByEmail(email);
            for (ProfileRecord record: profileRecords) {
                // Reset the stored timestamps of devices with this id prefix
                if(record.getId().startsWith("070163")) {
                    // Sets the stored timestamp to -1 for six keys under the record's email.
                    SharedPreferenceManager.getInstance().setTimestamp(12, record.getEmail(),-1) ;
                    SharedPreferenceManager.getInstance().setTimestamp(10, record.getEmail(),-1) ;
                    SharedPreferenceManager.getInstance().setTimestamp(20,record.getEmail(), -1) ;
                    SharedPreferenceManager.getInstance().setTimestamp(3, record.getEmail(),-1) ;
                    SharedPreferenceManager.getInstance().setTimestamp(13, record.getEmail(),-1) ;
                    SharedPreferenceManager.getInstance().setTimestamp(11, record.getEmail(),-1) ;
                }
            }
        }
        // IF EXISTS keeps the upgrade from failing when one of these tables is absent.
        db.execSQL("DROP TABLE IF EXISTS scale_user_profile_table");
		db.execSQL("DROP TABLE IF EXISTS noise_table");
		db.execSQL("DROP TABLE IF EXISTS event_time_line_table");
        db.execSQL("DROP TABLE IF EXISTS tbl_songs");
        db.execSQL("DROP TABLE IF EXISTS tbl_records");
        // Rebuilds the current schema with empty tables; no rows are carried over.
        onCreate(db);
	}
}
