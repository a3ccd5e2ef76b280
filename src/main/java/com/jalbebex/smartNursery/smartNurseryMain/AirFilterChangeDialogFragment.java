/*
 * Builds an untitled dialog that cannot be cancelled, from the air filter change warning layout,
 * with two tappable texts whose click handlers come from the caller. setListeners must be called
 * before the dialog is created, because onCreateDialog attaches whatever listeners are stored at
 * that moment.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartnursery.R;

public class AirFilterChangeDialogFragment extends DialogFragment {

    /**
     * Stored until onCreateDialog runs; a listener that is still null leaves its text with no
     * click action.
     */
    private View.OnClickListener remindLaterListener;
    private View.OnClickListener alreadyChangedListener;

    public void setListeners(View.OnClickListener remindLaterListener, View.OnClickListener alreadyChangedListener) {
        this.remindLaterListener = remindLaterListener;
        this.alreadyChangedListener = alreadyChangedListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLog.logNavigation("AirFilterChangeDialogFragment", "onCreateDialog");
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Window features must be requested before content is set, so this stays ahead of
        // setContentView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.air_filter_change_warn_dialog, null);
        // Back press and touches outside are both disabled, so the user must respond through one
        // of the two texts.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView remindMeLater = (TextView) dialogView.findViewById(R.id.remind_me_later);
        TextView alreadyChangedFilter = (TextView) dialogView.findViewById(R.id.already_changed_filter);
        remindMeLater.setOnClickListener(remindLaterListener);
        alreadyChangedFilter.setOnClickListener(alreadyChangedListener);
        dialog.setContentView(dialogView);
        return dialog;
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("AirFilterChangeDialogFragment", "onDestroy");
        super.onDestroy();
    }

}
