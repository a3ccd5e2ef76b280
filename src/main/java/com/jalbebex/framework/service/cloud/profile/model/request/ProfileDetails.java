/*
 * Request body for a profile, built with an API key and then filled through setters before
 * serialization. Gson writes each public field under its @SerializedName key, so bloodGroup goes
 * out as blood_group and profileSettings as a profile_settings JSON object of string pairs. Fields
 * never set stay null, and whether null fields appear in the JSON depends on how the Gson instance
 * is configured.
 */
package com.jalbebex.framework.service.cloud.profile.model.request;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.ApiKeyBase;

import java.util.HashMap;

public class ProfileDetails extends ApiKeyBase {

	@SerializedName("name")
	public String name;

	@SerializedName("dob")
	public String dob;

	@SerializedName("height")
	public String height;

	@SerializedName("gender")
	public String gender;

	@SerializedName("blood_group")
	public String bloodGroup;

	@SerializedName("relation")
	public String relation;

	/**
	 * The map passed to setProfileSettings is stored as given, so later changes to it by the
	 * caller show up in this request.
	 */
	@SerializedName("profile_settings")
	public HashMap<String, String> profileSettings;

	public ProfileDetails(final String apiKey) {
		super(apiKey);
	}

	public void setName(String name) {
		this.name = name;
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

	public void setBloodGroup(String bloodGroup) {
		this.bloodGroup = bloodGroup;
	}

	public void setRelation(String relation) {
		this.relation = relation;
	}

	public void setProfileSettings(HashMap<String, String> profileSettings) {
		this.profileSettings = profileSettings;
	}
}
