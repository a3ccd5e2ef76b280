package com.jalbebex.smartNursery.widgets;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Indeterminate progress dialog with an optional message.
 */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context);
        setIndeterminate(true);
    }

    /**
     * Sets the message and shows the dialog.
     */
    public void showMessage(String message) {
        setMessage(message);
        if (!isShowing()) {
            show();
        }
    }
}
