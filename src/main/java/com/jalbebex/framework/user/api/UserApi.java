/*
 * Sends account calls (register, log in for a token, fetch the current user, change or reset a
 * password) to the cloud service as JSON over the shared Volley queue. Each method builds its URL
 * from ServiceConfig's base URL and serializes the request object with Gson. It then rewrites the
 * Content-Length entry in one header map shared by all calls and queues a GsonRequest, whose
 * listener gets the parsed response. Unlike ProfileApi, the headers start with only a JSON
 * Content-Type and no settings values.
 */
package com.jalbebex.framework.user.api;

import android.content.Context;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.jalbebex.framework.api.base.ApiKeyBase;
import com.jalbebex.framework.net.GsonRequest;
import com.jalbebex.framework.net.VolleyQueueManager;
import com.jalbebex.framework.auth.request.LoginForm;
import com.jalbebex.framework.auth.request.LoginRequest;
import com.jalbebex.framework.auth.request.PasswordChangeRequest;
import com.jalbebex.framework.auth.request.RegisterRequest;
import com.jalbebex.framework.auth.response.AuthTokenResponse;
import com.jalbebex.framework.auth.response.EmailNameResponse;
import com.jalbebex.framework.registration.response.StatusResponse;
import com.jalbebex.framework.auth.response.UserResponse;
import com.jalbebex.framework.service.cloud.ServiceConfig;
import com.jalbebex.framework.logging.ErrorLogger;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class UserApi {



	/**
	 * Created lazily by getInstance; the first Context passed is kept and later ones are ignored.
	 */
	private static UserApi mInstance = null;
	private Context mContext;
	private VolleyQueueManager mRequestQueue;
	/**
	 * Holds the Content-Type set at construction plus the Content-Length of the most recent call
	 * that sent a body.
	 */
	private Map<String, String> mHeaders;


	private final Gson gson = new Gson();


	private UserApi(Context context) {
		mContext = context;

		mRequestQueue = VolleyQueueManager.getInstance(mContext);
		mHeaders = new HashMap<String, String>();
		mHeaders.put("Content-Type", "application/json");

	}

	public static synchronized UserApi getInstance(Context context) {

		if (mInstance == null) {
			mInstance = new UserApi(context);
		}

		return mInstance;
	}

	/**
	 * POSTs the registration JSON; every field Gson serializes from rq goes in the body, and no
	 * API key is added to the URL.
	 */
	public void register(RegisterRequest rq,
			Response.Listener<UserResponse> listener,
			Response.ErrorListener errorListener) {


		String requestString = ServiceConfig.getBaseUrl()
				+ "/v1/users/register.json";
		String requestContent = null;
		try {
			requestContent = gson.toJson(rq);
		} catch (Exception e) {
			// On serialization failure the body stays null, Content-Length is left unset, and the
			// POST is still queued.
			ErrorLogger.error(e.getMessage());
		}

		mHeaders.remove("Content-Length");
        if (requestContent != null) {
                try {
                       // Counted in UTF-8 bytes: {"name":"ü"} is 12 chars but 13 bytes, so 13 is
                       // sent.
                       mHeaders.put("Content-Length",
                                         String.valueOf(requestContent.getBytes("UTF-8").length));
                } catch (UnsupportedEncodingException e) {
                         e.printStackTrace();
                }
        }

		GsonRequest<UserResponse> jsonRequest = new GsonRequest<UserResponse>(
				Method.POST, requestString, requestContent,
				UserResponse.class, mHeaders, listener, errorListener);

		mRequestQueue.getRequestQueue().add(jsonRequest);

	}

	/**
	 * Exchanges login details for a token; as with register, the credentials travel only in the
	 * JSON body.
	 */
	public void authenticate(LoginRequest rq,
			Response.Listener<AuthTokenResponse> listener,
			Response.ErrorListener errorListener) {

		String requestString = ServiceConfig.getBaseUrl()
				+ "/v1/users/authentication_token.json";
		String requestContent = null;
		try {
			requestContent = gson.toJson(rq);
		} catch (Exception e) {
			ErrorLogger.error(e.getMessage());
		}

		mHeaders.remove("Content-Length");
        if (requestContent != null) {
                try {
                       mHeaders.put("Content-Length",
                                         String.valueOf(requestContent.getBytes("UTF-8").length));
                } catch (UnsupportedEncodingException e) {
                         e.printStackTrace();
                }
        }
		GsonRequest<AuthTokenResponse> jsonRequest = new GsonRequest<AuthTokenResponse>(
				Method.POST, requestString, requestContent,
				AuthTokenResponse.class, mHeaders, listener, errorListener);

		mRequestQueue.getRequestQueue().add(jsonRequest);
	}

	public void getUser(ApiKeyBase apiKeyBase ,Response.Listener<UserResponse> listener,
			Response.ErrorListener errorListener) {

		String requestString = ServiceConfig.getBaseUrl()
				+ "/v1/users/me.json";

		// With a null apiKeyBase no query is appended and the bare /v1/users/me.json URL is
		// requested.
		if (apiKeyBase != null) {
			requestString += String.format("?api_key=%s", apiKeyBase.getApiKey());
		}

		// This call sends no body, so the length left by an earlier POST is removed.
		mHeaders.remove("Content-Length");
		GsonRequest<UserResponse> jsonRequest = new GsonRequest<UserResponse>(
				requestString, UserResponse.class, mHeaders, listener,
				errorListener);

		mRequestQueue.getRequestQueue().add(jsonRequest);
	}

    public void changePassword(PasswordChangeRequest rq,Response.Listener<EmailNameResponse> listener,
			Response.ErrorListener errorListener) {

        // The URL keeps a %s placeholder that is filled only when rq is non-null; with key k1 it
        // ends in change_password.json?api_key=k1.
        String requestString = ServiceConfig.getBaseUrl()
				+ "/v1/users/me/change_password.json?api_key=%s";

        if (rq != null) {
			// Formatting must happen before the key is cleared below, otherwise the URL would get
			// the text null.
			requestString = String.format(requestString, rq.getApiKey());
		}

        //apikey is passed as a uri param
        rq.setApiKey(null);
		String requestContent = null;
		try {
			requestContent = gson.toJson(rq);
		} catch (Exception e) {
			ErrorLogger.error(e.getMessage());
		}

		mHeaders.remove("Content-Length");
        if (requestContent != null) {
                try {
                       mHeaders.put("Content-Length",
                                         String.valueOf(requestContent.getBytes("UTF-8").length));
                } catch (UnsupportedEncodingException e) {
                         e.printStackTrace();
                }
        }
		GsonRequest<EmailNameResponse> jsonRequest = new GsonRequest<EmailNameResponse>(
				Method.POST, requestString, requestContent,
				EmailNameResponse.class, mHeaders, listener, errorListener);

		mRequestQueue.getRequestQueue().add(jsonRequest);
	}


	/**
	 * Sends the login form as JSON to request a password reset; no API key is added to the URL.
	 */
	public void forgotPassword(LoginForm form,
			Response.Listener<StatusResponse> listener,
			Response.ErrorListener errorListener) {

		String requestString = ServiceConfig.getBaseUrl()
				+ "/v1/users/forgot_password.json";
		String requestContent = null;
		try {
			requestContent = gson.toJson(form);
		} catch (Exception e) {
			ErrorLogger.error(e.getMessage());
		}

		mHeaders.remove("Content-Length");
        if (requestContent != null) {
                try {
                       mHeaders.put("Content-Length",
                                         String.valueOf(requestContent.getBytes("UTF-8").length));
                } catch (UnsupportedEncodingException e) {
                         e.printStackTrace();
                }
        }
		GsonRequest<StatusResponse> jsonRequest = new GsonRequest<StatusResponse>(
				Method.POST, requestString, requestContent,
				StatusResponse.class, mHeaders, listener, errorListener);

		mRequestQueue.getRequestQueue().add(jsonRequest);
	}


}
