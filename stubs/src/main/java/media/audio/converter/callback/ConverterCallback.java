// Stand-in for the audio-converter library media.audio.converter (not served): the result callback.
package media.audio.converter.callback;

import java.io.File;

public interface ConverterCallback {

    /** Called on the main thread with the converted file. */
    void onSuccess(File convertedFile);

    /** Called on the main thread when the conversion failed. */
    void onFailure(Exception error);
}
