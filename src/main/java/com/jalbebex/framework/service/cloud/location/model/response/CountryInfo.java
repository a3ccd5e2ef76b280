/*
 * Gson model that reads only the countryCode key from a JSON response, leaving the field null when
 * the key is absent.
 */
package com.jalbebex.framework.service.cloud.location.model.response;

import com.google.gson.annotations.SerializedName;

public class CountryInfo {

    @SerializedName("countryCode")
    private String countryCode;

    public String getCountryCode() {
        return countryCode;
    }
}
