/*
 * Maps daily statistics nested as dataDaily.Summary into day summaries. Each summary holds an
 * array of stats whose data field is itself a JSON string. The counts are read by parsing that
 * string on every call, so nothing is cached and a malformed string yields 0.
 */
package com.jalbebex.framework.api.response;

import com.google.gson.annotations.SerializedName;
import com.jalbebex.framework.api.base.BaseResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class DailyStatsResponse extends BaseResponse {

    @SerializedName("dataDaily")
    private SummaryHolder dailySummary;

    /**
     * Returns null for both a missing and an empty Summary array, so callers need only test for
     * null. dailySummary itself must be present.
     */
    public DailySummary[] getDailySummaries() {
        return (dailySummary.summaries != null && dailySummary.summaries.length > 0) ? dailySummary.summaries : null;
    }

    public class SummaryHolder {
        @SerializedName("Summary")
        private DailySummary[] summaries;
    }

    public class DailySummary {

        @SerializedName("day")
        private String day;

        @SerializedName("values")
        private DayStats[] values;

        public String getDay() {
            return day;
        }

        public DayStats getFirstValue() {
            return (values != null && values.length > 0) ? values[0] : null;
        }
    }

    public class DayStats {

        @SerializedName("data")
        private String data;

        @SerializedName("dayOfYear")
        private String dayOfYear;

        public String getDayOfYear() {
            return dayOfYear;
        }


        /**
         * For data {"Total":{"Very Good":3,"Good":5,"Bad":1}} this returns 3, getGoodCount returns
         * 5 and getBadCount returns 1. A missing key or a non-numeric value throws JSONException
         * and leaves 0.
         */
        public int getVeryGoodCount() {
            int count = 0;
            try {
                count = new JSONObject(data).getJSONObject("Total").getInt("Very Good");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return count;
        }

        public int getGoodCount() {
            int count = 0;
            try {
                count = new JSONObject(data).getJSONObject("Total").getInt("Good");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return count;
        }

        public int getBadCount() {
            int count = 0;
            try {
                count = new JSONObject(data).getJSONObject("Total").getInt("Bad");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return count;
        }
    }
}
