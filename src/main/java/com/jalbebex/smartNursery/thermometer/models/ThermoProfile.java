/*
 * Stores one child profile tied to a thermometer device as an ORMLite row, unique on profile id,
 * name and device together. The avatar path prefers a local image file over the remote URL.
 * Profiles are matched by profile id, falling back to the name only when both ids are null. The
 * measurement list has no DatabaseField annotation, so it lives only in memory.
 */
package com.jalbebex.smartNursery.thermometer.models;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ThermoProfile implements Serializable {

    @DatabaseField(generatedId = true)
    private int id;
    // profileId, name and device together form a unique combination
    @DatabaseField(uniqueCombo = true)
    private String profileId;
    @DatabaseField(uniqueCombo = true)
    private String name;
    @DatabaseField
    private int group;
    @DatabaseField
    private String dateOfBirth;
    @DatabaseField
    private String gender;
    @DatabaseField
    private String updateAt;
    @DatabaseField
    private String imageUrl;
    @DatabaseField
    private String localImagePath;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, uniqueCombo = true)
    private ThermometerDevice device;
    private List<MeasurementResult> measurementResults = new ArrayList<>();

    public ThermoProfile() {
    }

    public String getAvatarPath() {
        // Returns an empty string when neither the local path nor the URL is set.
        return TextUtils.isEmpty(localImagePath) ? TextUtils.isEmpty(imageUrl) ? "" : imageUrl : localImagePath;
    }

    public boolean isSameProfile(ThermoProfile other) {
        if (this.getProfileId() == null && other.getProfileId() == null) {
            return this.getName().equals(other.getName());
        }
        // This is reached only when other has an id, so it compares a non-null id with null and
        // returns false.
        if(this.getProfileId() == null)
            return other.getProfileId().equals(this.getProfileId());

        return this.getProfileId().equals(other.getProfileId());

    }
}
