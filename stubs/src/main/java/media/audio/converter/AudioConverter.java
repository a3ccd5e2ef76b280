// Stand-in for the audio-converter library media.audio.converter (not served): converts a PCM WAV recording, to MP3 through jump3r's LAME encoder.
package media.audio.converter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import de.sciss.jump3r.lowlevel.LameEncoder;

import media.audio.converter.callback.ConverterCallback;
import media.audio.converter.model.AudioFormat;

/**
 * with(context).from(file).to(format).listener(callback).start() reads a 16-bit PCM WAV file and
 * writes it, beside the input, as "name.<format extension>" on a background thread; the callback
 * runs on the main thread. MP3 is encoded by jump3r (de.sciss:jump3r, a Java port of LAME); a
 * failure reaches the callback as the exception. WAV is written here: the PCM data under a header with the right sizes.
 */
public class AudioConverter {

    private File file;
    private AudioFormat format;
    private ConverterCallback callback;

    private AudioConverter() {
    }

    /** The context is not needed by the encoder. */
    public static AudioConverter with(Context context) {
        return new AudioConverter();
    }

    public AudioConverter from(File file) {
        this.file = file;
        return this;
    }

    public AudioConverter to(AudioFormat format) {
        this.format = format;
        return this;
    }

    public AudioConverter listener(ConverterCallback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File converted = convert();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess(converted);
                            }
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFailure(e);
                            }
                        }
                    });
                }
            }
        }, "AudioConverter").start();
    }

    private File convert() throws IOException {
        if (file == null || !file.canRead()) {
            throw new IOException("Can't read the file: " + file);
        }
        if (format == null) {
            throw new IOException("No target format");
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        File out = new File(file.getParentFile(), stem + "." + format.getFormat());
        if (out.getAbsoluteFile().equals(file.getAbsoluteFile())) {
            out = new File(file.getParentFile(), stem + "-converted." + format.getFormat());
        }

        InputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            WavHeader wav = WavHeader.read(in);
            if (format.getMimeType() == null) {
                writeWav(in, wav, out);
            } else {
                encode(in, wav, format.getMimeType(), out);
            }
        } catch (IOException | RuntimeException e) {
            out.delete();
            throw e;
        } finally {
            in.close();
        }
        return out;
    }

    private static void writeWav(InputStream in, WavHeader wav, File out) throws IOException {
        File tmp = new File(out.getPath() + ".part");
        long dataLength = 0;
        OutputStream os = new BufferedOutputStream(new FileOutputStream(tmp));
        try {
            os.write(new byte[44]);
            byte[] buffer = new byte[8192];
            int n;
            while (dataLength < wav.dataLength && (n = in.read(buffer, 0,
                    (int) Math.min(buffer.length, wav.dataLength - dataLength))) > 0) {
                os.write(buffer, 0, n);
                dataLength += n;
            }
        } finally {
            os.close();
        }
        java.io.RandomAccessFile raf = new java.io.RandomAccessFile(tmp, "rw");
        try {
            raf.write(WavHeader.header(wav.channels, wav.sampleRate, wav.bitsPerSample, dataLength));
        } finally {
            raf.close();
        }
        if (!tmp.renameTo(out)) {
            tmp.delete();
            throw new IOException("Can't write " + out);
        }
    }

    /** MP3 by the LAME encoder of jump3r (pure Java): 16-bit PCM in, MPEG audio frames out. */
    private static void encode(InputStream in, WavHeader wav, String mime, File out)
            throws IOException {
        if (!"audio/mpeg".equals(mime)) {
            throw new IOException("No " + mime + " encoder");
        }
        if (wav.bitsPerSample != 16) {
            throw new IOException("Only 16-bit PCM can be encoded, not " + wav.bitsPerSample + "-bit");
        }
        LameEncoder encoder = new LameEncoder(
                new javax.sound.sampled.AudioFormat(wav.sampleRate, 16, wav.channels, true, false),
                LameEncoder.BITRATE_AUTO, LameEncoder.CHANNEL_MODE_AUTO, LameEncoder.QUALITY_MIDDLE, false);
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
        try {
            int frameSize = wav.channels * 2;
            byte[] pcm = new byte[encoder.getPCMBufferSize() / frameSize * frameSize];
            byte[] mp3 = new byte[encoder.getMP3BufferSize()];
            long remaining = wav.dataLength;
            while (remaining > 0) {
                int n = readFully(in, pcm, (int) Math.min(pcm.length, remaining));
                n -= n % frameSize;
                if (n <= 0) {
                    break;
                }
                remaining -= n;
                os.write(mp3, 0, encoder.encodeBuffer(pcm, 0, n, mp3));
            }
            os.write(mp3, 0, encoder.encodeFinish(mp3));
        } finally {
            encoder.close();
            os.close();
        }
    }

    private static int readFully(InputStream in, byte[] buffer, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int n = in.read(buffer, total, length - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    /** The fmt and data chunks of a RIFF/WAVE file; the stream is left at the start of the data. */
    private static final class WavHeader {
        int channels;
        int sampleRate;
        int bitsPerSample;
        /** From the data chunk; a recorder that never filled it in (0 or -1) means "to the end". */
        long dataLength;

        static WavHeader read(InputStream in) throws IOException {
            byte[] riff = new byte[12];
            if (readFully(in, riff, 12) < 12 || !"RIFF".equals(new String(riff, 0, 4, "US-ASCII"))
                    || !"WAVE".equals(new String(riff, 8, 4, "US-ASCII"))) {
                throw new IOException("Not a WAV file");
            }
            WavHeader header = null;
            byte[] chunk = new byte[8];
            while (true) {
                if (readFully(in, chunk, 8) < 8) {
                    throw new EOFException("No data chunk");
                }
                String id = new String(chunk, 0, 4, "US-ASCII");
                long size = le(chunk, 4, 4);
                if ("fmt ".equals(id)) {
                    byte[] fmt = new byte[(int) size + (int) (size & 1)];
                    if (size < 16 || readFully(in, fmt, fmt.length) < fmt.length) {
                        throw new IOException("Bad fmt chunk");
                    }
                    if (le(fmt, 0, 2) != 1) {
                        throw new IOException("Not PCM (format " + le(fmt, 0, 2) + ")");
                    }
                    header = new WavHeader();
                    header.channels = (int) le(fmt, 2, 2);
                    header.sampleRate = (int) le(fmt, 4, 4);
                    header.bitsPerSample = (int) le(fmt, 14, 2);
                    if (header.channels <= 0 || header.sampleRate <= 0 || header.bitsPerSample <= 0) {
                        throw new IOException("Bad fmt chunk");
                    }
                } else if ("data".equals(id)) {
                    if (header == null) {
                        throw new IOException("data chunk before fmt chunk");
                    }
                    header.dataLength = size == 0 || size == 0xFFFFFFFFL ? Long.MAX_VALUE : size;
                    return header;
                } else {
                    long skip = size + (size & 1);
                    while (skip > 0) {
                        long n = in.skip(skip);
                        if (n <= 0) {
                            throw new EOFException("No data chunk");
                        }
                        skip -= n;
                    }
                }
            }
        }

        static byte[] header(int channels, int sampleRate, int bitsPerSample, long dataLength) {
            int blockAlign = channels * ((bitsPerSample + 7) / 8);
            byte[] h = new byte[44];
            ascii(h, 0, "RIFF");
            putLe(h, 4, 36 + dataLength, 4);
            ascii(h, 8, "WAVE");
            ascii(h, 12, "fmt ");
            putLe(h, 16, 16, 4);
            putLe(h, 20, 1, 2);
            putLe(h, 22, channels, 2);
            putLe(h, 24, sampleRate, 4);
            putLe(h, 28, (long) sampleRate * blockAlign, 4);
            putLe(h, 32, blockAlign, 2);
            putLe(h, 34, bitsPerSample, 2);
            ascii(h, 36, "data");
            putLe(h, 40, dataLength, 4);
            return h;
        }

        private static long le(byte[] b, int off, int n) {
            long v = 0;
            for (int i = n - 1; i >= 0; i--) {
                v = (v << 8) | (b[off + i] & 0xFF);
            }
            return v;
        }

        private static void putLe(byte[] b, int off, long v, int n) {
            for (int i = 0; i < n; i++) {
                b[off + i] = (byte) (v >>> (8 * i));
            }
        }

        private static void ascii(byte[] b, int off, String s) {
            for (int i = 0; i < s.length(); i++) {
                b[off + i] = (byte) s.charAt(i);
            }
        }
    }
}
