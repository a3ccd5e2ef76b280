/*
 * Builds a dialog without a title that the user cannot cancel, using the filter-change layout. The
 * two listeners given through setListeners go on its changed-filter and cancel texts. setListeners
 * must be called before the dialog is created, because onCreateDialog reads the fields only once.
 */
package com.jalbebex.smartNursery.airPurifier.detail;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartnursery.R;

/*
 * Modal dialog warning that the HEPA filter needs changing
 */
public class HepaFilterChangeDialog extends DialogFragment {

    private OnClickListener changeClickListener;
    private OnClickListener cancelClickListener;

    // empty constructor
    public HepaFilterChangeDialog() {

    }

    /**
     * Either listener may be null, and that text then gets no click action.
     */
    public void setListeners(OnClickListener changeClickListener, OnClickListener cancelClickListener) {
        this.changeClickListener = changeClickListener;
        this.cancelClickListener = cancelClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLog.logNavigation("HepaFilterChangeDialogFragment", "onCreateDialog");

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Requested before setContentView, because window features must be set before content is
        // added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Back-press and outside-touch cancelling are both off, so from the screen the dialog can
        // be closed only through the two listeners.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Inflated with a null parent, so the root's layout params from XML are not applied.
        View layouView = getActivity().getLayoutInflater().inflate(
                R.layout.hepa_filter_change_warn_dialog, null);

        TextView tvChangedFilter = (TextView) layouView
                .findViewById(R.id.hepa_filter_dialog_tv_changed_filter);
        TextView tvCancel = (TextView) layouView
                .findViewById(R.id.hepa_filter_dialog_tv_cancel);

        // set button listeners
        tvChangedFilter.setOnClickListener(changeClickListener);

        tvCancel.setOnClickListener(cancelClickListener);

        dialog.setContentView(layouView);

        return dialog;
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("HepaFilterChangeDialogFragment", "onDestroy");
        super.onDestroy();
    }

}
