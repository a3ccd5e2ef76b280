/*
 * Gives the calendar features one shared point for storing and querying reminders, appointments,
 * alarms and user profiles through ORMLite DAOs taken from the DatabaseHelper singleton. Callers
 * get the object through getInstance. Each public method fetches the DAO it needs, runs one query,
 * create-or-update or delete, and turns any SQLException into an AppLog entry plus a neutral
 * return: false, null or a new empty list. Reminders and appointments can carry a repeat record
 * kept in its own table, so their save and delete methods also write or remove that record.
 */
package com.jalbebex.smartNursery.thermometer.persistances;

import android.text.TextUtils;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.calendar.Alarm;
import com.jalbebex.smartNursery.thermometer.calendar.UserProfile;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.Reminder;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.RepeatReminder;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.Appointment;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.RepeatAppointment;
import com.jalbebex.smartNursery.thermometer.persistances.database.DatabaseHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no database state of its own; every DAO is requested again on each call, so the class
 * depends only on DatabaseHelper.getInstance being usable.
 */
public class CalendarRepository {

    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static CalendarRepository instance = null;

    /**
     * Tag passed to AppLog.error for every caught SQLException in this class.
     */
    private String logTag = "CalendarDatabase";

    /**
     * Synchronized so that two threads making the first call at once cannot each create an
     * instance.
     */
    public static synchronized CalendarRepository getInstance() {
        if (instance == null) {
            instance = new CalendarRepository();
        }
        return instance;
    }

    /**
     * Nothing is cached here; each call asks DatabaseHelper for its instance again.
     */
    private static synchronized DatabaseHelper getDatabaseHelper() {
        return DatabaseHelper.getInstance();
    }

    /**
     * Like the other DAO getters below, this delegates to the helper on every call instead of
     * keeping the DAO in a field.
     */
    private synchronized Dao<Reminder, Long> getReminderDao()
            throws SQLException {
        return getDatabaseHelper().getReminderDao();
    }

    private synchronized Dao<Appointment, Long> getAppointmentDao()
            throws SQLException {
        return getDatabaseHelper().getAppointmentDao();
    }

    private synchronized Dao<Alarm, Long> getAlarmDao()
            throws SQLException {
        return getDatabaseHelper().getAlarmDao();
    }

    private synchronized Dao<RepeatReminder, Long> getRepeatReminderDao()
            throws SQLException {
        return getDatabaseHelper().getRepeatReminderDao();
    }

    private synchronized Dao<RepeatAppointment, Long> getRepeatAppointmentDao()
            throws SQLException {
        return getDatabaseHelper().getRepeatAppointmentDao();
    }

    private synchronized Dao<UserProfile, Long> getUserProfileDao() throws SQLException {
        return getDatabaseHelper().getUserProfileDao();
    }

    /**
     * The repeat record is given the reminder's id, so it can be found from its parent, and is
     * written before the reminder itself. If the repeat write throws, the reminder is not written
     * and false is returned.
     */
    public boolean saveReminder(Reminder reminder) {
        boolean result = false;
        try {
            // A reminder without a repeat never touches the repeat table.
            if (reminder.getRepeat() != null) {
                reminder.getRepeat().setReminderId(reminder.getReminderId());
                getRepeatReminderDao().createOrUpdate(reminder.getRepeat());
            }

            // createOrUpdate inserts the row when its id is not yet stored and updates it
            // otherwise, so saving the same reminder twice leaves one row.
            getReminderDao().createOrUpdate(reminder);
            result = true;
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
        }

        return result;
    }

    /**
     * A query builder with no where clause returns every row. On failure an empty list comes back,
     * so callers cannot tell an error from an empty table.
     */
    public List<Reminder> getAllReminders() {
        List<Reminder> result;
        try {
            result = getReminderDao().queryBuilder().query();
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
            result = new ArrayList<Reminder>();
        }
        return result;
    }

    public List<Reminder> getRemindersByProfileId(String profileId) {
        List<Reminder> result;
        try {
            // queryForEq does an exact match on the profileId column.
            result = getReminderDao().queryForEq("profileId", profileId);
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
            result = new ArrayList<Reminder>();
        }
        return result;
    }

