// Stand-in for the audio-converter library media.audio.converter (not served): converts a PCM WAV recording through the platform's encoders.
package media.audio.converter;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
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
import java.nio.ByteBuffer;

import media.audio.converter.callback.ConverterCallback;
import media.audio.converter.model.AudioFormat;

/**
 * with(context).from(file).to(format).listener(callback).start() reads a 16-bit PCM WAV file and
 * writes it, beside the input, as "name.<format extension>" on a background thread; the callback
 * runs on the main thread. MP3 (and any format with a mime type) is handed to the platform's
 * MediaCodec encoder for that mime type; where the device has none, the callback gets the
 * IOException that says so. WAV is written here: the PCM data under a header with the right sizes.
 */
public class AudioConverter {

    private static final long TIMEOUT_US = 10000;
    /** Gives up when the encoder produces nothing for this long after the input has ended. */
    private static final long DRAIN_LIMIT_MS = 10000;
    private static final int BIT_RATE = 128000;

    private File file;
    private AudioFormat format;
    private ConverterCallback callback;

    private AudioConverter() {
    }

    /** The context is not needed by the platform encoders. */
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

    private static void encode(InputStream in, WavHeader wav, String mime, File out)
            throws IOException {
        if (wav.bitsPerSample != 16) {
            throw new IOException("Only 16-bit PCM can be encoded, not " + wav.bitsPerSample + "-bit");
        }
        MediaFormat mediaFormat = MediaFormat.createAudioFormat(mime, wav.sampleRate, wav.channels);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        String codecName = new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                .findEncoderForFormat(mediaFormat);
        if (codecName == null) {
            throw new IOException("This device has no " + mime + " encoder");
        }
        MediaCodec codec = MediaCodec.createByCodecName(codecName);
        OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
        try {
            codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int frameSize = wav.channels * 2;
            long framesQueued = 0;
            long remaining = wav.dataLength;
            boolean inputDone = false;
            long lastOutput = System.currentTimeMillis();
            byte[] chunk = new byte[0];
            while (true) {
                if (!inputDone) {
                    int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (inIndex >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(inIndex);
                        buffer.clear();
                        int want = (int) Math.min(buffer.remaining() / frameSize * frameSize, remaining);
                        if (chunk.length < want) {
                            chunk = new byte[want];
                        }
                        int n = want > 0 ? readFully(in, chunk, want) : 0;
                        n -= n % frameSize;
                        long timeUs = framesQueued * 1000000L / wav.sampleRate;
                        if (n <= 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, timeUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            buffer.put(chunk, 0, n);
                            codec.queueInputBuffer(inIndex, 0, n, timeUs, 0);
                            framesQueued += n / frameSize;
                            remaining -= n;
                        }
                    }
                }
                int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outIndex >= 0) {
                    lastOutput = System.currentTimeMillis();
                    ByteBuffer buffer = codec.getOutputBuffer(outIndex);
                    if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        byte[] data = new byte[info.size];
                        buffer.position(info.offset);
                        buffer.get(data, 0, info.size);
                        os.write(data);
                    }
                    codec.releaseOutputBuffer(outIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (inputDone && System.currentTimeMillis() - lastOutput > DRAIN_LIMIT_MS) {
                    throw new IOException("The " + mime + " encoder stopped answering");
                }
            }
            codec.stop();
        } finally {
            codec.release();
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
