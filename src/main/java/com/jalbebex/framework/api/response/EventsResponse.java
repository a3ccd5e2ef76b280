/*
 * Reads a page of events with the total event count and page count, all nested under data. Every
 * getter and toString dereferences data, so each needs the JSON to have had a data object.
 */
package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

public class EventsResponse extends BaseResponse {

    @SerializedName("data")
    private EventsData data;

    public EventItem[] getEvents() {
        return data.events;
    }

    public int getTotalEvents() {
        return data.totalEvents;
    }

    /**
     * Total pages arrive as a string, while total events is an int.
     */
    public String getTotalPages() {
        return data.totalPages;
    }

    @Override
    public String toString() {
        // Shows the first event through EventItem's inherited Object toString, which prints its
        // class and hash rather than its fields.
        return (data.events != null && data.events.length > 0) ?
                "{ Total Events:- " + data.totalEvents + ", Total Pages :- " + data.totalPages +
                        ", First Event :- " + data.events[0].toString() + " }" :
                "{ Total Events:- " + data.totalEvents + ", Total Pages :- " + data.totalPages + "}";
    }

    class EventsData {

        @SerializedName("total_events")
        private int totalEvents;

        @SerializedName("total_pages")
        private String totalPages;

        @SerializedName("events")
        private EventItem[] events;
    }
}
