/*
 * Reads a response whose data array holds short profile summaries, and exposes the id, name,
 * gender and dob of the first entry only.
 */
package com.jalbebex.framework.service.cloud.profile.model.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

public class ProfileSummaryResponse extends BaseResponse {
	@SerializedName("data")
	private ProfileSummary[] data;

	public class ProfileSummary {
		@SerializedName("name")
		public String name;

		@SerializedName("gender")
		public String gender;

		@SerializedName("id")
		private String id;

		@SerializedName("dob")
		public String dob;
	}

	/**
	 * Each getter indexes data[0], so data must be present and hold at least one entry; a null
	 * array throws NullPointerException and an empty one ArrayIndexOutOfBoundsException.
	 */
	public String getId() {
		return data[0].id;
	}

	public String getName() {
		return data[0].name;
	}

	public String getGender() {
		return data[0].gender;
	}

	public String getDob() {
		return data[0].dob;
	}

}
