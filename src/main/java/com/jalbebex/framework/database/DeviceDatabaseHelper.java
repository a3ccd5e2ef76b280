/*
 * Defines the local SQLite database hubble_db at schema version 3 through SQLiteOpenHelper.
 * onCreate builds six tables for devices, their attributes, commands, events, a profile and scale
 * entries. onUpgrade drops all six tables and calls onCreate again, so any version bump discards
 * every stored row instead of migrating it.
 */
package com.jalbebex.framework.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceDatabaseHelper extends SQLiteOpenHelper {
    private static final String TAG;

    static {
        TAG = DeviceDatabaseHelper.class.getCanonicalName();
    }

    public DeviceDatabaseHelper(Context context) {
        // The 3 is the schema version. Raising it makes SQLiteOpenHelper call onUpgrade on
        // existing installs, which empties every table.
        super(context, "hubble_db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The per-device tables share a device_id text column but declare no foreign keys, so the
        // database does not check that a referenced device exists.
        db.execSQL(
                "CREATE TABLE device_table ( _id integer primary key autoincrement, device_id text , "
                        + "name text , registration_id text DEFAULT NULL, address text , status text "
                        + "DEFAULT Offline , type text , manufacturer text , model text , firmware_version "
                        + "text , device_api_key text , email text );");
        db.execSQL(
                "CREATE TABLE device_attribute_table ( _id integer primary key AUTOINCREMENT, "
                        + "device_id text , item text );");

        db.execSQL(
                "CREATE TABLE device_command_table ( _id integer primary key AUTOINCREMENT , "
                        + "device_id text , name text , value text );");


        // The type name long contains no INT, so by SQLite's affinity rules time_stamp gets
        // NUMERIC affinity rather than INTEGER.
        db.execSQL(
                "CREATE TABLE event_table ( _id integer primary key AUTOINCREMENT , "
                        + "device_id text , email text , name text , value text , "
                        + "time_stamp long );");

        // id is only UNIQUE, not a primary key, so rows keep SQLite's implicit rowid and inserting
        // a second row with the same non-null id fails.
        db.execSQL(
                "create table profileTable ( id text unique , first_name text, last_name text , email text , phone_number text, dob text,  city text , country text, image text , device_count integer );");

        db.execSQL(
                "CREATE TABLE smartscale_table ( _id integer primary key AUTOINCREMENT , "
                        + "name text, geder text , dob text , pic text , type text ,  weight text , height text , alias_name text , time_stamp text " +
                        ");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int currentVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS device_table");
        db.execSQL("DROP TABLE IF EXISTS device_attribute_table");
        db.execSQL("DROP TABLE IF EXISTS device_command_table");
        db.execSQL("DROP TABLE IF EXISTS event_table");
        db.execSQL("DROP TABLE IF EXISTS profileTable");
        db.execSQL("DROP TABLE IF EXISTS smartscale_table");

        // Recreates the schema after the drops. No table references another, so the drop order has
        // no effect.
        this.onCreate(db);
    }

}
