/*
 * Callback contract for passing on an activity result's request code, result code and intent data.
 */
package com.jalbebex.smartNursery.thermometer.calendar;

import android.content.Intent;

public interface ActivityResultListener {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
