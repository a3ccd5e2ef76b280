/*
 * Holds the API key and app id for an unregister call, both of which end up in the URL, since that
 * request is sent with no body.
 */
package com.jalbebex.framework.registration.request;

import com.google.gson.annotations.Expose;
import com.jalbebex.framework.api.base.ApiKeyBase;

public class UnregisterRequest extends ApiKeyBase {
	@Expose(serialize = false, deserialize = false)
	private int appId;

	public UnregisterRequest(String apiKey, int appId) {
		super(apiKey);
		this.appId = appId;
	}

	public int getAppId() {
		return appId;
	}

}
