/*
 * Caches songs per device in tbl_songs through a singleton with one writable connection. A song is
 * identified by the triple of song type, mac and song name: saveSong checks for that triple and
 * then updates or inserts. The schema itself does not enforce that the triple is unique.
 * Device-level reads group types in pairs, 0 with 10 and 2 with 12. cursorToSongs and cursorToSong
 * map rows back to SongObject.
 */
package com.jalbebex.smartNursery.songs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice.SongObject;

import java.util.ArrayList;
import java.util.List;

public class SongDatabase {
    private SQLiteDatabase db;
    private static SongDatabase instance = null;
    public static synchronized SongDatabase getInstance() {
        if(instance == null){
            instance = new SongDatabase();
        }
        return instance;
    }

    private SongDatabase() {
        NurseryDatabaseHelper helper = new NurseryDatabaseHelper(AppContext.getContext());
        db = helper.getWritableDatabase();
    }

    /**
     * An existing match is updated in place and keeps its song_id; otherwise a new row gets an
     * automatic id.
     */
    public void saveSong(SongObject song) {
        AppLog.debug(LOG_TAG, "insertOrUpdate song: " + song.toString());
        if(songExists(song)){
            ContentValues values = toContentValues(song);
            String whereClause = "song_type =? AND mac =? AND song_name =?";
            String[] args = new String[]{String.valueOf(song.getType()), song.getMac(), song.getName()};
            // If duplicate rows share the triple, every one of them is overwritten.
            db.update("tbl_songs", values, whereClause, args);
        }else{
            ContentValues values = toContentValues(song);
            db.insert("tbl_songs", null, values);
        }
    }


    /**
     * Same test as hasSong, with the triple taken from the song object.
     */
    public boolean songExists(SongObject song) {
        String whereClause = "song_type =? AND mac =? AND song_name =?";
        String[] args = new String[]{String.valueOf(song.getType()), song.getMac(), song.getName()};
        Cursor cursor = db.query("tbl_songs", null, whereClause, args, null, null, null);
        // True when at least one row matches, false for an empty or null cursor.
        boolean available = cursor != null && cursor.moveToFirst() ? true : false;
        if( cursor != null && !cursor.isClosed()) cursor.close();
        return available;
    }

    public boolean hasSong(String mac, int type, String name) {
        String whereClause = "song_type =? AND mac =? AND song_name =?";
        String[] args = new String[]{String.valueOf(type), mac, name};
        Cursor cursor = db.query("tbl_songs", null, whereClause, args, null, null, null);
        boolean available = cursor != null && cursor.moveToFirst() ? true : false;
        if( cursor != null && !cursor.isClosed()) cursor.close();
        return available;
    }
    /**
     * Returns the first matching row as a SongObject, or null when none match.
     */
    public SongObject getSong(String mac, int type, String name) {
        String whereClause = "song_type =? AND mac =? AND song_name =?";
        String[] args = new String[]{String.valueOf(type), mac, name};
        Cursor cursor = db.query("tbl_songs", null, whereClause, args, null, null, null);
        boolean available = cursor != null && cursor.moveToFirst() ? true : false;
        SongObject song = null;
        if(available) song = cursorToSong(cursor);
        if( cursor != null && !cursor.isClosed()) cursor.close();
        AppLog.debug(LOG_TAG, "mac: %s, type: %d, name: %s, available: %s", mac, type, name, available + "");
        return song;
    }

    /**
     * The type groups here work as follows. Type 2 matches the name under types 2 or 12. Type 12
     * matches the name or its "_AB" variant under types 2 or 12. Any other type matches the name
     * under types 0 or 10.
     */
    public boolean hasSongVariant(String mac, int type, String name) {
        String whereClause = String.format("%s=? AND %s=? AND (%s=? OR %s=?)", "mac", "song_name", "song_type", "song_type");
        String[] args = new String[]{mac, name, String.valueOf(0), String.valueOf(10)};

        // Type 2 keeps the single-name clause and only swaps the type pair.
        if (type == 2) {
            args = new String[]{mac, name, String.valueOf(2), String.valueOf(12)};
        } else if (type == 12) {
            whereClause = String.format("%s=? AND (%s=? OR %s=?) AND (%s=? OR %s=?)", "mac", "song_name", "song_name", "song_type", "song_type");
            // Alternate name: "_AB" inserted before the last four characters
            String regularFileName = name.substring(0, name.length() - 4) + "_AB" + name.substring(name.length() - 4, name.length());
            args = new String[]{mac, name, regularFileName, String.valueOf(2), String.valueOf(12)};
        }

        Cursor cursor = db.query("tbl_songs", null, whereClause, args, null, null, null);
        boolean available = cursor != null && cursor.moveToFirst() ? true : false;
        if (cursor != null && !cursor.isClosed()) cursor.close();
        return available;
    }

    /**
     * Removes every song of this exact type on the device; the paired type is left alone.
     */
    public void deleteSongsByType(int type, String mac) {
        AppLog.debug(LOG_TAG, "delete song type: " + type + ", on device: " + mac);
        String whereClause = "song_type =? AND mac =?";
        String[] args = new String[]{String.valueOf(type), mac};
        db.delete("tbl_songs", whereClause, args);
    }

