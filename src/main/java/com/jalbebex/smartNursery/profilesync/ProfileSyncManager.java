/*
 * Copies an account's profiles and weight events from the server into local stores and downloads
 * profile images. startSync sets the syncing flag and starts ProfileSyncTask. Its config response
 * is written in order: calendar user profiles, then thermometer profiles, then device profiles
 * into profileStore, with stale device profiles removed. After that it notifies the listener,
 * launches DeviceEventSyncTask to page through events per device profile into weightStore, and
 * requests each profile image into app-private storage. Both tasks and all callbacks share the
 * syncing flag, listener, stores and timestamp format.
 */
package com.jalbebex.smartNursery.profilesync;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.DeviceSettingsRequest;
import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.framework.api.response.EventsResponse;
import com.jalbebex.framework.service.api.ApiClient;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileData;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileDataResponse;
import com.jalbebex.framework.service.model.DeviceProfile;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.smartNursery.songs.ScaleProfileDatabase;
import com.jalbebex.smartNursery.thermometer.calendar.UserProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.CalendarRepository;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance serves one account: the accessToken and accountEmail fixed at construction select
 * what every request and store query uses.
 */
public class ProfileSyncManager {

    /**
     * Walks the account's stored device ids and, for each id with the required prefix, requests
     * events page by page for every stored profile of that device. A new instance is created on
     * each profile sync, so its page offsets start over every run.
     */
    private class DeviceEventSyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Overwritten with each matching device id in the loop, so it ends holding the last one
         * matched.
         */
        private String deviceName = "";
        /**
         * Page offset of the first events request for each profile. Later offsets are kept per
         * device and profile in pageOffsets.
         */
        private int retryCount = 0;

