/*
 * Stores audio recordings in tbl_records through a lazily built singleton that holds one writable
 * connection from NurseryDatabaseHelper. toContentValues maps a RecordingInfo to columns for
 * inserts and updates. cursorToRecord maps rows back for lookups by email, or by email and name.
 * Inserts let the database assign record_id, while update and delete match on the id already held
 * by the object.
 */
package com.jalbebex.smartNursery.songs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.smartNursery.audioMonitoring.audiorecord.RecordingInfo;

import java.util.ArrayList;
import java.util.List;

public class RecordDatabase{

    private SQLiteDatabase database;
    private static RecordDatabase instance = null;

    /**
     * Synchronized, so concurrent first calls build only one instance. The first call opens the
     * database, which may run onCreate or onUpgrade.
     */
    public static synchronized  RecordDatabase getInstance() {
        if (instance == null) {
            instance = new RecordDatabase();
        }
        return instance;
    }
    private RecordDatabase() {
        NurseryDatabaseHelper helper = new NurseryDatabaseHelper(AppContext.getContext());
        // The connection is kept for the whole life of the singleton and is not closed in this
        // class.
        database = helper.getWritableDatabase();
    }

    public void insertRecord(RecordingInfo recordingInfo) {
        // Passing true leaves record_id out, so AUTOINCREMENT assigns a new id. The returned row
        // id is discarded, so the passed object keeps its old id.
        ContentValues values = toContentValues(recordingInfo, true);
        // No id is supplied and record_id is the only constraint, so each call adds a new row
        // rather than replacing one.
        database.insertWithOnConflict("tbl_records", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void updateRecord(RecordingInfo recordingInfo) {
        // Passing false includes record_id, so the row keeps its id. If no row has that id,
        // nothing changes.
        ContentValues values = toContentValues(recordingInfo,false);
        database.update("tbl_records", values,
                "record_id = ?",
                new String[]{String.valueOf(recordingInfo.getId())});
    }

    public void deleteRecord(RecordingInfo recordingInfo) {
        database.delete("tbl_records",
                "record_id = ?",
                new String[]{String.valueOf(recordingInfo.getId())});
    }

    public List<RecordingInfo> getRecordsByEmail(String email) {
        List<RecordingInfo> list = new ArrayList<>();
        // A null or empty email returns an empty list without querying.
        if(!TextUtils.isEmpty(email)) {
            Cursor cursor = database.rawQuery("Select * from tbl_records where record_email = ?"
                    , new String[]{email});

            // moveToFirst is false for an empty result, which leaves the list empty.
            if(cursor != null && cursor.moveToFirst()) {
                do {
                    list.add(cursorToRecord(cursor));
                } while(cursor.moveToNext());
            }
            if(cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * When several rows share the email and name, only the first row the query returns is used.
     * The result is null when either argument is empty or nothing matches.
     */
    public RecordingInfo getRecord(String email, String name) {
        RecordingInfo song = null;
        if(!TextUtils.isEmpty(email) && !TextUtils.isEmpty(name))
        {
            Cursor cursor = database.rawQuery("Select * from tbl_records where record_email = ? AND record_name = ?"
                    , new String[]{email, name});
            if(cursor != null && cursor.moveToFirst())
            {
                song = cursorToRecord(cursor);
            }
            if(cursor != null) cursor.close();
        }

        return song;
    }

    /**
     * Columns are looked up by name, so their order in "Select *" does not matter. record_flag is
     * read back as the status.
     */
    private RecordingInfo cursorToRecord(Cursor cursor) {
        RecordingInfo songObject = new RecordingInfo();
        songObject.setCreatedAt(cursor.getString(cursor.getColumnIndex("record_created_at")));
        songObject.setUpdatedAt(cursor.getString(cursor.getColumnIndex("record_updated_at")));
        songObject.setFilePath(cursor.getString(cursor.getColumnIndex("record_path")));
        songObject.setName(cursor.getString(cursor.getColumnIndex("record_name")));
        songObject.setEmail(cursor.getString(cursor.getColumnIndex("record_email")));
        songObject.setId(cursor.getInt(cursor.getColumnIndex("record_id")));

        songObject.setStatus(cursor.getInt(cursor.getColumnIndex("record_flag")));
        return songObject;
    }

    /**
     * ignoreId is true for inserts, e.g. id 7 is dropped and the database picks a new one. It is
     * false for updates, so id 7 is written back unchanged.
     */
    private ContentValues toContentValues(RecordingInfo recordingInfo, boolean ignoreId) {
        ContentValues values = new ContentValues();
        values.put("record_name", recordingInfo.getName());
        values.put("record_created_at", recordingInfo.getCreatedAt());
        values.put("record_updated_at", recordingInfo.getUpdatedAt());
        values.put("record_path", recordingInfo.getFilePath());
        values.put("record_email", recordingInfo.getEmail());
        values.put("record_flag", recordingInfo.getStatus());
        if(!ignoreId){
            values.put("record_id", recordingInfo.getId());
        }
        return values;
    }


}
