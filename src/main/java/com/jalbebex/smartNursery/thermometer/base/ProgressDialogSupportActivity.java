/*
 * Shows a non-cancelable loading dialog with a message taken from a string resource, replacing any
 * dialog already showing, and dismisses it on request.
 */
package com.jalbebex.smartNursery.thermometer.base;

import com.jalbebex.smartNursery.widgets.LoadingDialog;

public abstract class ProgressDialogSupportActivity extends ButterKnifeSupportActivity {

    protected LoadingDialog progressDialog;

    protected void showProgressDialog(int msgID) {
        if (this.progressDialog != null
                && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
        this.progressDialog = new LoadingDialog(this);
        String msg = "";
        // An id of 0 shows an empty message instead of looking up a resource.
        if (msgID != 0) {
            msg = getResources().getString(msgID);
        }
        this.progressDialog.setCancelable(false);
        this.progressDialog.showMessage(msg);
    }


    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
