/*
 * Pairs an API key with a tag marked by @Expose to stay out of an Expose-filtering Gson body;
 * getProfileId returns that tag value.
 */
package com.jalbebex.framework.service.cloud.profile.model.request;

import com.google.gson.annotations.Expose;
import com.jalbebex.framework.api.base.ApiKeyBase;

public class ProfileTagRequest extends ApiKeyBase {

    @Expose(serialize = false, deserialize = false)
    private String tag;

    public ProfileTagRequest(String apiKey, String tag) {
        super(apiKey);
        this.tag = tag;
    }

    public String getProfileId() {
        return tag;
    }
}
