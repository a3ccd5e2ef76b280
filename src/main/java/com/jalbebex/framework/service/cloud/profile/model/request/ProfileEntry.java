/*
 * Request body for editing a profile: it carries the same public JSON fields as ProfileDetails
 * except blood_group, plus a profileId held beside the body. The id is set in the constructor or
 * through setProfileId and read back with getProfileId.
 */
package com.jalbebex.framework.service.cloud.profile.model.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.ApiKeyBase;

import java.util.HashMap;

public class ProfileEntry extends ApiKeyBase {

	@Expose(serialize = false, deserialize = false)
	private String profileId;
	@SerializedName("name")
	public String name;

	@SerializedName("dob")
	public String dob;

	@SerializedName("height")
	public String height;

	@SerializedName("gender")
	public String gender;

	@SerializedName("relation")
	public String relation;

	@SerializedName("profile_settings")
	public HashMap<String, String> profileSettings;

	public ProfileEntry(String apiKey, String profileId) {
		super(apiKey);
		this.profileId = profileId;

	}

	public void setName(String name) {
		this.name = name;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public void setProfileSettings(HashMap<String, String> profileSettings) {
		this.profileSettings = profileSettings;
	}
}
