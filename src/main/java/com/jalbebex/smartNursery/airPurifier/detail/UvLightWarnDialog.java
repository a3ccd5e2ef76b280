/*
 * Creates a dialog without a title from the UV light layout, and its single OK text runs the
 * listener passed to setOkListener. That call must come before the dialog is created, because the
 * listener is read once in onCreateDialog.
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
 * Class for UV light modal dialog
 */
public class UvLightWarnDialog extends DialogFragment {

    private OnClickListener okClickListener;

    // empty constructor
    public UvLightWarnDialog() {
    }

    public void setOkListener(OnClickListener okClickListener) {
        this.okClickListener = okClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AppLog.logNavigation(UvLightWarnDialog.class.getSimpleName(), "onCreateDialog");

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Cancelling is disabled on both the fragment and the dialog, and outside touches are
        // ignored as well, so closing depends on the OK listener.
        setCancelable(false);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // Inflated with a null parent, so the root's layout params from XML are not applied.
        View layouView = getActivity().getLayoutInflater().inflate(
                R.layout.uv_light_warn_dialog, null);

        TextView tvBack = (TextView) layouView
                .findViewById(R.id.uv_light_dialog_tv_ok);

        // set button listeners
        tvBack.setOnClickListener(okClickListener);

        dialog.setContentView(layouView);

        return dialog;
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation(UvLightWarnDialog.class.getSimpleName(), "onDestroy");
        super.onDestroy();
    }


}
