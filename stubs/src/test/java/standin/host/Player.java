// The phone's media player for the host: Robolectric's MediaPlayer plays any source it is given, for as long as the source lasts.
package standin.host;

import android.media.MediaPlayer;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric's ShadowMediaPlayer only plays sources it has been told about (and throws for the
 * rest). Installed, it knows every source by itself: a local file (a path, a file: URI or an open
 * file descriptor) plays for its real duration, read off the file (WAV header, or the MP3 frames);
 * a file that is neither reports a playback error at once, as a player that can't decode it does;
 * a missing file is refused with FileNotFoundException, as setDataSource does. A network URL plays
 * for {@link #STREAM_MS} after a short preparation, reporting its buffer full as it starts.
 */
final class Player {

    /** How long a streamed (http/https) source plays. */
    static final int STREAM_MS = 30000;
    private static final int STREAM_PREPARE_MS = 300;
    /** An open file descriptor's source name → its duration in ms (-1: not decodable). */
    private static final Map<String, Integer> DESCRIPTORS = new ConcurrentHashMap<>();

    private Player() {
    }

    /** From now on (until Robolectric resets its shadows) every MediaPlayer plays what it is given. */
    static void install() {
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String name = "fd:" + System.identityHashCode(fd) + "@" + offset;
            DESCRIPTORS.put(name, duration(fd, offset));
            return name;
        });
        ShadowMediaPlayer.setMediaInfoProvider(Player::info);
    }

    private static ShadowMediaPlayer.MediaInfo info(DataSource source) {
        String name = nameOf(source);
        if (name.startsWith("http://") || name.startsWith("https://")) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(STREAM_MS, STREAM_PREPARE_MS);
            info.scheduleEventAtOffset(0, (mp, smp) -> buffered(mp, 100));
            return info;
        }
        Integer ms = DESCRIPTORS.get(name);
        if (ms == null) {
            File f = new File(name.startsWith("file://") ? name.substring(7) : name);
            if (!f.isFile()) {
                throw Player.<RuntimeException>sneaky(new FileNotFoundException(f + ": open failed: ENOENT"));
            }
            try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
                ms = duration(raf.getChannel(), 0);
            } catch (IOException e) {
                ms = -1;
            }
        }
        if (ms < 0) {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(0, 0);
            info.scheduleErrorAtOffset(0, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
            return info;
        }
        return new ShadowMediaPlayer.MediaInfo(ms, 0);
    }

    private static String nameOf(DataSource source) {
        try {
            Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return String.valueOf(f.get(source));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's buffering listener (the shadow keeps none of its own), told how full the buffer is. */
    private static void buffered(MediaPlayer mp, int percent) {
        try {
            Field f = MediaPlayer.class.getDeclaredField("mOnBufferingUpdateListener");
            f.setAccessible(true);
            MediaPlayer.OnBufferingUpdateListener l = (MediaPlayer.OnBufferingUpdateListener) f.get(mp);
            if (l != null) {
                l.onBufferingUpdate(mp, percent);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int duration(FileDescriptor fd, long offset) {
        try {
            // the app's descriptor: read in place, left open
            return duration(new FileInputStream(fd).getChannel(), offset);
        } catch (IOException e) {
            return -1;
        }
    }

    /** The duration in ms of the WAV or MP3 content from offset on; -1 when it is neither. */
    private static int duration(FileChannel ch, long offset) throws IOException {
        long size = ch.size() - offset;
        if (size <= 0) {
            return -1;
        }
        ByteBuffer buf = ByteBuffer.allocate((int) Math.min(size, 16 << 20));
        while (buf.hasRemaining() && ch.read(buf, offset + buf.position()) > 0) {
            // positional reads leave the app's file position alone
        }
        byte[] b = buf.array();
        int n = buf.position();
        int wav = wavMs(b, n);
        return wav >= 0 ? wav : mp3Ms(b, n);
    }

    private static int wavMs(byte[] b, int n) {
        if (n < 12 || !ascii(b, 0, "RIFF") || !ascii(b, 8, "WAVE")) {
            return -1;
        }
        long byteRate = 0;
        for (int p = 12; p + 8 <= n; ) {
            long size = le(b, p + 4, 4);
            if (ascii(b, p, "fmt ") && p + 20 <= n) {
                byteRate = le(b, p + 16, 4);
            } else if (ascii(b, p, "data") && byteRate > 0) {
                long data = size == 0 || size == 0xFFFFFFFFL ? n - p - 8 : Math.min(size, n - p - 8);
                return (int) (data * 1000 / byteRate);
            }
            p += 8 + size + (size & 1);
        }
        return -1;
    }

    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[][] RATES = {{11025, 12000, 8000}, null, {22050, 24000, 16000}, {44100, 48000, 32000}};

    /** Counts the Layer III frames after an ID3v2 tag; -1 when the first is not one. */
    private static int mp3Ms(byte[] b, int n) {
        int p = 0;
        if (n >= 10 && ascii(b, 0, "ID3")) {
            p = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        double seconds = 0;
        int frames = 0;
        while (p + 4 <= n) {
            int h = (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff);
            int version = h >>> 19 & 3;
            int bitrate = h >>> 12 & 15;
            int rateIndex = h >>> 10 & 3;
            if ((h >>> 21) != 0x7ff || version == 1 || (h >>> 17 & 3) != 1 || bitrate == 0 || bitrate == 15 || rateIndex == 3) {
                break;
            }
            int rate = RATES[version][rateIndex];
            boolean mpeg1 = version == 3;
            int kbps = (mpeg1 ? MPEG1_L3_KBPS : MPEG2_L3_KBPS)[bitrate];
            p += (mpeg1 ? 144 : 72) * kbps * 1000 / rate + (h >>> 9 & 1);
            seconds += (mpeg1 ? 1152.0 : 576.0) / rate;
            frames++;
        }
        return frames == 0 ? -1 : (int) Math.round(seconds * 1000);
    }

    private static boolean ascii(byte[] b, int off, String s) {
        if (off + s.length() > b.length) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (b[off + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static long le(byte[] b, int off, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = (v << 8) | (b[off + i] & 0xff);
        }
        return v;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
