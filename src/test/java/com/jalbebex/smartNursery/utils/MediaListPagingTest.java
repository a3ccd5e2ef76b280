/*
 * Feeds get_media_list replies into the MediaManager singleton and reads back the songs
 * SongDatabase holds for that device. monitor builds the device from Gson-parsed JSON plus a
 * projector setting, and syncDevice registers it before any page arrives. page() builds each
 * reply, and lullabies() lists the stored song names of type 10. Each test uses its own MAC, so
 * songs saved by one test never show up in the other's lookup.
 */
package com.jalbebex.smartNursery.utils;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.jalbebex.framework.api.response.DeviceInfo;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.songs.SongDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** How the device's media list, answered a page at a time, ends up in the phone's song list. */
@RunWith(RobolectricTestRunner.class)
public class MediaListPagingTest {

    private static AudioMonitoringDevice monitor(String mac, String tsp) {
        // The MAC appears both inside the registration id and as mac_address, and page() and
        // lullabies() use the same value as their key.
        DeviceInfo info = new Gson().fromJson("{\"name\":\"Monitor\",\"registration_id\":\"070163" + mac
                + "BEEF0000\",\"mac_address\":\"" + mac + "\",\"is_available\":true}", DeviceInfo.class);
        AudioMonitoringDevice device = new AudioMonitoringDevice(info, null);
        device.getProperties().put("get_projector_setting", "tmp=24,mel=,mli=0,vol=2,typ=0,pos=0,mlv=10,tsp=" + tsp + ",ver=1.0.0");
        device.reset();
        return device;
    }

    /**
     * page(mac, 2, 4, "C.mp3", "D.mp3") gives
     * {"error":0,"setup":2,"size":4,"mode":10,"timestamp":5,"name":["C.mp3","D.mp3"]} with the
     * command "get_media_list&setup=2&mode=10". Here setup is the index of the page's first name
     * and size is the total count.
     */
    private static void page(String mac, int setup, int size, String... names) {
        StringBuilder json = new StringBuilder("{\"error\":0,\"setup\":" + setup + ",\"size\":" + size
                + ",\"mode\":10,\"timestamp\":5,\"name\":[");
        for (int i = 0; i < names.length; i++) {
            // A comma goes before every name except the first.
            json.append(i > 0 ? "," : "").append('"').append(names[i]).append('"');
        }
        MediaManager.getInstance().onResponseWithValue(mac, "get_media_list", json.append("]}").toString(), "1",
                "get_media_list&setup=" + setup + "&mode=10");
    }

    private static List<String> lullabies(String mac) {
        List<String> names = new ArrayList<>();
        // Type 10 matches the mode of the pages and the type of the seeded song.
        for (AudioMonitoringDevice.SongObject song : SongDatabase.getInstance().getSongsByType(10, mac)) {
            names.add(song.getName());
        }
        return names;
    }

    @Test
    public void theFirstPageReplacesTheStoredListAndLaterPagesAppend() {
        String mac = "0207000000AA";
        // The old song is seeded so the test can see it replaced rather than kept.
        SongDatabase.getInstance().saveSong(MediaManager.buildSongObject(null, "Old.mp3", 10, mac, null));
        MediaManager.getInstance().syncDevice(monitor(mac, "[5, 0, 0, 0, 0]"));
        page(mac, 0, 4, "A.mp3", "B.mp3");
        assertEquals("[A.mp3, B.mp3]", lullabies(mac).toString());
        // setup 2 follows the two names of the first page, so these are appended.
        page(mac, 2, 4, "C.mp3", "D.mp3");
        assertEquals("[A.mp3, B.mp3, C.mp3, D.mp3]", lullabies(mac).toString());
    }

    @Test
    public void anEmptyListOnTheDeviceEmptiesTheStoredList() {
        String mac = "0207000000AB";
        SongDatabase.getInstance().saveSong(MediaManager.buildSongObject(null, "Old.mp3", 10, mac, null));
        MediaManager.getInstance().syncDevice(monitor(mac, "[6, 0, 0, 0, 0]"));
        // A size of 0 with an empty name array still removes the seeded song.
        page(mac, 0, 0);
        assertEquals("[]", lullabies(mac).toString());
    }
}