    /**
     * The type arrives already as a string and is bound as given against song_type.
     */
    public void deleteSong(String type, String mac, String name) {
        AppLog.debug(LOG_TAG, "delete song name: " + name + ", type: " + type + ", on device: " + mac);
        String whereClause = "song_type =? AND mac =? AND song_name =?";
        String[] args = new String[]{type, mac, name};
        db.delete("tbl_songs", whereClause, args);
    }

    /**
     * The value named brand is matched against the mac column. The URL is set to an empty string,
     * not null.
     */
    public void clearImageUrl(String brand, int type){
        AppLog.debug(LOG_TAG, "clear image url: song type: "+ type+", on device: "+brand);
        String whereClause = "song_type=? AND mac=?";
        String[] args = new String[]{String.valueOf(type), brand};
        ContentValues values = new ContentValues();
        values.put("song_image_url", "");

        db.update("tbl_songs", values, whereClause, args);
    }

    /**
     * Matches one exact type, unlike getSongsForDevice, which takes a pair.
     */
    public List<SongObject> getSongsByType(int type, String mac) {
        String whereClause = "Select * from tbl_songs where song_type = ? AND mac = ?";
        String[] args = new String[]{String.valueOf(type), mac};
        Cursor cursor = db.rawQuery(whereClause, args);
        List<SongObject> songList = cursorToSongs(cursor);
        if(cursor != null && !cursor.isClosed()) cursor.close();
        AppLog.debug(LOG_TAG, "get song type: "+ type+", size: "+songList.size()+", on device: "+mac);
        return songList;
    }

    /**
     * For example, brand 2 or 12 returns types 2 and 12, while any other value, such as 5, returns
     * types 0 and 10.
     */
    public List<SongObject> getSongsForDevice(String mac, int brand) {
        String whereClause = "Select * from tbl_songs where mac = ? AND (song_type = ? OR song_type=?)";
        String[] args = new String[]{mac, String.valueOf(0), String.valueOf(10)};
        if (brand == 2 || brand == 12)
            args = new String[]{mac, String.valueOf(2), String.valueOf(12)};

        Cursor cursor = db.rawQuery(whereClause, args);
        List<SongObject> songList = cursorToSongs(cursor);
        if(cursor != null && !cursor.isClosed()) cursor.close();
        return songList;
    }

    /**
     * Does not close the cursor; each caller here closes it after the list is built.
     */
    public ArrayList<SongObject> cursorToSongs(Cursor cursor) {
        ArrayList<SongObject> songList = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                SongObject song = cursorToSong(cursor);
                if (song != null) songList.add(song);
            } while (cursor.moveToNext());
        }
        return songList;
    }

    /**
     * Returns null only for a null cursor; cursorToSongs skips such results.
     */
    private SongObject cursorToSong(Cursor cursor) {
        SongObject songObject = null;
        if (cursor != null) {
            int id = cursor.getInt(
                    cursor.getColumnIndex("song_id"));
            String name = cursor
                    .getString(cursor.getColumnIndex("song_name"));
            String formattedName = cursor.getString(cursor.getColumnIndex("song_name_clean"));
            String url = cursor
                    .getString(cursor.getColumnIndex("song_image_url"));
            String path = cursor
                    .getString(cursor.getColumnIndex("song_description"));
            // song_res_id is read back as the resolution, and song_page as the status, mirroring
            // toContentValues.
            int resolution = cursor.getInt(cursor.getColumnIndex("song_res_id"));
            int type = cursor.getInt(cursor.getColumnIndex("song_type"));
            int status = cursor.getInt(cursor.getColumnIndex("song_page"));
            String mac = cursor.getString(cursor.getColumnIndex("mac"));
            String email = cursor.getString(cursor.getColumnIndex("email"));

            // Only a stored 1 counts as reloaded; any other value reads as false.
            boolean newContent = cursor.getInt(cursor.getColumnIndex("song_is_reloaded")) == 1 ? true : false;
            // path is passed before url, the reverse of the order in which they were read.
            songObject = new SongObject(id, name, formattedName, path, url, resolution, type, status, mac, email, newContent);
        }
        return songObject;
    }

    /**
     * song_id is never written, so inserts get a new automatic id and updates keep the existing
     * one.
     */
    private ContentValues toContentValues(SongObject song) {
        ContentValues values = new ContentValues();
        values.put("song_name", song.getName());
        values.put("song_name_clean", song.getFormattedName());
        values.put("song_image_url", song.getUrl());
        values.put("song_description", song.getPath());
        values.put("song_res_id", song.getResolution());
        values.put("song_type", song.getType());
        values.put("song_page", song.getStatus());
        // The boolean is stored as 1 or 0, which matches the "== 1" test in cursorToSong.
        values.put("song_is_reloaded", song.isReloaded() ? 1 : 0);
        values.put("mac", song.getMac());
        values.put("email", song.getEmail());
        return values;
    }

    /**
     * Closes the connection when the object is finalized; the static instance keeps it open during
     * normal use.
     */
    @Override
    protected void finalize() throws Throwable {
        if( db != null){
            db.close();
        }
        super.finalize();
    }

    private static final String LOG_TAG = "SongDatabaseHelper";
}
