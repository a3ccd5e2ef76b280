package com.jalbebex.smartNursery.thermometer.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class DisplayUtils {

    /**
     * Metrics of the display the activity's window is on, e.g. widthPixels in the current
     * orientation.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }
}