    /**
     * A null or empty id returns null without querying. Otherwise queryForFirst gives the first
     * row whose reminderId matches, or null when none does.
     */
    public Reminder getReminderById(String reminderId) {
        Reminder result = null;
        if (!TextUtils.isEmpty(reminderId)) {
            try {
                result = getReminderDao().queryForFirst(
                        getReminderDao().queryBuilder().where()
                                .eq("reminderId", reminderId).prepare());
            } catch (SQLException e) {
                AppLog.error(logTag, e.getMessage());
            }
        }
        return result;
    }

    /**
     * The reminder row is removed before its repeat row. If the first delete throws, the repeat
     * row stays and the method returns false.
     */
    public boolean deleteReminder(Reminder reminder) {
        boolean result = false;
        try {
            getReminderDao().delete(reminder);

            getRepeatReminderDao().delete(reminder.getRepeat());

            result = true;
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
        }
        return result;
    }

    /**
     * Reminders are loaded through getAllReminders, which yields an empty list on its own errors.
     * The repeat row of each one is deleted, and then a delete builder with no where clause
     * removes every reminder row.
     */
    public boolean deleteAllReminders() {
        boolean result = false;
        try {
            List<Reminder> allReminders = getAllReminders();
            for (Reminder reminder : allReminders) {
                getRepeatReminderDao().delete(reminder.getRepeat());
            }
            getReminderDao().deleteBuilder().delete();
            result = true;
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
        }
        return result;
    }

    /**
     * Follows the same order as saveReminder: the appointment's id is copied into its repeat, the
     * repeat is written, and then the appointment.
     */
    public boolean saveAppointment(Appointment appointment) {
        boolean result = false;

        try {
            appointment.getProfileId();

            if (appointment.getRepeat() != null) {
                appointment.getRepeat().setAppointmentId(
                        appointment.getAppointmentId());
                getRepeatAppointmentDao().createOrUpdate(appointment.getRepeat());
            }

            getAppointmentDao().createOrUpdate(appointment);
            result = true;
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
        }

        return result;
    }

    /**
     * Deletes the appointment row before its repeat row. A failure on the first delete leaves the
     * repeat row and returns false.
     */
    public boolean deleteAppointment(Appointment appointment) {
        boolean result = false;

        try {
            getAppointmentDao().delete(appointment);

            getRepeatAppointmentDao().delete(appointment.getRepeat());
            result = true;
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
        }
        return result;
    }

    /**
     * Same sequence as deleteAllReminders: the repeat of each loaded appointment is deleted, then
     * the whole appointment table is cleared.
     */
    public boolean deleteAllAppointments() {
        boolean result = false;
        try {
            List<Appointment> allAppointments = getAllAppointments();
            for (Appointment appointment : allAppointments) {
                getRepeatAppointmentDao().delete(appointment.getRepeat());
            }
            getAppointmentDao().deleteBuilder().delete();
            result = true;
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
        }
        return result;
    }

    /**
     * Returns every appointment, or an empty list when the query fails.
     */
    public List<Appointment> getAllAppointments() {
        List<Appointment> result;
        try {
            result = getAppointmentDao().queryBuilder().query();
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
            result = new ArrayList<Appointment>();
        }
        return result;
    }

