/*
 * Exposes ProfileApi's profile calls under other method names and passes each argument and
 * listener through unchanged, so results and errors reach the caller's listeners from ProfileApi.
 * One instance is made on the first getInstance call and wraps the ProfileApi instance obtained
 * then. No other state is kept, so the calls may come in any order.
 */
package com.jalbebex.framework.service.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Response;
import com.jalbebex.framework.profile.api.ProfileApi;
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

/**
 * Stand-in: the profile endpoints under the names most callers use; each call goes to ProfileApi,
 * which builds and queues the request.
 */
public class ApiClient {

    private static ApiClient instance;
    private final ProfileApi profileApi;

    private ApiClient(Context context) {
        profileApi = ProfileApi.getInstance(context);
    }

    /**
     * Only the first caller's context reaches ProfileApi.getInstance; later contexts are ignored.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    /** Creates a profile (POST /v1/profile). */
    public void register(String apiKey, ProfileDetails profile,
                         Response.Listener<ProfileSummaryResponse> listener,
                         Response.ErrorListener errorListener) {
        // register maps to ProfileApi.updateProfile, not to this class's updateProfile, so a
        // rename on either side must keep this pairing.
        profileApi.updateProfile(apiKey, profile, listener, errorListener);
    }

    /** Lists the account's profiles (GET /v1/profile). */
    public void fetchConfig(String apiKey,
                            Response.Listener<ProfileDataResponse> listener,
                            Response.ErrorListener errorListener) {
        // Delivers a ProfileDataResponse from ProfileApi.getProfile; apiKey is the only input this
        // call takes.
        profileApi.getProfile(apiKey, listener, errorListener);
    }

    /** Deletes one profile (DELETE /v1/profile/{id}). */
    public void deleteProfile(ProfileIdRequest request,
                            Response.Listener<EmptyProfileBase> listener,
                            Response.ErrorListener errorListener) {
        // Takes a prepared ProfileIdRequest instead of an API key and id; the listener gets an
        // EmptyProfileBase.
        profileApi.deleteProfile(request, listener, errorListener);
    }

    /** Deletes the listed profiles (DELETE /v1/profiles). */
    public void deleteProfiles(ProfileList request,
                                      Response.Listener<EmptyProfileBase> listener,
                                      Response.ErrorListener errorListener) {
        // Uses the same listener type as deleteProfile, but the request is a ProfileList naming
        // several profiles.
        profileApi.deleteProfiles(request, listener, errorListener);
    }

    /** Edits a profile (PUT /v1/profile/{id}). */
    public void updateProfile(ProfileEntry profile,
                              Response.Listener<ProfileDataList> listener,
                              Response.ErrorListener errorListener) {
        // updateProfile maps to ProfileApi.saveProfile and delivers a ProfileDataList.
        profileApi.saveProfile(profile, listener, errorListener);
    }

    /** Uploads a profile picture (multipart POST /v1/profile/{id}/picture). */
    public void uploadProfileImage(String filePath, ProfileTagRequest request,
                                   Response.Listener<EmptyProfileResponse> listener,
                                   Response.ErrorListener errorListener) {
        // filePath names the local picture, and request is the ProfileTagRequest sent with it.
        profileApi.uploadProfilePicture(filePath, request, listener, errorListener);
    }

    public void loadImage(String url, int maxWidth, int maxHeight, ImageView.ScaleType scaleType,
                          Bitmap.Config decodeConfig, Response.Listener<Bitmap> listener,
                          Response.ErrorListener errorListener) {
        // All sizing, scale and decode arguments pass to ProfileApi unchanged; the decoded Bitmap
        // or an error reaches the listeners.
        profileApi.loadImage(url, maxWidth, maxHeight, scaleType, decodeConfig, listener, errorListener);
    }
}
