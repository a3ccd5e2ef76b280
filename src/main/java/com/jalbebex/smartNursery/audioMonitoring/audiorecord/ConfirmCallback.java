package com.jalbebex.smartNursery.audioMonitoring.audiorecord;

/**
 * Answer of a confirm dialog, carrying the item the question was about.
 */
public abstract class ConfirmCallback<T> {
    private final T record;

    public ConfirmCallback(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public abstract void onConfirm();

    public abstract void onCancel();
}
