/*
 * Request body pairing an API key with a list of strings sent under the profiles key. The list is
 * null until setProfiles runs, and the list object itself is stored, not copied.
 */
package com.jalbebex.framework.service.cloud.profile.model.request;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.ApiKeyBase;

import java.util.ArrayList;

public class ProfileList extends ApiKeyBase {

    @SerializedName("profiles")
    private ArrayList<String> profiles;

    public ProfileList(String apiKey) {
        super(apiKey);
    }

    public ArrayList<String> getProfiles() {
        return profiles;
    }

    public void setProfiles(ArrayList<String> profiles) {
        this.profiles = profiles;
    }
}
