/*
 * Shows a two-button confirmation, set up through chained setters, that back presses and outside
 * taps cannot dismiss. Its views exist only after show(), which sets the layout and applies the
 * stored message and button texts. Each button dismisses the dialog and then calls the matching
 * callback method.
 */
package com.jalbebex.smartNursery.audioMonitoring.audiorecord;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.smartnursery.R;

public class YesNoDialog extends Dialog implements View.OnClickListener {
    private TextView messageView;
    private String message, okText, cancelText;
    private ConfirmCallback callback;

    public YesNoDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    /**
     * The layout is set after super.show(), so setters called before show only store values that
     * are applied here.
     */
    @Override
    public void show() {
        super.show();

        setContentView(R.layout.dialog_record_yes_no);
        messageView = findViewById(R.id.tv_msg);
        TextView btnCancel = findViewById(R.id.tv_cancel);
        TextView btnOk = findViewById(R.id.tv_ok);

        // A null message is shown as empty text.
        if (TextUtils.isEmpty(message)) {
            message = "";
        }
        messageView.setText(message);
        btnCancel.setText(cancelText);

        btnOk.setText(okText);
        btnCancel.setOnClickListener(this);
        btnOk.setOnClickListener(this);
    }

    /**
     * Titles are ignored; only the message is shown.
     */
    @Override
    public void setTitle(CharSequence title) {
    }

    /**
     * Before show() the message is only stored. Afterwards, a non-empty message also updates the
     * view, while an empty one leaves the old text shown.
     */
    public YesNoDialog setMessage(String messge) {
        this.message = messge;
        if (messageView != null && !TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }
        return this;
    }

    public YesNoDialog setCallback(ConfirmCallback callback) {
        this.callback = callback;
        return this;
    }

    public YesNoDialog setOkText(String text) {
        this.okText = text;
        return this;
    }

    public YesNoDialog setCancelText(String text) {
        this.cancelText = text;
        return this;
    }

    /**
     * The dialog is dismissed first, so the callback runs with it already closed; with no
     * callback, a tap only dismisses.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                dismiss();
                if (callback != null) {
                    callback.onConfirm();
                }
                break;

            case R.id.tv_cancel:
                dismiss();
                if (callback != null) {
                    callback.onCancel();
                }
                break;
        }
    }
}
