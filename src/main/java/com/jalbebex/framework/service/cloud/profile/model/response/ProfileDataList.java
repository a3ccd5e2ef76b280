/*
 * Reads a JSON object whose data key holds an array of profile records; getData returns null when
 * that key is absent.
 */
package com.jalbebex.framework.service.cloud.profile.model.response;

import com.google.gson.annotations.SerializedName;

public class ProfileDataList {

    @SerializedName("data")
    private ProfileData[] data;

    public ProfileData[] getData() {
        return data;
    }

}
