package com.jalbebex.smartNursery.audioMonitoring.audiorecord;

/**
 * Answer of a RenameDialog, carrying the item being named. onRename gets the accepted name;
 * onDismiss runs whenever the dialog closes, after onRename when a name was accepted.
 */
public abstract class RenameCallback<T> {
    private final T record;

    public RenameCallback(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public abstract void onRename(String name);

    public abstract void onDismiss();
}
