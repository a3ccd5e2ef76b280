/*
 * Base spinner listener with a final no-op onNothingSelected, so subclasses write only
 * onItemSelected.
 */
package com.jalbebex.smartNursery.thermometer.views;

import android.widget.AdapterView;

public abstract class SimpleItemSelectedListener implements AdapterView.OnItemSelectedListener {
    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
