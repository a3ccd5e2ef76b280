/*
 * Opens the app's SQLite database through OrmLite and hands out one cached DAO per entity type.
 * getInstance returns a process-wide helper obtained from OpenHelperManager with the application
 * context. Callers then ask it for a DAO, which getDao builds on the first request and which is
 * reused afterwards. Both a fresh install and a version change create tables through
 * DatabaseSchema.createTables. close() clears most of the cached DAO fields, so the next getter
 * call for those rebuilds them.
 */
package com.jalbebex.smartNursery.thermometer.persistances.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.calendar.Alarm;
import com.jalbebex.smartNursery.thermometer.calendar.UserProfile;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.Reminder;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.RepeatReminder;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.Appointment;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.RepeatAppointment;
import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String TAG = "DatabaseHelper";
    
    /**
     * Raising this number makes Android call onUpgrade on devices that hold an older version, and
     * onUpgrade here only creates tables that do not exist yet.
     */
    private static final int DATABASE_VERSION = 3;
    
    /**
     * Filled on the first getInstance call and returned by every later one.
     */
    private static DatabaseHelper instance = null;
    
    private Dao<MeasurementResult, Long> measurementResultDao = null;
    private Dao<ThermoProfile, Long> thermoProfileDao = null;
    private Dao<ThermometerDevice, Long> thermometerDeviceDao = null;
    private Dao<Reminder, Long> reminderDao = null;
    private Dao<Appointment, Long> appointmentDao = null;
    private Dao<Alarm, Long> alarmDao = null;
    private Dao<RepeatReminder, Long> repeatReminderDao = null;
    private Dao<RepeatAppointment, Long> repeatAppointmentDao = null;
    private Dao<UserProfile, Long> userProfileDao = null;
    
    public DatabaseHelper(Context context) {
        // The string is the database file name, and null selects the default cursor factory.
        super(context, "com.hubbleconnected.thermometer", null, DATABASE_VERSION);
    }
    
    public static DatabaseHelper getInstance() {
        if (instance == null) {
            // The application object supplies the context, so callers need no Context of their
            // own.
            instance = OpenHelperManager.getHelper(SmartNurseryApplication.getInstance(), DatabaseHelper.class);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource) {
        try {
            Log.i(TAG, "Creating database");
            // Any SQLException is rethrown unchecked, so opening the database fails instead of
            // carrying on without tables.
            DatabaseSchema.createTables(connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(TAG, "Upgrade database");
            // No table is dropped or altered here: existing tables keep their old columns and
            // rows, and only tables missing at oldVersion are added.
            DatabaseSchema.createTables(connectionSource);
        } catch (SQLException e) {
            // Unlike onCreate, a failure here is logged and not rethrown, so the open continues
            // with whatever tables already exist.
            Log.e(TAG, "Can't drop database", e);
            e.printStackTrace();
        }
    }
    
    /**
     * Synchronized so that concurrent first calls build and store a single DAO. The getters below
     * repeat this build-once-then-reuse check for their own entity.
     */
    public synchronized Dao<MeasurementResult, Long> getMeasurementResultDao() throws SQLException {
        if (measurementResultDao == null) {
            measurementResultDao = getDao(MeasurementResult.class);
        }
        return measurementResultDao;
    }
    
    public synchronized Dao<ThermoProfile, Long> getThermoProfileDao() throws SQLException {
        if (thermoProfileDao == null) {
            thermoProfileDao = getDao(ThermoProfile.class);
        }
        return thermoProfileDao;
    }
    
    public synchronized Dao<ThermometerDevice, Long> getThermometerDeviceDao() throws SQLException {
        if (thermometerDeviceDao == null) {
            thermometerDeviceDao = getDao(ThermometerDevice.class);
        }
        return thermometerDeviceDao;
    }

    public synchronized Dao<Reminder, Long> getReminderDao() throws SQLException {
        if (reminderDao == null) {
            reminderDao = getDao(Reminder.class);
        }
        return reminderDao;
    }

    public synchronized Dao<Appointment, Long> getAppointmentDao() throws SQLException {
        if (appointmentDao == null) {
            appointmentDao = getDao(Appointment.class);
        }
        return appointmentDao;
    }

    public synchronized Dao<Alarm, Long> getAlarmDao() throws SQLException {
        if (alarmDao == null) {
            alarmDao = getDao(Alarm.class);
        }
        return alarmDao;
    }

    public synchronized Dao<RepeatReminder, Long> getRepeatReminderDao() throws SQLException {
        if (repeatReminderDao == null) {
            repeatReminderDao = getDao(RepeatReminder.class);
        }
        return repeatReminderDao;
    }

    public synchronized Dao<RepeatAppointment, Long> getRepeatAppointmentDao() throws SQLException {
        if (repeatAppointmentDao == null) {
            repeatAppointmentDao = getDao(RepeatAppointment.class);
        }
        return repeatAppointmentDao;
    }
    
    public Dao<UserProfile, Long> getUserProfileDao() throws SQLException {
        if (userProfileDao == null) {
            userProfileDao = getDao(UserProfile.class);
        }
        return userProfileDao;
    }
    
    @Override
    public void close() {
        // After the underlying helper closes, the fields below are nulled, so those getters call
        // getDao again on their next use.
        super.close();

        measurementResultDao = null;
        thermoProfileDao = null;
        thermometerDeviceDao = null;
        reminderDao = null;
        alarmDao = null;
        appointmentDao = null;
        userProfileDao = null;
    }


}
