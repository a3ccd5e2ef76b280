/*
 * Sets up an account and one monitor per test, opens the monitor's song list, and drives it with
 * text commands. It checks both the screen dump and the device's state map. One test covers the
 * tabbed list, search, play, stop and delete on the device, then a song the device no longer has.
 * The other browses the audio store, sends an item to the device, checks that the store stops
 * offering it, and checks that the device refuses an item it already holds.
 */
package com.jalbebex.smartNursery.audioMonitoring.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.songs.SongDatabase;

import org.junit.Test;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.cloud.MediaRoutes;
import standin.host.PhoneTest;

/** The songs on an audio monitor (MusicListActivity) and the audio store (HubbleAudioStoreActivity). */
public class AudioMediaJobTest extends PhoneTest {

    /**
     * Each test has its own registration id, so each reads its own device state map.
     */
    private static final String MONITOR_163 = "0701630207000000085A6B7C8D";
    private static final String STORE_163 = "0701630207000001185A6B7C8E";

    /**
     * Registers the account with the part of the address before "@" as its user name and adds the
     * monitor. It then logs in and opens the device's lullaby playlist. The waits let each screen
     * load before the next click.
     */
    private void openSongs(String email, String regId) {
        cloud.registerAccount(email.substring(0, email.indexOf("@")), email, "Nursery1");
        cloud.addDevice(email, regId, "Monitor 163", "01.00.00");
        logIn(email);
        act("click row_am_163_img_device");
        act("wait 4");
        act("click ll_lullaby_header");
        act("click lullaby_img_playlist");
        act("wait 4");
    }

    @Test
    public void songsOnTheDeviceByTabSearchedPlayedStoppedAndDeleted() {
        openSongs("songs@example.com", MONITOR_163);
        String list = act("screen");
        // every row is laid out, in each tab; the audio books have their covers from the cloud
        assertTrue(list, list.contains("\"Lullaby3\"") && list.contains("\"Story2 ab\""));
        // Looks the book up by device id, type 12 and file name. Its cover URL must be the cloud's
        // media path with the name's .mp3 replaced by .png.
        AudioMonitoringDevice.SongObject book = SongDatabase.getInstance().getSong("020700000008", 12, "Story1_ab.mp3");
        assertTrue(String.valueOf(book), book.getUrl().endsWith("/v1/media/files/Story1_ab.png"));

        act("click search_button#0");
        // Typing "2" filters the list so Lullaby3 drops out. Typing nothing afterwards clears the
        // filter for the following steps.
        act("type search_src_text#0 2");
        act("wait 1");
        String found = act("screen");
        assertFalse(found, found.contains("\"Lullaby3\""));
        act("type search_src_text#0 ");
        act("wait 1");

        Map<String, String> state = devices.state(MONITOR_163);
        // The #1 suffix picks the second play button, so Lullaby2 is sent. The state's mel holds
        // the song and typ holds its type, 10.
        String play = act("click iv_lullaby_play#1");
        act("wait 2");
        assertTrue(play, play.contains("Playing"));
        assertEquals("Lullaby2.mp3", state.get("mel"));
        assertEquals("10", state.get("typ"));
        // Clicking the same button again stops the song, which the device records as an empty mel.
        String stop = act("click iv_lullaby_play#1");
        act("wait 2");
        assertTrue(stop, stop.contains("Stopped"));
        assertEquals("", state.get("mel"));

        // Opens the first row's option menu, picks its second entry and confirms. Lullaby1 must
        // then be gone from the device's media.10 list.
        act("click rl_lullaby_option#0");
        act("item item_audio_spn_menu#0 1");
        String deleted = act("click tv_ok");
        act("wait 2");
        assertTrue(deleted, deleted.contains("Delete lullaby successfully"));
        assertFalse(state.get("media.10"), state.get("media.10").contains("Lullaby1.mp3"));

        // the mistake: a song the device no longer has
        state.put("media.10", "Lullaby3.mp3");
        // The device's list now holds only Lullaby3, so playing the first row, a song it lacks, is
        // answered with "Play file not found".
        String missing = act("click iv_lullaby_play#0");
        act("wait 2");
        String notFound = act("screen");
        assertTrue(missing + notFound, notFound.contains("Play file not found"));
    }

    /** How many download buttons a screen shows. */
    private static int downloads(String screen) {
        // The dump writes repeated views as "iv_lullaby_download (xN". For example, "(x4" counts
        // 4; without that form, a single button counts 1 and none counts 0.
        Matcher m = Pattern.compile("iv_lullaby_download \\(x(\\d+)").matcher(screen);
        return m.find() ? Integer.parseInt(m.group(1)) : screen.contains(" iv_lullaby_download") ? 1 : 0;
    }

    @Test
    public void theStoreIsBrowsedSearchedAndAnItemSentToTheDevice() {
        openSongs("store@example.com", STORE_163);
        act("click tv_audio_lullaby_header_download");
        act("wait 3");
        String store = act("screen");
        assertTrue(store, store.contains("\"Brahms Lullaby\"") && store.contains("\"The Little Prince\""));

        act("click search_button#0");
        act("type search_src_text#0 rock");
        act("wait 2");
        String found = act("screen");
        assertTrue(found, found.contains("\"Rock a Bye Baby\"") && !found.contains("\"Brahms Lullaby\""));

        // Sends the first search result, Rock a Bye Baby. The device must then store the file's
        // MD5, as the cloud's media routes compute it, under download.<name> and list the file in
        // media.10.
        act("click iv_lullaby_download#0");
        String sent = act("click tv_ok");
        act("wait 2");
        Map<String, String> state = devices.state(STORE_163);
        assertEquals(MediaRoutes.of(cloud).md5("Rock_a_Bye_Baby.mp3"), state.get("download.Rock_a_Bye_Baby.mp3"));
        assertTrue(state.get("media.10"), state.get("media.10").contains("Rock_a_Bye_Baby.mp3"));

        // the device reported its new list: the store offers that item no more
        assertEquals(downloads(found) - 1, downloads(act("screen")));

        // the mistake: an item the device got elsewhere, which the app has not heard of yet
        state.put("media.10", state.get("media.10") + ",Brahms_Lullaby.mp3");
        // The app does not know the device holds Brahms, so the store still offers it, and sending
        // it is answered with "Media file exist".
        act("type search_src_text#0 brahms");
        act("wait 2");
        act("click iv_lullaby_download#0");
        act("click tv_ok");
        act("wait 2");
        String exists = act("screen");
        // sent holds the reply to the first confirmation, so this one check covers both the
        // successful send and the refusal.
        assertTrue(sent + exists, sent.contains("Waiting for download audio") && exists.contains("Media file exist"));
    }
}
