/*
 * Persists thermometer devices, the profiles tied to them and their measurement results through
 * three ORMLite DAOs, exposed only as static methods. The DatabaseHelper and each DAO are fetched
 * on first use and kept in static fields for later calls. Lookups go by registration id, MAC
 * address, owner id, profile id or the device_id foreign column. Most methods log SQLException and
 * return null, an empty list or nothing. deleteAllDeviceInformation removes a device's profiles
 * and results before the device row, and saveProfile merges into an existing profile row instead
 * of adding a second one.
 */
package com.jalbebex.smartNursery.thermometer.persistances;

import android.util.Log;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.database.DatabaseHelper;
import com.jalbebex.smartNursery.thermometer.util.TemperatureUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ThermoProfileRepository {

    private static String logTag = "ThermoProfileRepository";
    /**
     * Filled once by getDatabaseHelper and reused by all three DAO getters.
     */
    private static DatabaseHelper databaseHelper;
    /**
     * Each DAO field stays null until its getter first succeeds, and is reused after that.
     */
    private static Dao<ThermoProfile, Long> profileDao;
    private static Dao<ThermometerDevice, Long> deviceDao;
    private static Dao<MeasurementResult, Long> resultDao;

    /**
     * Synchronized so that the first concurrent callers share one stored helper reference.
     */
    private static synchronized DatabaseHelper getDatabaseHelper() {
        if (databaseHelper == null) {
            databaseHelper = DatabaseHelper.getInstance();
        }
        return databaseHelper;
    }

    /**
     * If the helper throws, the field stays null and the next call tries again.
     */
    private static Dao<ThermoProfile, Long> getProfileDao() throws SQLException {
        if (profileDao == null) {
            profileDao = getDatabaseHelper().getThermoProfileDao();
        }
        return profileDao;
    }

    private static Dao<ThermometerDevice, Long> getDeviceDao() throws SQLException {
        if (deviceDao == null) {
            deviceDao = getDatabaseHelper().getThermometerDeviceDao();
        }
        return deviceDao;
    }

    private static Dao<MeasurementResult, Long> getResultDao() throws SQLException {
        if (resultDao == null) {
            resultDao = getDatabaseHelper().getMeasurementResultDao();
        }
        return resultDao;
    }

    /**
     * Inserts the device when its id is not stored, otherwise updates that row.
     */
    public static void saveDevice(ThermometerDevice device) {
        try {
            getDeviceDao().createOrUpdate(device);
        } catch (SQLException e) {
            Log.e(logTag, "Could not persist device.", e);
        }
    }

    /**
     * Only changes an existing row matched by id. A device that was never stored is not inserted.
     */
    public static void updateDevice(ThermometerDevice device) {
        try {
            getDeviceDao().update(device);
        } catch (SQLException e) {
            Log.e(logTag, "Could not persist device.", e);
        }
    }

    /**
     * The first argument is matched against the registrationId column through
     * getDeviceByRegistrationId. If nothing matches, a warning is logged and nothing is written.
     */
    public static void updateDeviceName(String macAddress,String deviceName) {
        try {
            ThermometerDevice device  = getDeviceByRegistrationId(macAddress);
            if (device == null) {
                Log.w(logTag, "No device found to rename.");
                return;
            }
            device.setDeviceName(deviceName);
            getDeviceDao().update(device);
        } catch (SQLException e) {
            Log.e(logTag, "Could not persist device.", e);
        }
    }

    /**
     * Updates one stored result row by its id.
     */
    public static void updateResult(MeasurementResult deviceList) {
        try {
            getResultDao().update(deviceList);
        } catch (SQLException e) {
            Log.e(logTag, "Could not update result.", e);
        }
    }

    /**
     * Profiles found through the device_id column are deleted first, then the results reached
     * through the stored device, then the device row. deleteProfile and deleteResult catch their
     * own errors, so one bad row does not stop the loops. The results list can be null when no
     * device has this registration id, which the null checks cover.
     */
    public static void deleteAllDeviceInformation(ThermometerDevice device) {
        try {
            List<ThermoProfile> profileList = getProfilesByDevice(device);
            Log.d(logTag, "deleteAllDeviceInformation profileSize: " + profileList.size());
            if (null != profileList && !profileList.isEmpty()) {
                for (ThermoProfile profile : profileList) {
                    deleteProfile(profile);
                }
            }
            List<MeasurementResult> results = getResultsByDevice(device);
            Log.d(logTag, "deleteAllDeviceInformation resultSize: " + (results == null ? 0 : results.size()));
            if (null != results && !results.isEmpty()) {
                for (MeasurementResult result : results) {
                    deleteResult(result);
                }
            }
            getDeviceDao().delete(device);
        } catch (SQLException e) {
            Log.e(logTag, "Could not delete device.", e);
        }
    }

    public static void deleteProfile(ThermoProfile profile) {
        try {
            getProfileDao().delete(profile);
        } catch (SQLException e) {
            Log.e(logTag, "Could not delete profile.", e);
        }
    }

    public static List<ThermometerDevice> getDevicesByOwnerId(String ownerId) {
        List<ThermometerDevice> result;
        try {
            // Matches the ownerUserId column. On failure the stack trace is printed and an empty
            // list is returned.
            result = getDeviceDao().queryForEq("ownerUserId", ownerId);
        } catch (SQLException e) {
            e.printStackTrace();
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * Looks the device up again by registration id and returns the measurement collection of the
     * first match. Returns null, not an empty list, when no device matches or the query fails.
     */
    public static List<MeasurementResult> getResultsByDevice(ThermometerDevice device) {
        List<MeasurementResult> result = null;

        try {
            List<ThermometerDevice> devices = getDeviceDao().queryForEq("registrationId", device.getRegistrationId());

            if (!devices.isEmpty()) {
                result = devices.get(0).getMeasurementResults();
            }
        } catch (SQLException e) {
            Log.e(logTag, "Could not query result.", e);
        }

        return result;
    }

    /**
     * Several rows may share the id. Only the first is returned, and the logged size shows how
     * many matched.
     */
    public static ThermometerDevice getDeviceByRegistrationId(String registrationId) {
        ThermometerDevice result = null;

        try {
            List<ThermometerDevice> devices = getDeviceDao().queryForEq("registrationId", registrationId);
            Log.d(logTag, "getDeviceByRegistrationId: size: " + devices.size());
            if (!devices.isEmpty()) {
                result = devices.get(0);
            }
        } catch (SQLException e) {
            Log.e(logTag, "Could not query device.", e);
        }

        return result;
    }

    public static ThermometerDevice getDeviceByMacAddress(String macAddress) {
        ThermometerDevice result = null;

        try {
            // The address goes through TemperatureUtils.stripColons before being compared with the
            // macAddress column, so stored addresses must be in that same form to match.
            List<ThermometerDevice> devices = getDeviceDao().queryForEq("macAddress", TemperatureUtils.stripColons(macAddress));
            if (!devices.isEmpty()) {
                result = devices.get(0);
            }
        } catch (SQLException e) {
            Log.e(logTag, "Could not query device.", e);
        }

        return result;
    }

    /**
     * Unlike the other methods, this lets SQLException reach the caller. When no row matches both
     * this device and this profileId, the profile is inserted. Otherwise its fields are copied
     * onto the first existing row, which keeps its own database id. For example, saving profile
     * "p1" for device D twice leaves a single row holding the second call's values.
     */
    public static void saveProfile(ThermoProfile profile) throws SQLException {
        // Check whether the profile already exists
        QueryBuilder<ThermoProfile, Long> profileQueryBuilder = getProfileDao().queryBuilder();
        profileQueryBuilder.where().eq("device_id", profile.getDevice())
                .and()
                .eq("profileId", profile.getProfileId());
        List<ThermoProfile> resultProfiles = getProfileDao().query(profileQueryBuilder.prepare());
        if (resultProfiles.isEmpty()) {
            getProfileDao().createOrUpdate(profile);
        } else {
            // The stored row is updated instead of the argument, so the database id of the
            // existing row is kept even if the passed object has a different or empty id.
            ThermoProfile existProfile = resultProfiles.get(0);
            existProfile.setName(profile.getName());
            existProfile.setProfileId(profile.getProfileId());
            existProfile.setGroup(profile.getGroup());
            existProfile.setDevice(profile.getDevice());
            existProfile.setImageUrl(profile.getImageUrl());
            existProfile.setLocalImagePath(profile.getLocalImagePath());
            existProfile.setDateOfBirth(profile.getDateOfBirth());
            existProfile.setGender(profile.getGender());
            getProfileDao().update(existProfile);
        }
    }

    /**
     * Returns the first profile stored for this device with the given group, or null when there is
     * none or the query fails.
     */
    public static ThermoProfile getProfileByDeviceAndGroup(ThermometerDevice device, int group) {
        ThermoProfile result = null;

        try {
            QueryBuilder<ThermoProfile, Long> profileQueryBuilder = getProfileDao().queryBuilder();
            profileQueryBuilder.where()
                    .eq("device_id", device)
                    .and().eq("group", group);
            List<ThermoProfile> resultProfiles = getProfileDao().query(profileQueryBuilder.prepare());
            if (!resultProfiles.isEmpty()) {
                result = resultProfiles.get(0);
            }
        } catch (SQLException e) {
            Log.e(logTag, "Could not queryAllProfileByDevice.", e);
        }

        return result;
    }

    /**
     * Updates by the profile's id. Errors are logged and printed but not reported to the caller.
     */
    public static void updateProfile(ThermoProfile profile) {
        try {
            getProfileDao().update(profile);
        } catch (SQLException e) {
            Log.e(logTag, "Could not updateProfile.", e);
            e.printStackTrace();
        }
    }

    /**
     * Returns every profile whose device_id refers to this device, or an empty list on error.
     */
    public static List<ThermoProfile> getProfilesByDevice(ThermometerDevice device) {
        List<ThermoProfile> result;
        try {
            QueryBuilder<ThermoProfile, Long> builder = getProfileDao().queryBuilder();
            builder.where().eq("device_id", device);
            PreparedQuery<ThermoProfile> preparedQuery = builder.prepare();
            result = getProfileDao().query(preparedQuery);
        } catch (SQLException e) {
            Log.e(logTag, "Could not queryAllProfileByDevice.", e);
            result = new ArrayList<>();
        }

        return result;
    }

    /**
     * The device is found by the colon-stripped address from measurementResultSet. When no device
     * matches, nothing is stored and nothing is logged. Otherwise the first match is attached to
     * the result, the device row is written again, and then the result is written.
     */
    public static void saveResult(MeasurementResult result, RemoteDevice measurementResultSet) {
        try {
            List<ThermometerDevice> thermometerDeviceList = getDeviceDao().queryForEq("macAddress", TemperatureUtils.stripColons(measurementResultSet.getDeviceAddress()));
            if (thermometerDeviceList != null && !thermometerDeviceList.isEmpty()) {
                result.setDevice(thermometerDeviceList.get(0));
                QueryBuilder<ThermoProfile, Long> thermoProfileLongQueryBuilder = getProfileDao().queryBuilder();
                thermoProfileLongQueryBuilder.where().eq("device_id", thermometerDeviceList);
                getDeviceDao().createOrUpdate(result.getDevice());
                getResultDao().createOrUpdate(result);
            }

        } catch (SQLException e) {
            Log.e(logTag, "Could not persist result.", e);
        }
    }

    /**
     * Compares the given deviceId string with the device_id column and profileId with profileId.
     * Returns the first match, or null when there is none or on error.
     */
    public static ThermoProfile getProfileByIdAndDevice(String profileId, String deviceId) {
        try {
            QueryBuilder<ThermoProfile, Long> profileQueryBuilder = getProfileDao().queryBuilder();
            profileQueryBuilder.where().eq("device_id", deviceId)
                    .and().eq("profileId", profileId);
            List<ThermoProfile> resultProfiles = getProfileDao().query(profileQueryBuilder.prepare());
            if (!resultProfiles.isEmpty()) {
                return resultProfiles.get(0);
            }
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
        }

        return null;
    }

    /**
     * Matches on profileId alone across all devices and returns the first row, or null.
     */
    public static ThermoProfile getProfileById(String profileID) {
        try {
            QueryBuilder<ThermoProfile, Long> profileQueryBuilder = getProfileDao().queryBuilder();
            profileQueryBuilder.where().eq("profileId", profileID);
            List<ThermoProfile> resultProfiles = getProfileDao().query(profileQueryBuilder.prepare());
            if (!resultProfiles.isEmpty()) {
                return resultProfiles.get(0);
            }
        } catch (SQLException sqlException) {
            AppLog.error(logTag, sqlException.getMessage());

        }

        return null;
    }


    /**
     * Deletes one result row by id, logging any failure.
     */
    public static void deleteResult(MeasurementResult result) {
        try {
            getResultDao().delete(result);
        } catch (SQLException e) {
            Log.e(logTag, "Could not delete result.", e);
        }
    }

    /**
     * Deletes results one at a time. The first exception ends the loop, so the results after it
     * stay stored.
     */
    public static void deleteResults(List<MeasurementResult> deletedResults) {
        try {
            for (MeasurementResult deletedResult : deletedResults) {
                getResultDao().delete(deletedResult);
            }
        } catch (SQLException e) {
            Log.e(logTag, "Could not delete result.", e);
        }
    }

}
