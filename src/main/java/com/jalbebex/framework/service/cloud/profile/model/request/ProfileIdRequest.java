/*
 * Pairs an API key with a profile id that is read back through getProfileId and marked by @Expose
 * so an Expose-filtering Gson leaves it out of the body.
 */
package com.jalbebex.framework.service.cloud.profile.model.request;

import com.google.gson.annotations.Expose;
import com.jalbebex.framework.api.base.ApiKeyBase;

public class ProfileIdRequest extends ApiKeyBase {

    @Expose(serialize = false, deserialize = false)
    private String profileId;

    public ProfileIdRequest(String apiKey, String profileId) {
        super(apiKey);
        this.profileId = profileId;
    }

    public String getProfileId() {
        return profileId;
    }
}
