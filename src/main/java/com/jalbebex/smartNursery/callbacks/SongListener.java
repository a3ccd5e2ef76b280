/*
 * Receives play, stop and select requests for a song entry of an audio monitoring device.
 */
package com.jalbebex.smartNursery.callbacks;

import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;

public interface SongListener {
    void playSong(AudioMonitoringDevice.SongObject songObj);

    void stopSong(AudioMonitoringDevice.SongObject songObj);

    void selectSong(AudioMonitoringDevice.SongObject songObj);
}
