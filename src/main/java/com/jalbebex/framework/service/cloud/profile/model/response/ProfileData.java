/*
 * Gson model of one profile record, the element type of the data arrays in ProfileDataList and
 * ProfileDataResponse. JSON keys map to fields through @SerializedName, mixing snake_case keys
 * such as blood_group and user_id with the camelCase keys createdAt and updatedAt. Most fields are
 * public and can be read directly; id, createdAt and updatedAt are private, and of these only id
 * has accessors.
 */
package com.jalbebex.framework.service.cloud.profile.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable lets whole records go through Java serialization; the profileSettings HashMap
 * serializes too while it holds only String keys and values.
 */
public class ProfileData implements Serializable {

    @SerializedName("name")
    public String name;

    @SerializedName("height")
    public String height;

    @SerializedName("gender")
    public String gender;

    @SerializedName("relation")
    public String relation;

    /**
     * Private and reached through getId and setId, unlike the public fields around it.
     */
    @SerializedName("id")
    private String id;

    @SerializedName("dob")
    public String dob;

    @SerializedName("blood_group")
    public String bloodGroup;

    /**
     * createdAt and updatedAt have no accessors here; their values surface only through toString.
     */
    @SerializedName("createdAt")
    private String createdAt;

    @SerializedName("updatedAt")
    private String updatedAt;

    /**
     * userId and profileUserId have no getters and are read straight from the public fields.
     */
    @SerializedName("user_id")
    public String userId;

    @SerializedName("profile_user_id")
    public String profileUserId;

    @SerializedName("picture_path")
    public String picturePath;

    @SerializedName("profile_settings")
    public HashMap<String, String> profileSettings;

    /**
     * Labels use m-prefixed names that differ from the JSON keys, for example id prints as
     * mProfileID and dob as mDOB, and profileSettings is left out of the text.
     */
    @Override
    public String toString() {
        return "ProfileData{" +
                "mProfileName='" + name + '\'' +
                ", mHeight='" + height + '\'' +
                ", mGender='" + gender + '\'' +
                ", mRelation='" + relation + '\'' +
                ", mProfileID='" + id + '\'' +
                ", mCreatedAt='" + createdAt + '\'' +
                ", mUpdatedAt='" + updatedAt + '\'' +
                ", mDOB='" + dob + '\'' +
                ", mBloodGroup='" + bloodGroup + '\'' +
                ", mUserID='" + userId + '\'' +
                ", mProfileUserID='" + profileUserId + '\'' +
                ", mPicturePath='" + picturePath + '\'' +
                '}';
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeight() {
        return height;
    }

    public String getGender() {
        return gender;
    }

    public String getRelation() {
        return relation;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDob() {
        return dob;
    }

    public String getBloodGroup() {
        return bloodGroup;
    }

    public String getPicturePath() {
        return picturePath;
    }

    public void setPicturePath(String picturePath) {
        this.picturePath = picturePath;
    }

    /**
     * Returns the stored map itself, so edits through it change this record; null when the JSON
     * had no profile_settings key.
     */
    public HashMap<String, String> getProfileSettings() {
        return profileSettings;
    }
}
