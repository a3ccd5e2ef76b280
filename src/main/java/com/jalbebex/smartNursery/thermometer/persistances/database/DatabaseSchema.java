/*
 * Creates the nine tables behind the helper's DAOs, one per entity class, in a fixed order. Every
 * call is create-if-not-exists, so on a database that already has some or all of the tables it
 * only adds the missing ones and never changes existing columns. That is why the helper can use it
 * for both creation and upgrade.
 */
package com.jalbebex.smartNursery.thermometer.persistances.database;

import com.jalbebex.smartNursery.thermometer.calendar.Alarm;
import com.jalbebex.smartNursery.thermometer.calendar.UserProfile;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.Reminder;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.RepeatReminder;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.Appointment;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.RepeatAppointment;
import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public abstract class DatabaseSchema {
    /**
     * Becomes true only after all nine calls succeed. If one throws, the tables created before it
     * stay in place and the flag keeps its earlier value.
     */
    protected static boolean initialized = false;

    public static void createTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTableIfNotExists(connectionSource, ThermometerDevice.class);
        TableUtils.createTableIfNotExists(connectionSource, ThermoProfile.class);
        TableUtils.createTableIfNotExists(connectionSource, MeasurementResult.class);
        TableUtils.createTableIfNotExists(connectionSource, RepeatReminder.class);
        TableUtils.createTableIfNotExists(connectionSource, RepeatAppointment.class);
        TableUtils.createTableIfNotExists(connectionSource, Reminder.class);
        TableUtils.createTableIfNotExists(connectionSource, Appointment.class);
        TableUtils.createTableIfNotExists(connectionSource, Alarm.class);
        TableUtils.createTableIfNotExists(connectionSource, UserProfile.class);
        initialized = true;
    }
}
