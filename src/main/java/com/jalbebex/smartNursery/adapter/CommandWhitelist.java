/*
 * Holds the fixed set of command names that isAllowedCommand accepts. A name passes exactly when
 * it is a key in the map, so the Boolean values are never read, and an unlisted name fails.
 */
package com.jalbebex.smartNursery.adapter;

import java.util.HashMap;

public class CommandWhitelist {
    public static final HashMap<String,Boolean> allowedCommands = new HashMap<String,Boolean>() {
        {
            put("lullaby_play", true);
            put("lullaby_stop", true);
            put("projector_set", true);
            put("led_set", true);
            put("set_timer", true);
            put("power_on", true);
            put("power_off", true);
            put("set_mist_level",true);
        }
    };

    public static final boolean isAllowedCommand(String command) {
        return allowedCommands.containsKey(command);
    }
}
