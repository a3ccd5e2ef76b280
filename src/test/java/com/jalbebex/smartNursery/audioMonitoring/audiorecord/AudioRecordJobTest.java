/*
 * The first test records from the host microphone into a WAV and checks its header and length.
 * Naming the take encodes it to an MP3 and removes the WAV, and the MP3 then plays from the list.
 * The second test plants an MP3 and its database record, renames it, and transfers it to the
 * monitor. It checks the uploaded bytes, the MD5 the device stored and its recordings list, then
 * sends the file again to see the duplicate refused and the upload removed, and finally deletes
 * it. openRecorder runs only after the account and device exist.
 */
package com.jalbebex.smartNursery.audioMonitoring.audiorecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.jalbebex.smartNursery.songs.RecordDatabase;
import com.jalbebex.smartnursery.R;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import standin.cloud.MediaRoutes;
import standin.host.PhoneTest;

/** Recording a lullaby (AudioRecordActivity) and what is done with saved recordings. */
public class AudioRecordJobTest extends PhoneTest {

    /**
     * Each test uses a distinct registration id, so their device state maps stay apart.
     */
    private static final String MONITOR_163 = "0701630207000000089A8B7C6D";
    private static final String SAVED_163 = "0701630207000002289A8B7C6E";

    /**
     * Logs in, opens the monitor's playlist, moves the pager to its third page and opens the
     * recorder. The waits let each screen load.
     */
    private void openRecorder(String email) {
        logIn(email);
        act("click row_am_163_img_device");
        act("wait 4");
        act("click ll_lullaby_header");
        act("click lullaby_img_playlist");
        act("wait 3");
        act("item activity_music_list_pager 2");
        act("wait 1");
        act("click music_list_tv_record");
        act("wait 1");
    }

    @Test
    public void aRecordingFromTheMicrophoneIsSavedAsAnMp3AndPlays() throws Exception {
        // the host's microphone: a tone at the recorder's 16 kHz, in real time
        cloud.registerAccount("record", "record@example.com", "Nursery1");
        cloud.addDevice("record@example.com", MONITOR_163, "Monitor 163", "01.00.00");
        openRecorder("record@example.com");
        // This click starts recording, and "allow" grants the microphone permission. The next
        // click, two seconds later, pauses the take.
        act("click record_imv_record");
        act("allow");
        act("wait 2");
        String paused = act("click record_imv_record");
        // a paused recording can be played back
        assertEquals(View.VISIBLE, current().findViewById(R.id.record_imv_play).getVisibility());
        // The unsaved take is read from the recorder directory once done is clicked.
        File wav = new File(AudioRecordActivity.getRecorderDir(), "New recording 1.wav");
        act("click record_imv_done");
        byte[] bytes = Files.readAllBytes(wav.toPath());
        // In a 44-byte WAV header, offset 24 holds the sample rate and offset 40 holds the data
        // size, both little-endian.
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(16000, header.getInt(24));
        // At 16000 samples and 32000 bytes a second, each sample takes two bytes, so two seconds
        // give 64000 bytes. The upper bound allows six seconds, and the data must fill the file
        // after the 44-byte header.
        int data = header.getInt(40);
        // 2 s and more at 32000 bytes a second, and no more than the time that passed
        assertTrue(paused + " data " + data, data > 64000 && data < 32000 * 6 && data == bytes.length - 44);

        // The typed name becomes the saved file's name, Goodnight.mp3.
        act("type dialog_rename_et_name Goodnight");
        String saved = act("click dialog_rename_tv_ok");
        saved += act("wait 3");
        File mp3 = new File(AudioRecordActivity.getRecorderDir(), "Goodnight.mp3");
        // Besides the frame check, the MP3 must be under a quarter of the PCM size, the WAV
        // deleted, and no "Error msg" in the output. A sync is 0xFF followed by a byte with its
        // top three bits set.
        byte[] encoded = Files.readAllBytes(mp3.toPath());
        // MPEG audio frames (a frame sync first, or an ID3 tag before them), far smaller than the PCM
        assertTrue(saved, !saved.contains("Error msg") && !wav.exists() && encoded.length > 1000 && encoded.length < data / 4
                && ((encoded[0] & 0xff) == 0xff && (encoded[1] & 0xe0) == 0xe0 || new String(encoded, 0, 3, StandardCharsets.US_ASCII).equals("ID3")));
        // Tapping the only row plays it; "(app error)" in the dump would show a failure.
        String played = act("item record_rcv_recording 0") + act("screen");
        assertTrue(played, played.contains("record_rcv_recording (1 items)") && !played.contains("(app error)"));
    }

