/*
 * Builds a list of event entries that Gson writes as an "events" array, each entry with alert,
 * value, capture time and profile id.
 */
package com.jalbebex.framework.api.request;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.ApiKeyBase;

import java.util.ArrayList;

public class EventListRequest extends ApiKeyBase {

    @SerializedName("events")
    private ArrayList<EventEntry> events;

    /**
     * The list is stored as given, not copied, so later changes to it show up in the body that is
     * sent.
     */
    public void setEvents(ArrayList<EventEntry> events) {
        this.events = events;
    }

    /**
     * EventEntry is an inner, non-static class, so code outside must create it from a request
     * instance, as request.new EventEntry(), before filling it through the setters.
     */
    public class EventEntry {

        @SerializedName("alert")
        private String alert;

        @SerializedName("val")
        private String value;

        @SerializedName("captured_at")
        private String capturedAt;

        @SerializedName("profile_id")
        private String profileId;

        public void setAlert(String alert) {
            this.alert = alert;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getCapturedAt() {
            return capturedAt;
        }

        public void setCapturedAt(String capturedAt) {
            this.capturedAt = capturedAt;
        }

        public void setProfileId(String profileId) {
            this.profileId = profileId;
        }
    }
}
