/*
 * Sorts three kinds of lists in place with Collections.sort, each by a timestamp: event items and
 * profile items newest first, and air quality readings by their Joda DateTime.
 */
package com.jalbebex.smartNursery.thermometer.util;

import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.smartNursery.adapter.ProfileItem;
import com.jalbebex.smartNursery.airPurifier.status.AirQualityData;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

public class ListSorter {

    public static void sortByDateDescending(List<EventItem> eventItemList) {
        Collections.sort(eventItemList, new Comparator<EventItem>() {
            @Override
            public int compare(EventItem o1, EventItem o2) {
                return compareEventItems(o1,o2);
            }

            public int compareEventItems(EventItem eventItem1, EventItem eventItem2) {
                // Both timestamps are parsed again on every comparison, so a sort parses roughly n
                // log n strings.
                Date dateTime1 = DateUtil.parseIsoDate(eventItem1.getTimeStamp());
                Date dateTime2 = DateUtil.parseIsoDate(eventItem2.getTimeStamp());
                // Comparing the second date to the first reverses natural order, which puts the
                // latest event first.
                return dateTime2.compareTo(dateTime1);
            }
        });
    }

    public static void sortByRecordTime(List<ProfileItem> itemList) {
        Collections.sort(itemList, (profileItem, ProfileItem2) -> {
            Date date2 = DateUtil.parseIsoTimestamp(ProfileItem2.getDevice().getRegistrationAt());
            Date date1 = DateUtil.parseIsoTimestamp(profileItem.getDevice().getRegistrationAt());
            // Items whose registration time parses to null sort after all dated ones, and two such
            // items count as equal.
            if (date1 == null && date2 == null) return 0;
            if (date2 == null) return -1;
            if (date1 == null) return 1;
            return date2.compareTo(date1);
        });
    }

    public static void sortByDateTimeDescending(List<AirQualityData> itemList) {
        Collections.sort(itemList, (device1, device2) -> {
            DateTime date2 = device2.getDate();
            DateTime date1 = device1.getDate();

            // Readings without a date sort ahead of dated ones, and two undated readings count as
            // equal.
            if (date1 == null && date2 == null) return 0;
            if (date2 == null) return 1;
            if (date1 == null) return -1;
            return date1.compareTo(date2);
        });
    }

}
