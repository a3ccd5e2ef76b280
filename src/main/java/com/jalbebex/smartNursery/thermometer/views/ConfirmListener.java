/*
 * Callback that gets back one data item on confirm or on cancel.
 */
package com.jalbebex.smartNursery.thermometer.views;

public interface ConfirmListener<T> {
    void onConfirm(T data);

    void onCancel(T data);
}
