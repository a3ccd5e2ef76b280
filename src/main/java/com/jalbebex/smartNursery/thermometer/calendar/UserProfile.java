/*
 * Local copy of a user profile that ORMLite stores with the profile id as primary key and Gson
 * maps by the JSON keys in the annotations. fromResponse builds one from a cloud ProfileData by
 * copying its plain fields. It also turns the loosely typed settings map into a ProfileSettings
 * object, stored as one serialized column. Most fields are public and can be written directly as
 * well as through setters.
 */
package com.jalbebex.smartNursery.thermometer.calendar;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileData;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class UserProfile {

    /**
     * Not generated: the id from the response is the primary key.
     */
    @DatabaseField(id = true)
    @SerializedName("id")
    private String mProfileID;

    @DatabaseField
    @SerializedName("name")
    public String mProfileName;

    @DatabaseField
    @SerializedName("gender")
    public String mGender;

    @DatabaseField
    @SerializedName("height")
    public String mHeight;

    @DatabaseField
    @SerializedName("relation")
    public String mRelation;

    @DatabaseField
    @SerializedName("dob")
    public String mDOB;

    @DatabaseField
    @SerializedName("blood_group")
    public String mBloodGroup;

    /**
     * Stored as serialized bytes, so ProfileSettings must stay Serializable and its fields cannot
     * be queried in the database.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @SerializedName("profile_settings")
    public ProfileSettings mProfileSettings;

    @DatabaseField
    @SerializedName("user_id")
    public String mUserID;

    @DatabaseField
    @SerializedName("profile_user_id")
    public String mProfileUserID;

    @DatabaseField
    @SerializedName("picture_path")
    public String mPicturePath;

    /**
     * Has no SerializedName, so Gson uses the field name; fromResponse fills it from its argument
     * instead of from ProfileData.
     */
    @DatabaseField
    private String email;


    public void setProfileSettings(ProfileSettings settings) {
        this.mProfileSettings = settings;
    }

    public void setProfileName(String profileName) {
        this.mProfileName = profileName;
    }

    public void setHeight(String height) {
        this.mHeight = height;
    }

    public void setGender(String gender) {
        this.mGender = gender;
    }

    public void setRelation(String relation) {
        this.mRelation = relation;
    }

    public void setDob(String dob) {
        this.mDOB = dob;
    }

    public void setBloodGroup(String bloodGroup) {
        this.mBloodGroup = bloodGroup;
    }

    public void setUserId(String id) {
        this.mUserID = id;
    }

    public void setProfileUserId(String userId) {
        this.mProfileUserID = userId;
    }

    public void setPicturePath(String path) {
        this.mPicturePath = path;
    }

    public void setProfileId(String profileId) {
        this.mProfileID = profileId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getProfileName() {
        return mProfileName;
    }

    public String getPicturePath() {
        return mPicturePath;
    }

    public String getProfileId() {
        return mProfileID;
    }

    /**
     * Settings are read by key from the response map and cast to String, so a non-String value
     * there throws ClassCastException and a missing key gives null. With no settings map,
     * mProfileSettings stays null.
     */
    public static UserProfile fromResponse(ProfileData profile, String email) {
        UserProfile item = new UserProfile();
        item.setBloodGroup(profile.getBloodGroup());
        item.setDob(profile.getDob());
        item.setProfileId(profile.getId());
        item.setGender(profile.getGender());
        item.setHeight(profile.getHeight());
        item.setProfileName(profile.getName());
        if (profile.getProfileSettings() != null) {
            String deviceId = (String) profile.getProfileSettings().get("device_id");
            String deviceProfileId = (String) profile.getProfileSettings().get("device_profile_id");
            String deviceAccountProfileId = (String) profile.getProfileSettings().get("IS_ACCOUNT_PROFILE");
            ProfileSettings settings = new ProfileSettings();
            settings.setDeviceId(deviceId);
            settings.setDeviceProfileId(deviceProfileId);
            settings.setIsAccountProfile(deviceAccountProfileId);
            item.setProfileSettings(settings);
        }

        item.setPicturePath(profile.getPicturePath());
        item.setRelation(profile.getRelation());
        // userId and profileUserId are read as fields of ProfileData rather than through getters.
        item.setUserId(profile.userId);
        item.setProfileUserId(profile.profileUserId);
        item.setEmail(email);
        return item;
    }
}
