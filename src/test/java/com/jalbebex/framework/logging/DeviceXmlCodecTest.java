/*
 * Checks the set-up string that DeviceXmlCodec.encodeDeviceConfig builds from a WifiConfig holding
 * an SSID, a password and a security type. Each test feeds one network through encode and compares
 * the whole string at once.
 */
package com.jalbebex.framework.logging;

import static org.junit.Assert.assertEquals;

import com.jalbebex.framework.provisioning.WifiConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The set-up string the phone sends a Wi-Fi device with the home network (setup_wireless_save). */
@RunWith(RobolectricTestRunner.class)
public class DeviceXmlCodecTest {

    /**
     * A fresh WifiConfig is built for each call, so no setting carries over from one expected
     * string to the next.
     */
    private static String encode(String ssid, String password, WifiConfig.SecurityType security) {
        WifiConfig config = new WifiConfig();
        config.setSsid(ssid);
        config.setPassword(password);
        config.setSecurity(security);
        return DeviceXmlCodec.encodeDeviceConfig(config);
    }

    @Test
    public void wpaNetworkGivesLengthsThenPasswordSsidAndDeviceLogin() {
        // The two-digit fields 08 and 04 match the lengths of "secret12" and "Home". In the next
        // case "Home+Net" is 8 characters long, so the SSID field there reads 08 as well.
        assertEquals("1002000080400000000606secret12Homecamera000000",
                encode("Home", "secret12", WifiConfig.SecurityType.WPA));
        // URL-encoded: the space of the SSID goes as '+'
        assertEquals("1002000080800000000606secret12Home+Netcamera000000",
                encode("Home Net", "secret12", WifiConfig.SecurityType.WPA));
    }

    @Test
    public void openNetworkHasSecurityDigitZeroAndNoPassword() {
        // With OPEN and an empty password, the password length reads 00 and no password text comes
        // before the SSID. The fourth character is 0 here, where WPA gave 2.
        assertEquals("1000000000400000000606Homecamera000000",
                encode("Home", "", WifiConfig.SecurityType.OPEN));
    }
}
