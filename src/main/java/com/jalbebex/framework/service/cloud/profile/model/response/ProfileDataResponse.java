/*
 * Reads the same data array of profile records as ProfileDataList, with the fields inherited from
 * BaseResponse read from the same JSON object.
 */
package com.jalbebex.framework.service.cloud.profile.model.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

public class ProfileDataResponse extends BaseResponse {

	@SerializedName("data")
	private ProfileData[] data;

	public ProfileData[] getData() {
		return data;
	}
}
