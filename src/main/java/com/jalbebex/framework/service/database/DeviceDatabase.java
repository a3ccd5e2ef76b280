/*
 * Stores device, event and profile records in a local SQLite database through one lazily created
 * instance that holds a single writable connection. Writers copy model getters into table columns
 * with ContentValues. Readers build parameterized queries, turn each cursor row into a model
 * object and close the cursor before returning. Most readers return an empty list, a blank Event
 * or null when a required key is null, instead of querying. The value-based reads, the delete by
 * prefix and the averaging queries treat an event value as "prefix,rest" and match on "prefix,".
 * The averaging queries strip that prefix in SQL and average what remains per day, week or month.
 */
package com.jalbebex.framework.service.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.database.DeviceDatabaseHelper;
import com.jalbebex.framework.logging.ErrorLogger;
import com.jalbebex.framework.service.model.AccountInfo;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.framework.service.model.ProfileRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Callers reach this class only through getInstance, because the constructor is private.
 */
public class DeviceDatabase {
    private static final String LOG_TAG = DeviceDatabase.class.getSimpleName();
    /**
     * Set on the first getInstance call and then kept by this static reference, so every later
     * call shares the same connection.
     */
    private static DeviceDatabase instance = null;

    /**
     * Opened once in the constructor and used by every insert, update, query and delete here; it
     * is closed only in finalize.
     */
    private SQLiteDatabase database;

