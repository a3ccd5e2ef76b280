/*
 * Declares the HTTP endpoints for reading and saving a user's consent records, each request
 * carrying the given key as the api_key query parameter.
 */
package com.jalbebex.smartNursery.gdpr.model.consent;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import io.reactivex.Observable;

public interface ConsentApi {

    @GET("/v6/user_consents?")
    retrofit2.Call<ConsentRecord[]> getConsents(@Query("api_key") String apiKey);

    @POST("/v6/user_consents?")
    Observable<ResponseBody> saveConsents(@Query("api_key") String apiKey, @retrofit2.http.Body ConsentRecord[] records);
}
