/*
 * Shows a single non-cancelable alert about a new device, through a shared instance tied to the
 * latest context. The builder field works as a shown flag: while it is non-null, showDialog does
 * nothing, and pressing OK clears it so the next call can show the alert again.
 */
package com.jalbebex.smartNursery.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.jalbebex.smartnursery.R;

public class NewDeviceDialog {
    private static NewDeviceDialog instance;
    private Context context;
    private AlertDialog.Builder dialog;

    public NewDeviceDialog(Context context) {
        this.context = context;
    }

    /**
     * The context from the latest call is kept and used for the dialog. A new context drops the
     * builder that belonged to the previous one.
     */
    public static NewDeviceDialog getInstance(Context context) {
        if (instance == null) {
            instance = new NewDeviceDialog(context);
        } else if (instance.context != context) {
            instance.context = context;
            instance.dialog = null;
        }
        return instance;
    }

    public void showDialog() {
        if (dialog == null) {
            dialog = new AlertDialog.Builder(context);
            // Because the alert cannot be cancelled, the OK button is the only way to close it and
            // reset the builder field.
            dialog.setCancelable(false);
            dialog.setMessage(R.string.new_device_message);
            dialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    NewDeviceDialog.this.dialog = null;
                }
            }).create();
            dialog.show();
        }
    }


}