    @Test
    public void aSavedRecordingIsRenamedTransferredOnceAndDeleted() throws Exception {
        cloud.registerAccount("saved", "saved@example.com", "Nursery1");
        cloud.addDevice("saved@example.com", SAVED_163, "Monitor 163", "01.00.00");
        // a recording saved on this phone before
        File mp3 = new File(AudioRecordActivity.getRecorderDir(), "Mummy.mp3");
        // bytes that are no UTF-8 text, as in any MP3
        byte[] content = "ID3 a lullaby sung by mummy \u00ff\u00fb\u0090\u00c3".getBytes(StandardCharsets.ISO_8859_1);
        // try-with-resources closes the stream, so the file is complete before the app reads it.
        try (FileOutputStream out = new FileOutputStream(mp3)) {
            out.write(content);
        }
        // The record points at the file by absolute path. Both the record and the file exist
        // before openRecorder, so the list shows them.
        RecordingInfo saved = new RecordingInfo();
        saved.setName("Mummy");
        saved.setEmail("saved@example.com");
        saved.setFilePath(mp3.getAbsolutePath());
        saved.setCreatedAt("2026-12-01 20:00:00");
        saved.setUpdatedAt("2026-12-01 20:00:00");
        RecordDatabase.getInstance().insertRecord(saved);
        openRecorder("saved@example.com");
        String list = act("screen");
        assertTrue(list, list.contains("record_rcv_recording (1 items)") && list.contains("\"Mummy\""));

        // Renaming moves the file: Hush Now.mp3 must exist and Mummy.mp3 must be gone.
        act("click item_recording_imv_edit");
        act("type dialog_rename_et_name Hush Now");
        act("click dialog_rename_tv_ok");
        File renamed = new File(AudioRecordActivity.getRecorderDir(), "Hush Now.mp3");
        assertTrue(renamed.exists() && !mp3.exists());

        // A long press offers the transfer. After confirming, the cloud's uploads for the device
        // must hold the exact bytes, and the device records their MD5 under download.<name> and
        // lists the file in media.20.
        act("longitem record_rcv_recording 0");
        String sent = act("click tv_ok");
        act("wait 3");
        sent += act("screen");
        Map<String, String> state = devices.state(SAVED_163);
        assertArrayEquals(content, MediaRoutes.of(cloud).uploads(SAVED_163).get("Hush Now.mp3"));
        assertEquals(md5(content), state.get("download.Hush Now.mp3"));
        assertTrue(sent, sent.contains("Waiting for transferred audio") && state.get("media.20").contains("Hush Now.mp3"));

        // the mistake: sent again, the device has it already; the second upload is removed again
        act("longitem record_rcv_recording 0");
        // The device already lists the file, so it answers "File exist" and the upload is gone
        // from the cloud. The last click closes the message.
        String again = act("click tv_ok");
        act("wait 3");
        again += act("screen");
        assertTrue(again, again.contains("File exist"));
        assertFalse(MediaRoutes.of(cloud).uploads(SAVED_163).containsKey("Hush Now.mp3"));
        act("click tv_ok");

        // Deleting removes both the list row and the renamed file on disk.
        act("click item_recording_imv_delete");
        act("click tv_ok");
        String deleted = act("screen");
        assertTrue(deleted, deleted.contains("record_rcv_recording (0 items)"));
        assertFalse(renamed.exists());
    }

    /**
     * Builds the lower-case hex MD5 to compare with the device's value. "%02x" keeps each byte to
     * two digits, so byte 0x0a gives "0a".
     */
    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