    /**
     * Needs AppContext.getContext to return a usable context before the first getInstance call,
     * since the helper is built from it.
     */
    private DeviceDatabase() {
        ErrorLogger.log(LOG_TAG);
        DeviceDatabaseHelper dbHelper = new DeviceDatabaseHelper(
                AppContext.getContext());
        // Through SQLiteOpenHelper, opening the writable database is where the helper can create
        // or upgrade the schema on first use.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Synchronized so two threads making the first call together cannot build two instances with
     * two connections.
     */
    public static synchronized DeviceDatabase getInstance() {
        if (instance == null)
            instance = new DeviceDatabase();
        return instance;
    }

    /**
     * Returns the new row id, or -1 if the insert fails, as SQLiteDatabase.insert does. Getters go
     * into differently named columns (token to name, email to address, locale to manufacturer,
     * phone to firmware_version, country to model, apiKey to type, language to device_api_key,
     * ipAddress to email), and cursorToDevice reads them back by the same pairing, so change both
     * together. status and registration_id are not written here.
     */
    public long insertDevice(final ProfileRecord device) {
        ContentValues cv = new ContentValues();

        cv.put("device_id", device.getId());
        cv.put("name", device.getToken());
        cv.put("address", device.getEmail());
        cv.put("manufacturer", device.getLocale());
        cv.put("firmware_version", device.getPhone());
        cv.put("model", device.getCountry());
        cv.put("type", device.getApiKey());
        cv.put("device_api_key", device.getLanguage());
        cv.put("email", device.getIpAddress());
        long res = database.insert("device_table", null, cv);
        ErrorLogger.debug("Device insert record id: ", res);

        return res;
    }

    /**
     * Update a device status to new status.
     *
     * @param deviceId
     * @param deviceStatus
     */
    public void updateDeviceStatus(String deviceId, String deviceStatus) {
        // Only the status column changes. Rows are matched by device_id alone, so the same id
        // stored under several emails is updated for all of them, and the affected-row count is
        // dropped.
        ContentValues values = new ContentValues();
        values.put("status", deviceStatus);
        String whereArgs[] = {deviceId};
        database.update("device_table", values, "device_id =? ",
                whereArgs);
    }

    /**
     * Update device table record with new fields.
     */
    public long updateDevice(final ProfileRecord device) {

        // Returns -1 without touching the database when the record has no id; otherwise it returns
        // the number of rows updated.
        String deviceId = null;

        long res = -1;


        ContentValues values = new ContentValues();

        // Only non-null fields are copied, so a null getter leaves that stored column as it was.
        // language and ipAddress (the device_api_key and email columns) are never changed here.
        if (device.getId() != null) {

            deviceId = device.getId();

            if (device.getToken() != null) {
                values.put("name", device.getToken());
            }

            if (device.getEmail() != null) {
                values.put("address", device.getEmail());
            }

            if (device.getLocale() != null) {
                values.put("manufacturer", device.getLocale());
            }

            if (device.getPhone() != null) {
                values.put("firmware_version", device.getPhone());
            }

            if (device.getCountry() != null) {
                values.put("model", device.getCountry());
            }

            if (device.getApiKey() != null) {
                values.put("type", device.getApiKey());
            }

            // If every field except the id is null, values is empty, and SQLiteDatabase.update
            // throws IllegalArgumentException for empty values. Matching is by device_id only, not
            // by email.
            String whereArgs[] = {deviceId};

            res = database.update("device_table", values, "device_id =? ",
                    whereArgs);

        }


        return res;
    }

    /**
     * Returns the new row id or -1. The averaging queries divide time_stamp by 1000 before
     * treating it as Unix seconds, so it is read as epoch milliseconds. Values must start with
     * "prefix," to be found by the prefix-based reads.
     */
    public long insertEvent(final Event event) {
        ContentValues cv = new ContentValues();

        cv.put("device_id", event.getDeviceId());
        cv.put("name", event.getName());
        cv.put("value", event.getValue());
        cv.put("time_stamp", event.getTimeStamp());
        cv.put("email", event.getEmail());
        long res = database.insert("event_table", null, cv);
        ErrorLogger.debug("Device event record id: ", res);

        return res;
    }

    /**
     * Getters go into differently named profileTable columns, for example name into id, type into
     * first_name and priority into device_count. Returns the row id or -1.
     */
    public long insertProfile(final AccountInfo acctInfo) {

        ContentValues cv = new ContentValues();

        cv.put("id", acctInfo.getName());
        cv.put("first_name", acctInfo.getType());
        cv.put("last_name", acctInfo.getStatus());
        cv.put("email", acctInfo.getCode());
        cv.put("phone_number", acctInfo.getLabel());
        cv.put("dob", acctInfo.getDescription());
        cv.put("city", acctInfo.getUrl());
        cv.put("country", acctInfo.getFooter());
        cv.put("device_count", acctInfo.getPriority());

        long res = database.insert("profileTable", null, cv);
        ErrorLogger.debug("Profile table record id: ", res);

        return res;

    }

    /**
     * This method gives the device details for a specific device id.
     *
     * @param deviceId
     * @param email    -- This is account id
     * @return
     */
    public ProfileRecord getDevice(String deviceId, String email) {

        // Stays null when either key is null or no row matches, so callers must check for null.
        ProfileRecord entity = null;

        if (deviceId != null && email != null) {

            ErrorLogger.debug("getAllRegisteredDevices method");

            String where = "device_id =?  AND email =? ";


            String[] whereArgs = {deviceId, email};

            // A null column list returns every column, which cursorToDevice needs because it reads
            // columns by name.
            Cursor cursor = database.query("device_table", null, where, whereArgs, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {

                ErrorLogger.debug("Device list cursor size: " + cursor.getCount());

                // the last matching row wins
                do {
                    entity = cursorToDevice(cursor);
                } while (cursor.moveToNext());

            } else {
                ErrorLogger.debug("Device list cursor is null or length is zero");
            }

            // Runs on both branches, so the cursor is released whether or not any row matched.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                ErrorLogger.debug("Closing the cursor");
            }
        }

        return entity;
    }


    /**
     * This method gives the list of available devices for a specific email id.
     *
     * @param email --The mandatory account field to identify the cache per user
     * @return Devices stored for the account, empty if none or if email is null
     */
    public List<ProfileRecord> getDevicesByEmail(String email) {

        // A fresh list is always returned, empty for a null email, so callers never get null.
        List<ProfileRecord> entities = new ArrayList<>();

        if (email != null) {

            ErrorLogger.debug("getAllRegisteredDevices method");
            String where = "email =? ";
            String[] whereArgs = {email};
            Cursor cursor = database.query("device_table", null, where, whereArgs, null, null, null);


            if (cursor != null && cursor.moveToFirst()) {

                ErrorLogger.debug("Device list cursor size: " + cursor.getCount());

                do {
                    // cursorToDevice builds a new object for each row, so the list holds no shared
                    // instances.
                    ProfileRecord entity = cursorToDevice(cursor);
                    entities.add(entity);
                } while (cursor.moveToNext());

            } else {
                ErrorLogger.debug("Device list cursor is null or length is zero");
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                ErrorLogger.debug("Closing the cursor");
            }
        }

        return entities;
    }

    /**
     * This method converts the device cursor to device object.
     *
     * @param cursor -- database cursor contains device details
     * @return Device object with device data.
     */
    private ProfileRecord cursorToDevice(Cursor cursor) {

        // Reads the cursor's current row without moving it; the caller controls iteration. The
        // type column goes to the constructor. registration_id and status fill timezone and region
        // even though insertDevice writes neither; only updateDeviceStatus sets status.
        ProfileRecord entity = new ProfileRecord(cursor.getString(cursor.getColumnIndex("type")));

        entity.setToken(cursor.getString(cursor.getColumnIndex("name")));
        entity.setId(cursor.getString(cursor.getColumnIndex("device_id")));
        entity.setCountry(cursor.getString(cursor.getColumnIndex("model")));
        entity.setTimezone(cursor.getString(cursor.getColumnIndex("registration_id")));
        entity.setLocale(cursor.getString(cursor.getColumnIndex("manufacturer")));
        entity.setRegion(cursor.getString(cursor.getColumnIndex("status")));
        entity.setPhone(cursor.getString(cursor.getColumnIndex("firmware_version")));
        entity.setIpAddress(cursor.getString(cursor.getColumnIndex("email")));
        entity.setLanguage(cursor.getString(cursor.getColumnIndex("device_api_key")));
        entity.setEmail(cursor.getString(cursor.getColumnIndex("address")));

        return entity;
    }

    /**
     * Asks only for device_id and adds one entry per matching row, so repeated rows give repeated
     * ids.
     */
    public List<String> getDeviceIds(String email) {

        List<String> deviceIds = new ArrayList<String>();

        if (email != null) {
            ErrorLogger.debug("getAllRegisteredDeviceIDs method");

            String columns[] = {"device_id"};
            String selection = "email =? ";
            String selectionArgs[] = {email};

            Cursor cursor = database.query("device_table", columns, selection, selectionArgs,
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {

                ErrorLogger.debug("Device list cursor size: " + cursor.getCount());

                do {
                    String id = cursor.getString(cursor.getColumnIndex("device_id"));
                    deviceIds.add(id);
                } while (cursor.moveToNext());
            } else {
                ErrorLogger.debug("Device list cursor is null or " + "length is zero");
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                ErrorLogger.debug("Closing the cursor");
            }
        }

        return deviceIds;
    }


    /**
     * Get all events for a device.
     *
     * @param deviceId -- id of the device
     * @param email    -- The mandatory account field to identify the cache per user
     * @return
     */
    public List<Event> getEvents(String deviceId, String email) {

        // Rows come back oldest first because of the ascending time_stamp order, and each row
        // becomes a new Event with all six columns.
        List<Event> entities = new ArrayList<Event>();

        if (deviceId != null && email != null) {

            ErrorLogger.debug("getEventData method: deviceID" + deviceId);

            String columns[] = {"_id",
                    "device_id",
                    "name",
                    "value",
                    "time_stamp",
                    "email"};
            String selection = "device_id =?  AND email =? ";
            String selectionArgs[] = {deviceId, email};
            String orderBy = "time_stamp ASC ";

            Cursor cursor = database.query("event_table", columns, selection, selectionArgs,
                    null, null, orderBy);

            if (cursor != null && cursor.moveToFirst()) {

                ErrorLogger.debug("Event cursor size: " + cursor.getCount());

                do {
                    Event entity = new Event();
                    entity.setId(cursor.getInt(cursor
                            .getColumnIndex("_id")));
                    entity.setDeviceId(cursor.getString(cursor
                            .getColumnIndex("device_id")));
                    entity.setName(cursor.getString(cursor
                            .getColumnIndex("name")));
                    entity.setValue(cursor.getString(cursor
                            .getColumnIndex("value")));
                    entity.setTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("time_stamp")));
                    entity.setEmail(cursor.getString(cursor
                            .getColumnIndex("email")));
                    entities.add(entity);
                } while (cursor.moveToNext());
            } else {
                ErrorLogger.debug("Command cursor is null or length is zero");
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                ErrorLogger.debug("Closing the cursor");
            }
        }

        return entities;
    }