    /**
     * An empty or null id short-circuits to null. Otherwise this returns the first appointment
     * whose appointmentId matches, or null.
     */
    public Appointment getAppointmentById(String appointmentId) {
        Appointment result = null;
        if (!TextUtils.isEmpty(appointmentId)) {
            try {
                result = getAppointmentDao()
                        .queryForFirst(
                                getAppointmentDao().queryBuilder().where()
                                        .eq("appointmentId", appointmentId)
                                        .prepare());
            } catch (SQLException e) {
                AppLog.error(logTag, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Exact match on objectId. An error yields an empty list.
     */
    public List<Alarm> getAlarmsByObjectId(String objectId) {
        List<Alarm> result;
        try {
            result = getAlarmDao().queryForEq("objectId", objectId);
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
            result = new ArrayList<Alarm>();
        }
        return result;
    }

    /**
     * Exact match on the type column. An error yields an empty list.
     */
    public List<Alarm> getAlarmsByType(String type) {
        List<Alarm> result;
        try {
            result = getAlarmDao().queryForEq(
                    "type", type);
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
            result = new ArrayList<Alarm>();
        }
        return result;
    }

    /**
     * Both conditions are ANDed. For example, type "T" and profile "p1" return only alarms that
     * match both, not every alarm of type "T".
     */
    public List<Alarm> getAlarmsByTypeAndProfileId(String type, String profileId) {
        List<Alarm> result;
        try {
            result = getAlarmDao().queryBuilder()
                    .where().eq("type", type).and()
                    .eq("profileId", profileId).query();
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
            result = new ArrayList<Alarm>();
        }
        return result;
    }

    /**
     * Stores the given Alarm with a single createOrUpdate, keyed by its id.
     */
    public boolean saveAlarm(Alarm appointment) {
        boolean result = false;

        try {
            getAlarmDao().createOrUpdate(appointment);
            result = true;
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
        }

        return result;
    }

    /**
     * ORMLite deletes the listed rows by id in one DAO call. Rows that are not stored do not cause
     * a failure.
     */
    public boolean deleteAlarms(List<Alarm> dataList) {
        boolean result = false;

        try {
            getAlarmDao().delete(dataList);
            result = true;
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
        }
        return result;
    }

    /**
     * Removes every alarm whose objectId, time and type all match, without loading any row first.
     * The returned count is ignored, so zero matches still give true.
     */
    public boolean deleteAlarm(String objectId, long time, String type) {
        boolean result = false;
        try {
            DeleteBuilder<Alarm, Long> deleteBuilder = getAlarmDao().deleteBuilder();
            deleteBuilder.where()
                    .eq("objectId", objectId)
                    .and()
                    .eq("time", time)
                    .and()
                    .eq("type", type);

            deleteBuilder.delete();
            result = true;
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
        }
        return result;
    }

    /**
     * With no where clause the whole profile table is emptied. Errors are only logged, and the
     * caller gets no signal.
     */
    public void deleteAllUserProfiles() {
        try {
            DeleteBuilder<UserProfile, Long> deleteBuilder = getUserProfileDao().deleteBuilder();
            deleteBuilder.delete();
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
        }
    }

    public void saveUserProfile(UserProfile profile) {
        try {
            // Inserts or updates by id. Failures are logged and not reported to the caller.
            getUserProfileDao().createOrUpdate(profile);
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
        }
    }

    /**
     * Returns true only when at least one profile has this email. A failed query also gives false.
     */
    public boolean hasUserProfileWithEmail(String email) {
        boolean result = false;
        try {
            UserProfile profile = getUserProfileDao().queryBuilder().where().eq("email", email).queryForFirst();
            if (profile != null) {
                result = true;
            }
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
        }

        return result;
    }

    public UserProfile getUserProfileByProfileId(String profileId) {
        UserProfile userProfile = null;
        try {
            // Matches against the column named mProfileID, not profileId. Returns the first match,
            // or null when there is none or the query fails.
            userProfile = getUserProfileDao().queryBuilder().where().eq("mProfileID", profileId).queryForFirst();
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
        }

        return userProfile;
    }

    /**
     * A null list is ignored. Each profile is saved on its own, so a failing one is logged and the
     * loop goes on with the rest.
     */
    public void saveUserProfiles(List<UserProfile> list) {
        if (null != list) {
            for (UserProfile profile : list) {
                saveUserProfile(profile);
            }
        }
    }

    /**
     * Returns every profile sharing the email, or an empty list on error.
     */
    public List<UserProfile> getUserProfilesByEmail(String email) {
        List<UserProfile>userProfileList;
        try {
            userProfileList = getUserProfileDao().queryBuilder().where().eq("email", email).query();
        } catch (SQLException e) {
            AppLog.error(logTag, e.getMessage());
            userProfileList = new ArrayList<>();
        }

        return userProfileList;
    }
}
