/*
 * Lazily creates a single shared instance under the class lock and exposes its string map, which
 * starts out null.
 */
package com.jalbebex.framework.service.version;

import android.content.Context;

import java.util.Map;

public class Settings2 {
    private static Settings2 instance;

    private boolean enabled = false,
            active = true;

    private Map<String, String> values = null;

    private Settings2() {
    }

    public Map<String, String> getValues() {
        return this.values;
    }

    /**
     * synchronized keeps concurrent first calls from each creating an instance.
     */
    public static synchronized Settings2 getInstance(Context context) {
        if (Settings2.instance == null)
            Settings2.instance = new Settings2();

        return Settings2.instance;
    }
}
