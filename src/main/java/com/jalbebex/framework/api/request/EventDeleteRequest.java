/*
 * Sends event ids and a child-event flag under snake_case keys, with a registration id kept beside
 * them that Gson skips when it honours @Expose.
 */
package com.jalbebex.framework.api.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.ApiKeyBase;

public class EventDeleteRequest extends ApiKeyBase {

    @SerializedName("event_ids")
    private String eventIds;

    /**
     * Nothing shown sets this, so it keeps Java's default of false.
     */
    @SerializedName("delete_child_events")
    private boolean deleteChildEvents;

    @Expose(serialize = false, deserialize = false)
    private String registrationId;

    public EventDeleteRequest(String apiKey, String device) {
        super(apiKey);
        this.registrationId = device;
    }

    public String getEventIds() {
        return eventIds;
    }

    /**
     * Several ids travel as one string, in whatever form the caller builds.
     */
    public void setEventIds(String eventIds) {
        this.eventIds = eventIds;
    }

    public boolean isDeleteChildEvents() {
        return deleteChildEvents;
    }

    public String getRegistrationId() {
        return registrationId;
    }
}