        /**
         * Keyed by "deviceId,profileId", for example device D and profile P give "D,P". The value
         * is the next page offset to request for that pair.
         */
        private final Map<String, Integer> pageOffsets = new ConcurrentHashMap<String, Integer>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // get deviceId
            List<String> deviceIds = weightStore.getDeviceIds(accountEmail);
            for (String deviceId : deviceIds) {
                // fetch profiles
                if (deviceId.startsWith("070009")) {
                    deviceName = deviceId;

                    System.out.println("deviceName inside " + deviceId);
                    // Each stored profile of the device starts its own independent paging chain.
                    List<DeviceProfile> profiles = profileStore.getAllProfiles(accountEmail, deviceId);
                    for (DeviceProfile profile : profiles) {
                        // fetch events
                        fetchEventFromServer(profile.getId(), deviceId);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onFetchComplete(result);
        }

        protected void onFetchComplete(Void result) {
            super.onPostExecute(result);
        }


        /**
         * Requests one page of events for a profile on a device. The response handler stores the
         * new events and calls this method again with the next offset until the page count is
         * reached, so each profile's pages are fetched one after another.
         */
        private void fetchEventFromServer(final String profileId, final String deviceName) {
            System.out.println("fetchEventFromServer " + deviceName);

            DeviceSettingsRequest txRequest = new DeviceSettingsRequest(SharedPreferenceManager.getInstance().getString(
                    "api_key", null), deviceName);
            final String pageKey = deviceName + "," + profileId;
            // The first call for a key uses retryCount (0); every later call uses the offset
            // stored by the previous response for the same key.
            final int offset = pageOffsets.containsKey(pageKey) ? pageOffsets.get(pageKey) : retryCount;
            txRequest.setOffset(offset);// offset ranges from 0,1,2,3...
            txRequest.setDescription(profileId);
            // Pages hold at most 10 events, so a page count of 3, which requests offsets 0 to 3,
            // asks for up to 40 events for that profile.
            txRequest.setLimit(10);

            DeviceManager.getInstance(context).getEvents(txRequest, new Response.Listener<EventsResponse>() {
                @Override
                public void onResponse(EventsResponse response) {
                    EventItem[] eventArray = response.getEvents();
                    // Read once per page, before any insert from this page, so duplicates are
                    // checked only against events stored before this response arrived.
                    List<Event> events = weightStore.getEvents(deviceName, accountEmail);
                    // A single Event object is reused for every item; its fields are overwritten
                    // in each iteration before the equals check and insertEvent.
                    Event event = new Event();
                    for (int i = 0; i < eventArray.length; i++) {
                        String value = eventArray[i].getValue();
                        String timeStamp = eventArray[i].getTimeStamp();

                        // If parsing fails, the exception is swallowed and gmtTime keeps the time
                        // at which it was created, so the event is stamped with the current time.
                        Calendar gmtTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.getDefault());
                        // The pattern quotes Z as a literal character, so the zone comes only from
                        // this setTimeZone call. The format object is shared with every other
                        // response handler.
                        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        try {
                            gmtTime.setTime(timestampFormat.parse(timeStamp));
                        } catch (Exception ex) {

                        }

                        event.setDeviceId(deviceName);
                        event.setName("weight");
                        event.setEmail(accountEmail);
                        // The stored value joins profile and reading: profile P with value 12.5
                        // gives "P,12.5".
                        event.setValue(profileId + "," + value);
                        event.setTimeStamp(gmtTime.getTimeInMillis());
                        System.out.println("resposne data value " + profileId + " , " + value + " , " + timeStamp);
                        boolean newFlag = true;
                        // Whether an item is new rests entirely on Event.equals against the stored
                        // list; the scan continues after a match.
                        for (Event event2 : events) {
                            if (event.equals(event2)) {
                                newFlag = false;
                            }
                        }

                        if (newFlag) {
                            long id = weightStore.insertEvent(event);

                            System.out.println("resposne data id " + id);
                        } else {
                            System.out.println("Already added");
                        }
                    }
                    // Throws NumberFormatException on a null or non-numeric page count. Since the
                    // test is totalPage > offset, a count of 3 sends offsets 0, 1, 2 and 3
                    // before onSyncComplete is called.
                    int totalPage = Integer.parseInt(response.getTotalPages());
                    if (totalPage > offset) {
                        // Storing offset + 1 before recursing makes the next call for this key
                        // request the following page.
                        pageOffsets.put(pageKey, offset + 1);
                        fetchEventFromServer(profileId, deviceName);
                    } else {
                        if (listener != null) {
                            listener.onSyncComplete(profileId);
                        }
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
        }

    }

    /**
     * Fetches the account's profile configuration and applies it locally. All of the work happens
     * in the response and error callbacks of fetchConfig.
     */
    public class ProfileSyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("ProfileSynManager", "ProfileSyncTask");
            fetchProfilesFromServer();
            return null;
        }

        private void fetchProfilesFromServer() {
            // The accessToken from the constructor authorizes the request. The success listener
            // below drives the rest of the sync, and the error listener ends it.
            ApiClient.getInstance(context).fetchConfig(accessToken,
                    new Response.Listener<ProfileDataResponse>() {
                        @Override
                        public void onResponse(ProfileDataResponse response) {
                            // Calendar user profiles are replaced and thermometer profiles are
                            // saved before profileStore is touched.
                            saveAccountProfiles(response);
                            saveDeviceProfiles(response);

                            List<DeviceProfile> profles = new ArrayList<DeviceProfile>();
                            List<DeviceProfile> serverProfiles = new ArrayList<DeviceProfile>();
                            HashMap<String, String> profilesSettings = null;
                            // Holds the Device_ID of the latest profile that had one. The removal
                            // pass and the image pass below run for every device in
                            // syncedDeviceIds.
                            String deviceId = "";
                            List<String> syncedDeviceIds = new ArrayList<String>();

                            ProfileData[] profileData = response.getData();
                            DeviceProfile profile;
                            int i = 0;
                            for (ProfileData responseItem : profileData) {
                                System.out.println("fetch profile From Server " + responseItem.toString());
                                // Server fields are packed into DeviceProfile slots: imageUrl
                                // holds the date of birth, location the gender, owner the picture
                                // path, startTime the height, category the sync time and note the
                                // account email. Later code reads owner as the image URL and
                                // status as the device id.
                                profile = new DeviceProfile();
                                profile.setId(responseItem.getId());
                                profile.setTitle(responseItem.getName());
                                profile.setDescription(responseItem.getRelation());
                                profile.setImageUrl(responseItem.getDob());
                                profile.setLocation(responseItem.getGender());
                                profile.setOwner(responseItem.getPicturePath());
                                profile.setStartTime(responseItem.getHeight());
                                profile.setCategory("" + System.currentTimeMillis()); // time stamp
                                profile.setNote(accountEmail); // emailId
                                profilesSettings = new HashMap<String, String>();
                                profilesSettings = responseItem.getProfileSettings();
                                if (profilesSettings != null && profilesSettings.get("Device_ID") != null) {
                                    profile.setStatus(profilesSettings.get("Device_ID"));// deviceId
                                    deviceId = profilesSettings.get("Device_ID");
                                }
                                if (profilesSettings != null && profilesSettings.get("IS_PRIMARY") != null) {
                                    String countS = profilesSettings.get("IS_PRIMARY");
                                    // IS_PRIMARY must be numeric. Otherwise Integer.valueOf throws
                                    // NumberFormatException out of onResponse, and the rest of
                                    // this handler, including resetting syncing, does not run.
                                    profile.setCount(Integer.valueOf(countS));
                                }
                                Log.d("ProfileSynManager", "profile Name=" + responseItem.getName() + "-IS_ACCOUNT_PROFILE="
                                        + (profilesSettings != null ? profilesSettings.get("IS_ACCOUNT_PROFILE") : null));
                                AppLog.debug("ProfileSynManager", "profile Name=" + responseItem.getName() + "-IS_ACCOUNT_PROFILE="
                                        + (profilesSettings != null ? profilesSettings.get("IS_ACCOUNT_PROFILE") : null));

                                // The account profile's image is saved through a separate path.
                                // The profile still goes through the device matching below if it
                                // carries a Device_ID.
                                if (profilesSettings != null && profilesSettings.get("IS_ACCOUNT_PROFILE") != null) {
                                    String isAccProfile = profilesSettings.get("IS_ACCOUNT_PROFILE");
                                    if (Integer.valueOf(isAccProfile) == 1) {
                                        downloadAccountProfileImage(responseItem.getId(), responseItem.getPicturePath());
                                    }
                                }


                                // A profile that set its own Device_ID passes this test, since
                                // deviceId was just assigned that same value.
                                if (profile.getStatus() != null && profile.getStatus().equals(deviceId))
                                {
                                    // Counts matched profiles across all devices. The 11th match
                                    // breaks the loop, so at most 10 are written, and any server
                                    // profiles after that are absent from serverProfiles during
                                    // the removal pass.
                                    i++;
                                    if (i > 10)
                                        break;
                                    // Re-read for each match so that profiles inserted earlier in
                                    // this loop are found rather than inserted twice.
                                    profles = profileStore.getAllProfiles(accountEmail, deviceId);
                                    boolean found = false;
                                    for (DeviceProfile pro : profles) {
                                        // The tag holds the local image path. Copying it from
                                        // the matching stored profile keeps it on the profile written below.
                                        if (pro.getTag() != null && profile.equals(pro)) {
                                            profile.setTag(pro.getTag());
                                        }
                                        // Matching uses DeviceProfile.equals. A matched profile
                                        // whose title contains '?' keeps its stored values and is
                                        // also not inserted again.
                                        if (profile.equals(pro)) {
                                            found = true;
                                            if (!profile.getTitle().contains("?"))
                                                profileStore.updateProfile(profile);
                                            break;
                                        }
                                    }
                                    if (!found) {
                                        profileStore.insertProfile(profile);
                                    }
                                    // serverProfiles feeds both the removal pass and the image
                                    // pass below.
                                    serverProfiles.add(profile);
                                    if (!syncedDeviceIds.contains(deviceId)) {
                                        syncedDeviceIds.add(deviceId);
                                    }
                                }
                            }

                            // Stored profiles for each synced device that are absent from the
                            // server list are removed, matched via equals.
                            for (String syncedDeviceId : syncedDeviceIds) {
                                profles = profileStore.getAllProfiles(accountEmail, syncedDeviceId);
                                // A stored profile is kept only when serverProfiles.contains finds
                                // an equal server profile; otherwise it is removed from
                                // profileStore.
                                for (int l = 0; l < profles.size(); l++) {
                                    boolean localProfile = false;
                                    for (int k = 0; k < serverProfiles.size(); k++) {
                                        if (serverProfiles.contains(profles.get(l))) {
                                            localProfile = true;
                                            break;
                                        }
                                    }
                                    if (!localProfile) {
                                        profileStore.removeProfile(profles.get(l));
                                    }
                                }
                            }

                            // A null id marks the end of the profile pass; the event pass later
                            // reports each profile by its id. This fires before any events or
                            // images are fetched.
                            if (listener != null) {
                                listener.onSyncComplete(null);
                            }

                            // after fetching profile data, fetch event data
                            DeviceEventSyncTask task = new DeviceEventSyncTask();
                            task.execute();

                            // now download image
                            for (String syncedDeviceId : syncedDeviceIds) {
                                // Re-read after the removal pass, so images are requested only for
                                // profiles kept in this sync.
                                profles = profileStore.getAllProfiles(accountEmail, syncedDeviceId);
                                DeviceProfile curProfile = null;
                                for (int j = 0; j < profles.size(); j++) {
                                    curProfile = null;
                                    for (DeviceProfile inner : serverProfiles) {
                                        if (inner.equals(profles.get(j))) {
                                            curProfile = inner;
                                            break;
                                        }
                                    }
                                    if (curProfile != null) {
                                        // owner carries the picture path, refreshed from the
                                        // matching server profile before the download reads it.
                                        profles.get(j).setOwner(curProfile.getOwner());
                                    }
                                    downloadProfileImage(profles.get(j));
                                }
                            }
                            // Cleared once image requests are issued, not when they or the event
                            // pages finish, so isSyncInProgress can return false while those are
                            // still running.
                            syncing = false;
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a config failure, syncing is cleared and onSyncError is reported;
                            // no local store has been changed at this point.
                            error.printStackTrace();
                            syncing = false;
                            if (listener != null) {
                                listener.onSyncError();
                            }
                        }
                    });
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }


    private Context context;

    /**
     * Source of the account's device ids and the store that fetched weight events are inserted
     * into.
     */
    private DeviceDatabase weightStore;

    /**
     * Holds DeviceProfile rows per account and device. The profile pass inserts, updates and
     * removes them, and image saves update their tag.
     */
    private ScaleProfileDatabase profileStore;

    private String accessToken = null;

    private String accountEmail = null;

    /**
     * Parses server event timestamps such as 2000-01-01T00:00:00Z. The same instance is shared by
     * every event response.
     */
    private SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * May be null; every callback checks it before use.
     */
    private ProfileSyncListener listener;

    /**
     * Set only by startSync, and cleared only by the config success and error handlers.
     */
    private boolean syncing = false;

    public boolean isSyncInProgress() {
        return syncing;
    }

    /**
     * Keeps the credentials and listener, and takes the application context and the two database
     * singletons. No request is made until startSync.
     */
    public ProfileSyncManager(String accessToken, String email, ProfileSyncListener listener) {
        this.accessToken = accessToken;
        this.accountEmail = email;
        this.context = AppContext.getContext();
        this.listener = listener;
        this.weightStore = DeviceDatabase.getInstance();
        this.profileStore = ScaleProfileDatabase.getInstance();
    }

    /**
     * Sets syncing before starting the task, so isSyncInProgress reports true at once.
     */
    public void startSync() {
        syncing = true;
        new ProfileSyncTask().execute();
    }


    /**
     * Replaces the calendar user profiles with every non-account profile in the response. An empty
     * data array still deletes all stored user profiles; a null response or null data leaves them
     * untouched.
     */
    private void saveAccountProfiles(ProfileDataResponse result) {
        if (result != null) {
            ProfileData[] data = result.getData();
            if (data != null) {
                List<UserProfile> userProfileData = new ArrayList<UserProfile>(data.length);

                for (ProfileData serverProfile : data) {
                    HashMap<String, String> meta = serverProfile.getProfileSettings();
                    if (meta != null) {
                        if (!TextUtils.isEmpty(meta.get("IS_ACCOUNT_PROFILE"))) {
                            // A non-empty, non-numeric IS_ACCOUNT_PROFILE makes Integer.valueOf
                            // throw NumberFormatException.
                            if (Integer.valueOf(meta.get("IS_ACCOUNT_PROFILE")) == 1) {
                                // This is the profile of the account.
                                // Not required for locale profile
                                continue;
                            }
                        }
                    }

                    UserProfile profile = UserProfile.fromResponse(serverProfile, accountEmail);
                    userProfileData.add(profile);
                }
                // Delete all current profiles and insert fresh ones
                CalendarRepository.getInstance().deleteAllUserProfiles();
                CalendarRepository.getInstance().saveUserProfiles(userProfileData);
            }
        }
    }

    /**
     * Save device profiles
     */
    private void saveDeviceProfiles(ProfileDataResponse result) {
        // pair up hear profiles with devices
        String emailId = SharedPreferenceManager.getInstance()
                .getStringOrEmpty("login_email");
        // Devices are looked up by the stored login email, not accountEmail. Nothing is saved when
        // data is null or empty.
        if ((result.getData() != null) && (result.getData().length > 0)) {
            final List<ThermometerDevice> devices = ThermoProfileRepository
                    .getDevicesByOwnerId(emailId);
            for (ThermometerDevice device : devices) {
                for (int i = 0; i < result.getData().length; i++) {
                    ProfileData responseItem = result.getData()[i];
                    HashMap<String, String>  meta = responseItem.getProfileSettings();
                    if (meta == null) {
                        continue;
                    }
                    if (!TextUtils.isEmpty(meta.get("IS_ACCOUNT_PROFILE"))) {
                        if (Integer.valueOf(meta.get("IS_ACCOUNT_PROFILE")) == 1) {
                            // This is the profile of the account.
                            // Not required for locale profile
                            continue;
                        }
                    }

                    // Both lists are comma-separated and paired by position: device_id "A, B" with
                    // device_profile_id "1,2" gives device B group 2. If the group list is
                    // shorter, a match at a later position throws IndexOutOfBoundsException.
                    String deviceIds = meta.get("device_id");
                    String deviceProfileIds = meta
                            .get("device_profile_id");
                    if (!TextUtils.isEmpty(deviceIds) && !TextUtils.isEmpty(deviceProfileIds)) {
                        List<String> deviceIdsList = new ArrayList<String>(Arrays.asList(deviceIds
                                .split("\\s*,\\s*")));
                        List<String> deviceProfileIdsList = new ArrayList<String>(Arrays
                                .asList(deviceProfileIds.split("\\s*,\\s*")));

                        for (int j = 0; j < deviceIdsList.size(); j++) {
                            String deviceIdLocal = deviceIdsList.get(j);
                            // Each position whose id equals this device saves a profile, so a
                            // repeated id yields several saves for the same server profile.
                            if (!TextUtils.isEmpty(deviceIdLocal) && deviceIdLocal.equals(device.getDeviceId())) {
                                saveThermoProfile(responseItem, device,
                                        deviceProfileIdsList.get(j));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a ThermoProfile that links the server profile to the device and group, then saves it.
     * The group string must be numeric or Integer.valueOf throws. SQL failures are printed and the
     * profile is skipped.
     */
    private void saveThermoProfile(ProfileData data, ThermometerDevice device,
                                   String deviceProfileGroup) {
        ThermoProfile profile = new ThermoProfile();
        if (data.getProfileSettings() != null) {
            profile.setGroup(Integer.valueOf(deviceProfileGroup));
            profile.setProfileId(data.getId());
            profile.setName(data.getName());
            profile.setDevice(device);
            profile.setImageUrl(data.getPicturePath());
            profile.setDateOfBirth(data.getDob());
            profile.setGender(data.getGender());
            try {
                ThermoProfileRepository.saveProfile(profile);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Download and Save image to local cashe
     */
    private void downloadProfileImage(final DeviceProfile profile) {
        // owner carries the picture path set during the profile pass. A null path requests
        // nothing.
        final String url = profile.getOwner();
        if (url != null) {

            // Asks for a 180 by 180 centre-cropped bitmap. The file write and profile update
            // happen only in onResponse.
            ApiClient.getInstance(context).loadImage(url, 180, 180, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ALPHA_8,
                    new Response.Listener<Bitmap>() {

                        @Override
                        public void onResponse(Bitmap response) {
                            Log.d("ProfileSynManager", "downloadProfileImage Done ");

                            try {
                                ContextWrapper cw = new ContextWrapper(context);
                                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

                                // Named by profile id in the private imageDir directory, so each
                                // sync overwrites the same file.
                                File file = new File(directory, profile.getId() + ".jpg");
                                FileOutputStream out = null;
                                try {
                                    out = new FileOutputStream(file);
                                    response.compress(Bitmap.CompressFormat.PNG, 100, out);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    out.close();
                                }

                                String path = file.getAbsolutePath();
                                // The tag stores the local file path. The next profile pass copies
                                // it onto the refreshed profile, so the path survives server
                                // updates.
                                profile.setTag(path);
                                profileStore.updateProfile(profile);
                                Log.d("ProfileSynManager", "downloadProfileImage Done " + path);
                                if (listener != null) {
                                    listener.onImageSaved(profile.getId());
                                }
                            } catch (Exception e) {
                                Log.e("ProfileSynManager", "saveToInternalStorage()" + e.getMessage());
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.d("ProfileSynManager", "downloadProfileImage Failed");
                            error.printStackTrace();
                        }
                    });
        }
    }


    /**
     * Download and Save image to local cashe
     */
    private void downloadAccountProfileImage(final String profileId, final String url) {
        if (url != null) {

            ApiClient.getInstance(context).loadImage(url, 180, 180, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ALPHA_8,
                    new Response.Listener<Bitmap>() {

                        @Override
                        public void onResponse(Bitmap response) {
                            AppLog.debug("ProfileSynManager", "downloadAccountProfileImage Done ");

                            try {
                                ContextWrapper cw = new ContextWrapper(context);
                                File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

                                File file = new File(directory, profileId + ".jpg");
                                FileOutputStream out = null;
                                try {
                                    out = new FileOutputStream(file);
                                    response.compress(Bitmap.CompressFormat.PNG, 100, out);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    AppLog.error("ProfileSynManager", "Compress image" + e.getMessage());
                                } finally {
                                    // The null check lets a stream that failed to open skip close,
                                    // so the outer handler is not reached for that case.
                                    if (out != null) {
                                        out.close();
                                    }
                                }

                                String path = file.getAbsolutePath();

                                // These two keys are the only record of the account image, and
                                // each successful download overwrites them.
                                SharedPreferenceManager.getInstance().putString2("account_profile_id", profileId);
                                SharedPreferenceManager.getInstance().putString2("account_profile_image", path);

                                AppLog.debug("ProfileSynManager", "downloadAccountProfileImage Done " + path);
                                if (listener != null) {
                                    listener.onImageSaved(profileId);
                                }
                            } catch (Exception e) {
                                AppLog.error("ProfileSynManager", "saveToInternalStorage()" + e.getMessage());
                            }
                        }

                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AppLog.debug("ProfileSynManager", "downloadAccountProfileImage Failed");
                            error.printStackTrace();
                        }
                    });
        }
    }
}
