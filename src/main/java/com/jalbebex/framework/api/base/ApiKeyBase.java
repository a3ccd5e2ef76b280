/*
 * Gson base for request bodies that carry an API key; subclasses pass it to the constructor and
 * Gson writes it as "api_key".
 */
package com.jalbebex.framework.api.base;

import com.google.gson.annotations.SerializedName;

public class ApiKeyBase {

    @SerializedName("api_key")
    private String apiKey;

    public ApiKeyBase() {
    }

    public ApiKeyBase(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
