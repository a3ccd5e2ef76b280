/*
 * Holds only the Callback interface, which the host of the thermometer screens implements: title
 * setters, connection hooks, and one selection method per destination, given the ThermometerDevice
 * and, for a profile reading, also the ThermoProfile.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;

/**
 * Navigation contract between the main screen and the thermometer screens it shows.
 */
public class MainScreenHelper {

    /**
     * Private, so the class is never instantiated.
     */
    private MainScreenHelper() {
    }

    public interface Callback {

        void setScreenTitle(String title);

        void setActivityTitle(String title);

        void prepareNavigation();

        void onReleaseConnectionRequested();

        void onConnectStateChanged(boolean isConnect);

        int getIconState();

        void onDeviceSettingsSelected(ThermometerDevice device);

        void onRecentReadingSelected(ThermometerDevice device);

        void onAddProfileSelected(ThermometerDevice device);

        void onProfileReadingSelected(ThermometerDevice device, ThermoProfile profile);
    }
}
