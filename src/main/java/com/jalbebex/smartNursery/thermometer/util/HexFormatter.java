/*
 * Formats a byte as two uppercase hex digits, so -1 gives FF.
 */
package com.jalbebex.smartNursery.thermometer.util;

public class HexFormatter {

    private static String hexPattern = "%02X";

    public static String toHex(byte value) {
        return String.format(hexPattern, value);
    }

}