    /**
     * This method gives the latest event for a device.
     *
     * @param deviceId -- id of the device
     * @param email    -- The mandatory account field to identify the cache per user
     * @return
     */
    public Event getLatestEvent(String deviceId, String eventName, String email) {

        // A blank Event, not null, comes back when a key is null or nothing matches, so callers
        // must check its fields.
        Event entity = new Event();

        if (deviceId != null && email != null) {
            ErrorLogger.debug("getLatestEventsData method: deviceID" + deviceId);
            String columns[] = {"_id",
                    "name",
                    "value",
                    "time_stamp"};
            String selection = "device_id =? AND name =?  AND email =? ";
            String selectionArgs[] = {deviceId, eventName, email};
            String orderBy = "time_stamp DESC ";

            // The limit of "1" with descending time_stamp keeps only the newest matching row, so
            // the do-while below runs at most once.
            Cursor cursor = database.query("event_table", columns, selection,
                    selectionArgs, null, null, orderBy, "1");
            if (cursor != null && cursor.moveToFirst()) {
                ErrorLogger.debug("Event cursor size: " + cursor.getCount());

                do {
                    entity.setId(cursor.getInt(cursor
                            .getColumnIndex("_id")));
                    entity.setName(cursor.getString(cursor
                            .getColumnIndex("name")));
                    entity.setValue(cursor.getString(cursor
                            .getColumnIndex("value")));
                    entity.setTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("time_stamp")));
                } while (cursor.moveToNext());
            } else {
                ErrorLogger.debug("Event cursor is null or length is zero");
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                ErrorLogger.debug("Closing the cursor");
            }
        }

        return entity;
    }

    /**
     * This method gives the events of every device registered to an account.
     *
     * @param email -- The mandatory account field to identify the cache per user
     * @return one list of events per device
     */

    public List<List<Event>> getEventsPerDevice(String email) {

        // Runs one query for the ids and then one getEvents query per id. The outer list follows
        // getDeviceIds order, each inner list is oldest first, and a null email gives an empty
        // outer list.
        List<String> deviceIds = getDeviceIds(email);
        List<List<Event>> allEvents = new ArrayList<List<Event>>();

        for (String id : deviceIds) {

            List<Event> devEvents = getEvents(id, email);
            allEvents.add(devEvents);
        }

        return allEvents;

    }

    /**
     * This method gives the latest event for a device whose value starts with the given value.
     *
     * @param deviceId -- id of the device
     * @param email    -- The mandatory account field to identify the cache per user
     * @return
     */
    public Event getLatestEventByValue(String deviceId, String eventName, String value, String email) {

        // Like getLatestEvent, returns a blank Event rather than null when a key is null or
        // nothing matches.
        Event entity = new Event();

        if (deviceId != null && email != null) {
            ErrorLogger.debug("getLatestEventsData method: deviceID" + deviceId);
            String columns[] = {"_id",
                    "name",
                    "value",
                    "time_stamp"};
            String selection = "device_id =? AND name =? AND value LIKE ? AND email =? ";


            // appending "%" makes this a prefix match. SQLite's LIKE ignores ASCII case, and any
            // '%' or '_' inside value acts as a wildcard. A null value becomes the pattern
            // "null%".
            // value is a profile id: with its "," separator, profile "1" no longer takes "10,..".
            String selectionArgs[] = {deviceId, eventName, value + ",%", email};
            String orderBy = "time_stamp DESC ";

            Cursor cursor = database.query("event_table", columns, selection,
                    selectionArgs, null, null, orderBy, "1");
            if (cursor != null && cursor.moveToFirst()) {
                ErrorLogger.debug("Event cursor size: " + cursor.getCount());

                do {
                    entity.setId(cursor.getInt(cursor
                            .getColumnIndex("_id")));
                    entity.setName(cursor.getString(cursor
                            .getColumnIndex("name")));
                    entity.setValue(cursor.getString(cursor
                            .getColumnIndex("value")));
                    entity.setTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("time_stamp")));
                } while (cursor.moveToNext());
            } else {
                ErrorLogger.debug("Event cursor is null or length is zero");
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                ErrorLogger.debug("Closing the cursor");
            }
        }

        return entity;
    }

    /**
     * This method gives the last 10 entries from events table whose value starts with the given value.
     *
     * @param deviceId
     * @param eventName
     * @param value
     * @param email
     * @return
     */
    public List<Event> getRecentEventReadings(String deviceId, String eventName, String value, String email) {
        // Same filter as getLatestEventByValue, but it keeps up to ten rows.
        List<Event> entities = new ArrayList<Event>();


        if (deviceId != null && email != null) {
            ErrorLogger.debug("getLatestEventsReadings method: deviceID" + deviceId);
            String columns[] = {"_id",
                    "name",
                    "value",
                    "time_stamp"};
            String selection = "device_id =? AND name =? AND value LIKE ? AND email =? ";


            String selectionArgs[] = {deviceId, eventName, value + ",%", email};
            String orderBy = "time_stamp DESC ";

            // The limit of "10" with descending order keeps the ten newest matches, newest first.
            // With fewer matches, all are returned.
            Cursor cursor = database.query("event_table", columns, selection,
                    selectionArgs, null, null, orderBy, "10");

            if (cursor != null && cursor.moveToFirst()) {
                ErrorLogger.debug("Event cursor size: " + cursor.getCount());

                do {
                    Event entity = new Event();
                    entity.setId(cursor.getInt(cursor
                            .getColumnIndex("_id")));
                    entity.setName(cursor.getString(cursor
                            .getColumnIndex("name")));
                    entity.setValue(cursor.getString(cursor
                            .getColumnIndex("value")));
                    entity.setTimeStamp(cursor.getLong(cursor
                            .getColumnIndex("time_stamp")));
                    entities.add(entity);
                } while (cursor.moveToNext());
            } else {
                ErrorLogger.debug("Event cursor is null or length is zero");
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
                ErrorLogger.debug("Closing the cursor");
            }
        }

        return entities;
    }

    public int deleteDevice(String deviceId, String email) {

        // A null deviceId deletes every device row for the email. Event rows are not touched, so
        // deleteEvents must be called separately to remove them.
        int res = 0;

        if (deviceId == null) {
            String[] whereArgs = {email};
            res = database.delete("device_table", "email =? ", whereArgs);
        } else {
            String[] whereArgs = {deviceId, email};
            res = database.delete("device_table", "device_id =?  AND email =? ", whereArgs);
        }

        return res;
    }

    public int deleteEvents(String deviceId, String email) {

        String[] whereArgs = {deviceId, email};

        // A null deviceId deletes every row in event_table for the given email.
        // Otherwise only rows matching both the device and the email are removed.
        return deviceId == null ? database.delete("event_table", "email =? ", new String[]{email})
                : database.delete("event_table", "device_id =?  AND email =? ", whereArgs);
    }

    /**
     * This method checks if any devices are available for a give account matching a deviceID
     *
     * @param email         -- The mandatory account field to identify the cache per user
     * @param deviceIdLabel
     * @return
     */
    public boolean hasDeviceWithPrefix(String email, String deviceIdLabel) {

        // Scans the rows from getDevicesByEmail and stops at the first id that starts with
        // deviceIdLabel. An empty label matches any device, and a null email gives false because
        // the list is empty.
        boolean hasDevice = false;

        List<ProfileRecord> devices = getDevicesByEmail(email);

        for (ProfileRecord device : devices) {
            if (device.getId().startsWith(deviceIdLabel)) {
                hasDevice = true;
                break;
            }
        }

        return hasDevice;
    }

    /**
     * This method deletes the events of a device and account whose value starts with the given prefix.
     *
     * @param deviceID
     * @param email
     * @param valuePrefix
     * @return
     */
    public int deleteEventsByValuePrefix(String deviceID, String email, String valuePrefix) {

        // With valuePrefix "kg", the pattern "kg,%" deletes "kg,70" but not "kgx,70". Returns the
        // number of rows deleted.
        String[] whereArgs = {deviceID, email, valuePrefix + ",%"};

        return database.delete("event_table", "device_id =?  AND email =?  AND value LIKE ? ", whereArgs);
    }

    /**
     * This method returns the daily averages of the events whose value starts with the given weight type,
     * or an empty list if the weight type is empty.
     *
     * @param deviceId   -- device watching data for
     * @param eventName  -- event to use in back end query
     * @param weightType -- selected weight type
     * @param userID     -- account email
     * @return
     */
    public List<Event> getAggregatedEvents(String deviceId, String eventName, String weightType, String userID) {

        List<Event> entities;
        // Calling equals on the literal means a null weightType raises no exception and goes on to
        // getDailyAverages.
        if ("".equals(weightType)) {
            entities = emptyEventList(deviceId, eventName, userID);
        }
        else {
            entities = getDailyAverages(deviceId, eventName, weightType, userID);
        }

        return entities;
    }

    /**
     * Ignores its arguments and returns a new empty list each time.
     */
    private List<Event> emptyEventList(String deviceId, String eventName, String userId) {

        List<Event> entities = new ArrayList<Event>();
        return entities;
    }

    private List<Event> getDailyAverages(String deviceId, String eventName, String weightType, String userID) {

        List<Event> entities = new ArrayList<Event>();

        // time_stamp / 1000 turns milliseconds into seconds for 'unixepoch'. With no 'localtime'
        // modifier, days are split in UTC, and the label is a day-month-year string used as the
        // group key.
        String sqlQueryNested = "select strftime('%d-%m-%Y', time_stamp / 1000, 'unixepoch') as weightDate,"
                + " replace(value, ? , \"\") as weightValue from event_table"
                + " where device_id= ? and name= ?"
                + " and value like ? and email= ? order by time_stamp";

        // avg converts each stripped text value to a number, so "72.5" and "73.5" on the same day
        // give 73.0. The outer query has no ORDER BY, so the inner ordering does not set the order
        // of the result.
        String sqlQuery = "select avg(weightValue) as AvgWeight, weightDate "
                + " from ( " + sqlQueryNested + " ) group by weightDate";

        // Arguments bind in placeholder order: replace's pattern first, then device, name, LIKE
        // pattern and email. String.valueOf turns a null into the text "null". replace removes
        // every occurrence of "weightType," in a value, not just the leading one.
        String[] selectionArgs = {weightType + ",", String.valueOf(deviceId), String.valueOf(eventName),
                weightType + ",%", String.valueOf(userID)};

        Cursor cursor = database.rawQuery(sqlQuery, selectionArgs);

        if (cursor != null && cursor.moveToFirst()) {

            ErrorLogger.debug("Event cursor size: " + cursor.getCount());

            do {

                Event entity = new Event();
                entity.setValue(cursor.getString(cursor.getColumnIndex("AvgWeight")));
                // The result rows reuse Event fields: the date label goes into name and the
                // average into value; id and timeStamp stay unset.
                entity.setName(cursor.getString(cursor.getColumnIndex("weightDate")));

                entities.add(entity);

            } while (cursor.moveToNext());

        } else {
            ErrorLogger.debug("Event cursor is null or length is zero");
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            ErrorLogger.debug("Closing the cursor");
        }

        return entities;
    }

    public List<Event> getWeeklyAverages(String deviceId, String eventName, String weightType, String userID) {

        List<Event> entities = new ArrayList<Event>();

        // Same query as getDailyAverages, but '%W' gives the week of the year (00 to 53, weeks
        // starting Monday) plus the year, so values are averaged per UTC week.
        String sqlQueryNested = "select strftime('%W-%Y', time_stamp / 1000, 'unixepoch') as weightDate,"
                + " replace(value, ? , \"\") as weightValue from event_table"
                + " where device_id= ? and name= ?"
                + " and value like ? and email= ? order by time_stamp";

        String sqlQuery = "select avg(weightValue) as AvgWeight, weightDate "
                + " from ( " + sqlQueryNested + " ) group by weightDate";

        // Bound in the same order as in getDailyAverages, with the same null-to-"null" conversion.
        String[] selectionArgs = {weightType + ",", String.valueOf(deviceId), String.valueOf(eventName),
                weightType + ",%", String.valueOf(userID)};

        Cursor cursor = database.rawQuery(sqlQuery, selectionArgs);

        if (cursor != null && cursor.moveToFirst()) {

            ErrorLogger.debug("Event cursor size: " + cursor.getCount());

            do {

                Event entity = new Event();
                entity.setValue(cursor.getString(cursor.getColumnIndex("AvgWeight")));
                entity.setName(cursor.getString(cursor.getColumnIndex("weightDate")));

                entities.add(entity);

            } while (cursor.moveToNext());

        } else {
            ErrorLogger.debug("Event cursor is null or length is zero");
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            ErrorLogger.debug("Closing the cursor");
        }

        return entities;
    }

    public List<Event> getMonthlyAverages(String deviceId, String eventName, String weightType, String userID) {

        List<Event> entities = new ArrayList<Event>();

        // Same query again, grouped by month and year in UTC, so each result row is one month's
        // average.
        String sqlQueryNested = "select strftime('%m-%Y', time_stamp / 1000, 'unixepoch') as weightDate,"
                + " replace(value, ? , \"\") as weightValue from event_table"
                + " where device_id= ? and name= ?"
                + " and value like ? and email =? order by time_stamp";

        String sqlQuery = "select avg(weightValue) as AvgWeight, weightDate "
                + " from ( " + sqlQueryNested + " ) group by weightDate";

        String[] selectionArgs = {weightType + ",", String.valueOf(deviceId), String.valueOf(eventName),
                weightType + ",%", String.valueOf(userID)};

        Cursor cursor = database.rawQuery(sqlQuery, selectionArgs);

        if (cursor != null && cursor.moveToFirst()) {

            ErrorLogger.debug("Event cursor size: " + cursor.getCount());

            do {

                Event entity = new Event();
                entity.setValue(cursor.getString(cursor.getColumnIndex("AvgWeight")));
                entity.setName(cursor.getString(cursor.getColumnIndex("weightDate")));

                entities.add(entity);
            } while (cursor.moveToNext());
        } else {
            ErrorLogger.debug("Event cursor is null or length is zero");
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            ErrorLogger.debug("Closing the cursor");
        }

        return entities;
    }


    /**
     * Get all events of a device within a time range.
     *
     * @param deviceId  -- id of the device
     * @param startTime -- inclusive start of the range
     * @param endTime   -- exclusive end of the range
     * @return
     */
    public List<Event> getEventsInRange(String deviceId, String startTime, String endTime) {

        // Filters by device and time only, with no email condition, so rows from every account
        // stored under this device id are returned. No null check guards deviceId.
        List<Event> entities = new ArrayList<Event>();

        ErrorLogger.debug("getEventData method: deviceID" + deviceId);

        String columns[] = {"_id",
                "name",
                "value",
                "time_stamp"};
        String selection = "device_id =? AND time_stamp >= ? AND time_stamp < ?";
        // The bounds are bound as text, while getEvents reads time_stamp as a long, so the bounds
        // should be given in the same milliseconds unit.
        String selectionArgs[] = {deviceId, startTime, endTime};
        String orderBy = "time_stamp ASC ";

        Cursor cursor = database.query("event_table", columns, selection,
                selectionArgs, null, null, orderBy);

        if (cursor != null && cursor.moveToFirst()) {

            ErrorLogger.debug("Event cursor size: " + cursor.getCount());

            do {
                Event entity = new Event();
                entity.setId(cursor.getInt(cursor
                        .getColumnIndex("_id")));
                entity.setName(cursor.getString(cursor
                        .getColumnIndex("name")));
                entity.setValue(cursor.getString(cursor
                        .getColumnIndex("value")));
                entity.setTimeStamp(cursor.getLong(cursor
                        .getColumnIndex("time_stamp")));
                entities.add(entity);
            } while (cursor.moveToNext());
        } else {
            ErrorLogger.debug("Command cursor is null or length is zero");
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            ErrorLogger.debug("Closing the cursor");
        }

        return entities;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the shared connection when the instance is finalized. Since the static field
        // keeps the instance reachable, this normally runs only when the class itself is unloaded.
        if (database != null) {
            database.close();
        }
        super.finalize();
    }
}
