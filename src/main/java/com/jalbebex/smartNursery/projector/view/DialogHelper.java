/*
 * Builds non-cancelable, untitled Android dialogs from a caller-supplied layout and wires its
 * optional positive and negative TextViews, found by the fixed ids tv_positive and tv_negative, to
 * one shared DialogInterface.OnClickListener. createDialog and createTitledDialogWithNegative each
 * do the full setup. createSimpleDialog and createTitledDialog forward to them with 0 as the
 * negative resource, which leaves the negative view unwired. The returned dialog is not shown
 * here, so the caller must call show(). A button click reports BUTTON_POSITIVE or BUTTON_NEGATIVE
 * to the listener first and then dismisses the dialog.
 */
package com.jalbebex.smartNursery.projector.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalbebex.smartnursery.R;

/**
 * Helper class to create dialogs from layouts
 *
 */
public class DialogHelper {

    /**
     * A text resource of 0 skips that button entirely, so its view keeps the layout's own text and
     * gets no click handler. A layout without the matching id is also silently skipped, so the
     * dialog can end up with no button that closes it.
     */
    public static Dialog createDialog(Context context, final int layoutRes, final int positiveTextRes, final int negativeTextRes,
        final DialogInterface.OnClickListener listener) {

        final Dialog dialog = new Dialog(context);
        // The platform requires window features to be requested before setContentView, so this
        // order must be kept.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(layoutRes);

        // With cancel disabled, Back and touches outside the dialog do not close it; only the
        // wired buttons or a dismiss from the caller do.
        dialog.setCancelable(false);

        if (positiveTextRes != 0) {
            TextView okText = (TextView) dialog.findViewById(R.id.tv_positive);
            if (okText != null) {
                okText.setText(positiveTextRes);
                okText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The listener runs before dismiss, so it still sees the dialog open; a
                        // null listener just makes the button close the dialog.
                        if (listener != null) {
                            listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        // Any exception thrown by dismiss is discarded, so the click handler ends
                        // quietly.
                        try {
                            dialog.dismiss();
                        } catch (Exception exception) {
                        }
                    }
                });
            }
        }

        if (negativeTextRes != 0) {

            TextView negativeText = (TextView) dialog.findViewById(R.id.tv_negative);
            if (negativeText != null) {

                negativeText.setText(negativeTextRes);
                negativeText.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }

                        try {
                            dialog.dismiss();
                        } catch (Exception exception) {
                        }
                    }
                });
            }
        }

        return dialog;
    }

    public static Dialog createSimpleDialog(Context context, int layoutRes, int positiveTextRes,
        final DialogInterface.OnClickListener listener) {
        // Single-button variant: passing 0 as the negative resource means tv_negative is neither
        // labeled nor given a click handler.
        return createDialog(context, layoutRes, positiveTextRes, 0, listener);
    }

    public static Dialog createTitledDialog(Context context, final int layoutRes, String title, String content, int okRes,
        final DialogInterface.OnClickListener listener) {
        return createTitledDialogWithNegative(context, layoutRes, title, content, okRes, 0, listener);
    }

    /**
     * Uses the same button wiring as createDialog, plus title and content strings written into
     * textViewTitle and textViewContent. A null or empty string leaves that view with the layout's
     * own text rather than clearing it.
     */
    public static Dialog createTitledDialogWithNegative(Context context, final int layoutRes, String title, final String content,
        int okRes, int negativeRes, final DialogInterface.OnClickListener listener) {

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(layoutRes);

        dialog.setCancelable(false);

        if (!TextUtils.isEmpty(title)) {
            TextView titleView = (TextView) dialog.findViewById(R.id.textViewTitle);
            if (titleView != null) {
                titleView.setText(title);
            }
        }

        if (!TextUtils.isEmpty(content)) {

            TextView contentView = (TextView) dialog.findViewById(R.id.textViewContent);
            if (contentView != null) {
                contentView.setText(content);
            }
        }

        if (okRes != 0) {
            TextView okText = (TextView) dialog.findViewById(R.id.tv_positive);
            if (okText != null) {

                okText.setText(okRes);
                // Same order as in createDialog: notify the listener with BUTTON_POSITIVE, then
                // dismiss, ignoring any failure from dismiss.
                okText.setOnClickListener(view -> {

                    if (listener != null) {
                        listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }

                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                });
            }
        }

        if (negativeRes != 0) {
            TextView negativeText = (TextView) dialog.findViewById(R.id.tv_negative);
            if (negativeText != null) {

                negativeText.setText(negativeRes);
                negativeText.setOnClickListener(view -> {

                    if (listener != null) {
                        listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }

                    try {
                        dialog.dismiss();
                    } catch (Exception ignored) {
                    }
                });
            }
        }

        return dialog;
    }

}
