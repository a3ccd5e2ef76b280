/*
 * Sends profile operations (read, update, save, delete one or many, picture upload) and image
 * loads to the cloud service through one shared Volley queue. Each call builds a URL from
 * ServiceConfig's base URL with the API key as a query parameter and serializes the request object
 * to JSON with Gson. It then rewrites the Content-Length entry in a single shared header map and
 * queues a GsonRequest or MultipartRequest, whose listener receives the parsed response. The
 * header map persists across calls, so every body-less or body-carrying call first removes the
 * previous Content-Length. Keys and ids are read into the URL before they are cleared from the
 * object, which keeps them out of the JSON body.
 */
package com.jalbebex.framework.profile.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.StringPart;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.google.gson.Gson;
import com.jalbebex.framework.net.GsonRequest;
import com.jalbebex.framework.net.MultipartRequest;
import com.jalbebex.framework.net.VolleyQueueManager;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileDetails;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileEntry;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileIdRequest;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileList;
import com.jalbebex.framework.service.cloud.profile.model.request.ProfileTagRequest;
import com.jalbebex.framework.service.cloud.profile.model.response.EmptyProfileBase;
import com.jalbebex.framework.service.cloud.profile.model.response.EmptyProfileResponse;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileDataList;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileDataResponse;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileSummaryResponse;
import com.jalbebex.framework.service.version.Settings2;
import com.jalbebex.framework.logging.ErrorLogger;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ProfileApi {

	/**
	 * One Gson instance is reused for every request body; a serialization failure is logged
	 * through ErrorLogger and leaves the body null.
	 */
	private final Gson gson = new Gson();
	/**
	 * Created lazily by getInstance; the Context passed on first creation stays in use and
	 * contexts passed later are ignored.
	 */
	private static ProfileApi mInstance = null;
	private VolleyQueueManager mRequestQueue;
	private Context mContext;
	/**
	 * This header map is shared by every request this object sends; construction fills it, and
	 * each method rewrites only the Content-Length entry.
	 */
	private Map<String, String> mHeaders;
	
	

	private ProfileApi(Context context) {
		
		mContext = context;
		
		mRequestQueue = VolleyQueueManager.getInstance(mContext);
		mHeaders = new HashMap<String, String>();
		
		// Settings values are copied in once here, so later changes to Settings2 are not seen by
		// this instance.
		Map<String, String> settings = Settings2.getInstance(mContext).getValues();
		if(settings != null)
		{
			mHeaders.putAll(settings);
		}

		// This is put after putAll, so any Content-Type coming from settings is overwritten with
		// JSON.
		mHeaders.put("Content-Type", "application/json");

	}
        
	public static synchronized ProfileApi getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new ProfileApi(context);
		}
		return mInstance;

	}

	/**
	 * Posts the profile as JSON to /v1/profile; the URL takes apiKey before the object's own key
	 * is cleared, and Gson omits that null field from the body.
	 */
	public void updateProfile(String apiKey, ProfileDetails profileObject,
			Response.Listener<ProfileSummaryResponse> listener,
			Response.ErrorListener errorListener) {
		// String.format inserts apiKey verbatim without URL encoding, and a null key becomes the
		// text null.
		String requestString = ServiceConfig.getBaseUrl()
				+ String.format("/v1/profile?api_key=%s", apiKey);

		// apikey is passed as a uri param
		profileObject.setApiKey(null);
		String content = null;
		try {
			content = gson.toJson(profileObject);
		} catch (Exception e) {
			// If serialization fails, content stays null: no Content-Length is set and the request
			// is still queued with a null body.
			ErrorLogger.error(e.getMessage());
		}

		mHeaders.remove("Content-Length");
		if (content != null) {
			try {
				// Length is counted in UTF-8 bytes, not chars: a body {"a":"é"} has 9 chars but 10
				// bytes, and 10 is sent.
				mHeaders.put("Content-Length",
						String.valueOf(content.getBytes("UTF-8").length));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		GsonRequest<ProfileSummaryResponse> jsonRequest = new GsonRequest<ProfileSummaryResponse>(
				Method.POST, requestString, content,
				ProfileSummaryResponse.class, mHeaders, listener,
				errorListener);

		mRequestQueue.getRequestQueue().add(jsonRequest);
	}

	public void getProfile(String apiKey,
			Response.Listener<ProfileDataResponse> listener,
			Response.ErrorListener errorListener) {
		String requestString = ServiceConfig.getBaseUrl()
				+ String.format("/v1/profile?api_key=%s", apiKey);

		// This request carries no body, so the length left by an earlier call must be dropped
		// first.
		mHeaders.remove("Content-Length");
		GsonRequest<ProfileDataResponse> jsonRequest = new GsonRequest<ProfileDataResponse>(
				requestString, ProfileDataResponse.class, mHeaders, listener,
				errorListener);

		mRequestQueue.getRequestQueue().add(jsonRequest);
	}

	public void deleteProfile(ProfileIdRequest request,
			Response.Listener<EmptyProfileBase> listener,
			Response.ErrorListener errorListener) {

		String requestString = ServiceConfig.getBaseUrl();

		// With a null request the URL stays the bare base URL and no profile path is appended.
		if (request != null) {
			requestString += String.format("/v1/profile/%s?api_key=%s",
					request.getProfileId(), request.getApiKey());
		}
		mHeaders.remove("Content-Length");
		GsonRequest<EmptyProfileBase> jsonRequest = new GsonRequest<EmptyProfileBase>(
				Method.DELETE, requestString, null, EmptyProfileBase.class,
				mHeaders, listener, errorListener);
		// Timeout is 60 000 ms with one retry and multiplier 1; Volley adds timeout times
		// multiplier, so the retry waits 120 000 ms, for two attempts in all.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(60), 1,
				1));
		mRequestQueue.getRequestQueue().add(jsonRequest);

	}

	/**
	 * Deletes several profiles in one DELETE call whose JSON body lists them, while the API key
	 * moves into the query string.
	 */
	public void deleteProfiles(ProfileList l,
			Response.Listener<EmptyProfileBase> listener,
			Response.ErrorListener errorListener) {

		String requestString = ServiceConfig.getBaseUrl();
		ProfileList request = l;

		if (request != null) {
			String path = String.format("/v1/profiles?api_key=%s", request.getApiKey());
			requestString += path;
		}

		// apikey is passed as a uri param
		request.setApiKey(null);
		String responseBody = null;
		try {
			responseBody = gson.toJson(request);
			Log.d("TAG", "responseBody " + responseBody);

		} catch (Exception e) {
			ErrorLogger.error(e.getMessage());
		}

		mHeaders.remove("Content-Length");
		if (responseBody != null) {
			try {
				mHeaders.put("Content-Length",
						String.valueOf(responseBody.getBytes("UTF-8").length));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		GsonRequest<EmptyProfileBase> jsonRequest = new GsonRequest<EmptyProfileBase>(
				Method.DELETE, requestString, responseBody,
				EmptyProfileBase.class, mHeaders, listener, errorListener);

		// toMillis(5) is 5 000 ms. With 2 retries and multiplier 2, Volley grows the timeout to
		// 15 000 and then 45 000 ms.
		jsonRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(5), 2,
				2));

		mRequestQueue.getRequestQueue().add(jsonRequest);
	}

	/**
	 * PUTs the entry to /v1/profile/{id}; the id and key are read into the URL first, then only
	 * the id is cleared, so the key stays in the JSON body.
	 */
	public void saveProfile(ProfileEntry p,
			Response.Listener<ProfileDataList> listener,
			Response.ErrorListener errorListener) {

		String requestString = ServiceConfig.getBaseUrl();
		ProfileEntry request = p;

		if (request != null) {
			String path = String.format("/v1/profile/%s?api_key=%s", request.getProfileId(),
					request.getApiKey());
			requestString += path;
		}

		// the profile id is passed in the url
		request.setProfileId(null);
		String responseBody = null;
		try {
			responseBody = gson.toJson(request);

		} catch (Exception e) {
			ErrorLogger.error(e.getMessage());
		}

		mHeaders.remove("Content-Length");
		if (responseBody != null) {
			try {
				mHeaders.put("Content-Length",
						String.valueOf(responseBody.getBytes("UTF-8").length));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		GsonRequest<ProfileDataList> jsonRequest = new GsonRequest<ProfileDataList>(
				Method.PUT, requestString, responseBody,
				ProfileDataList.class, mHeaders, listener, errorListener);

		mRequestQueue.getRequestQueue().add(jsonRequest);
	}

	/**
	 * Uploads the file at filePath as a multipart part named file, together with device_id and
	 * timestamp string fields, to the profile's picture path.
	 */
	public void uploadProfilePicture(String filePath, ProfileTagRequest p,
			Response.Listener<EmptyProfileResponse> listener,
			Response.ErrorListener errorListener) {

		String requestString = ServiceConfig.getBaseUrl();
		ProfileTagRequest request = p;

		if (request != null) {
			String path = String.format("/v1/profile/%s/picture?api_key=%s",
					request.getProfileId(), request.getApiKey());
			requestString += path;
		}

		File f = new File(filePath);

		try {

			Part[] parts = new Part[] { new StringPart("device_id", "123"),
					new StringPart("timestamp", "123"),
					new FilePart("file", f) };
			MultipartEntity reqEntity = new MultipartEntity(parts);
			reqEntity.setContentType("multipart/form-data");

			mHeaders.remove("Content-Length");
			if (reqEntity != null) {
				// Length is that of the whole encoded multipart entity, not of a JSON string.
				mHeaders.put("Content-Length",
						String.valueOf(reqEntity.getContentLength()));
			}

			MultipartRequest<EmptyProfileResponse> r = new MultipartRequest<EmptyProfileResponse>(

			requestString, EmptyProfileResponse.class, mHeaders, listener,
					errorListener, reqEntity);

			// Uses the same 5 000 ms base timeout and growth as deleteProfiles.
			r.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis((long) 5), 2,
					2));

			mRequestQueue.getRequestQueue().add(r);

		} catch (Exception e) {
			// Any failure while building the parts or request, such as a missing file, is only
			// printed; nothing is queued and neither listener is called.
			e.printStackTrace();
		}
	}

	/**
	 * Fetches and decodes a bitmap with Volley's ImageRequest, scaling it to fit aMaxWidth by
	 * aMaxHeight (0 means no limit) using aScaleType; the shared headers are not used.
	 */
	public void loadImage(String url, int aMaxWidth, int aMaxHeight,
			ImageView.ScaleType aScaleType, Bitmap.Config aDecodeConfig,
			Response.Listener<Bitmap> aListener,
			Response.ErrorListener aErrorListener) {

		ImageRequest imageRequest = new ImageRequest(url, aListener, aMaxWidth, aMaxHeight,
				aScaleType, aDecodeConfig, aErrorListener);
		mRequestQueue.getRequestQueue().add(imageRequest);
	}
	
}
