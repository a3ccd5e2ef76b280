/*
 * Gives process-wide read access to the SDK's private shared-preferences file through one lazily
 * created instance.
 */
package com.jalbebex.framework.logging;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbebex.framework.app.AppContext;

public class SdkPreferences {
    private static String PREFS_NAME = "hubblesdk";

    private static SdkPreferences instance;

    private SharedPreferences.Editor editor;

    private SharedPreferences preferences;

    private SdkPreferences() {
        this.editor = AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        preferences = AppContext.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads making the first call cannot create two instances.
     */
    public static synchronized SdkPreferences getInstance() {
        if (instance == null) {
            instance = new SdkPreferences();
        }

        return instance;
    }

    /**
     * Returns defaultVal when the key is absent from the file.
     */
    public String getString(String key, String defaultVal) {
        return preferences.getString(key, defaultVal);
    }
}
