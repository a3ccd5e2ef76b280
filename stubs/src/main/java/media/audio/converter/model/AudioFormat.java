// Stand-in for the audio-converter library media.audio.converter (not served): the target formats.
package media.audio.converter.model;

public enum AudioFormat {
    /** MPEG-1/2 Audio Layer III, encoded by jump3r's LAME encoder. */
    MP3("mp3", "audio/mpeg"),
    /** 16-bit PCM in a RIFF/WAVE container. */
    WAV("wav", null);

    private final String extension;
    private final String mimeType;

    AudioFormat(String extension, String mimeType) {
        this.extension = extension;
        this.mimeType = mimeType;
    }

    public String getFormat() {
        return extension;
    }

    /** The mime type of the encoded audio, or null for a container of plain PCM. */
    public String getMimeType() {
        return mimeType;
    }
}
