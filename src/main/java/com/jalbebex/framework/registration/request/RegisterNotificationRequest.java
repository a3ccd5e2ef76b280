/*
 * JSON body that registers a device's push key. It holds the notification type, registration id
 * and app unique id, plus an id that is both sent in the body and placed into the request URL.
 */
package com.jalbebex.framework.registration.request;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.ApiKeyBase;

public class RegisterNotificationRequest extends ApiKeyBase {

	@SerializedName("id")
	private int notificationId;
	@SerializedName("notification_type")
	private String notificationType;
	@SerializedName("registration_id")
	private String registrationId;
	@SerializedName("app_unique_id")
	private String appUniqueId;

	public RegisterNotificationRequest(String apiKey, int appId, String type, String registrationId, String appUniqueId) {
		super(apiKey);
		// The appId argument is stored as notificationId and serialized under the key "id".
		notificationId = appId;
		notificationType = type;
		this.registrationId = registrationId;
		this.appUniqueId = appUniqueId;
	}

	public int getNotificationId() {
		return notificationId;
	}
}
