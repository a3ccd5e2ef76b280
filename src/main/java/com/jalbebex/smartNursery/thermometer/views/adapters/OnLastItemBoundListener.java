/*
 * Callback an adapter fires when its final row is bound.
 */
package com.jalbebex.smartNursery.thermometer.views.adapters;

public interface OnLastItemBoundListener {
    void onLastItemBound();
}
