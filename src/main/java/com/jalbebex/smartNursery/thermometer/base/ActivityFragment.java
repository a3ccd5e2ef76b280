/*
 * Gives fragments a typed handle to their host activity, held from attach to detach, and routes
 * progress-dialog and toast requests through that host.
 */
package com.jalbebex.smartNursery.thermometer.base;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

public class ActivityFragment extends BindingFragment {
    protected AppCompatActivity activity;

    protected void showProgress(int messageId) {
        // Does nothing when detached or when the host cannot show a progress dialog; hideProgress
        // follows the same rule.
        if (activity != null && activity instanceof ProgressDialogSupportActivity) {
            ((ProgressDialogSupportActivity) activity).showProgressDialog(messageId);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Requires the host to be an AppCompatActivity; any other context throws
        // ClassCastException here.
        activity = (AppCompatActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    protected void hideProgress() {
        if (activity != null && activity instanceof ProgressDialogSupportActivity) {
            ((ProgressDialogSupportActivity) activity).dismissProgressDialog();
        }
    }

    public void showToast(int messageId) {
        Toast.makeText(activity, messageId, Toast.LENGTH_SHORT).show();
    }

    public void showToastText(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
