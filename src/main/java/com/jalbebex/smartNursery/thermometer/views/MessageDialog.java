/*
 * Confirm dialog with a fixed layout. Its message and button labels are collected through chained
 * setters and applied when show() builds the content. The views exist only after show(), so
 * setters called earlier just store the text, and later calls also update the view unless the text
 * is empty. Tapping either button dismisses the dialog and then passes the stored data to the
 * ConfirmListener's onCancel or onConfirm.
 */
package com.jalbebex.smartNursery.thermometer.views;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.smartnursery.R;

public class MessageDialog<T> extends Dialog implements View.OnClickListener {
    private String message;
    private String cancelText;
    private String okText;
    private TextView messageView;
    private TextView cancelView;
    private TextView okView;
    private ConfirmListener<T> callback;
    private T data;

    public MessageDialog(Context context) {
        super(context);
        // By default a back press or an outside tap does not close it; setDismissable changes
        // that.
        setCancelable(false);
    }

    @Override
    public void show() {
        super.show();

        // The content is set after super.show(), so the lookups below are redone on every show and
        // pick up the latest stored text.
        setContentView(R.layout.layout_custom_dialog);
        messageView = (TextView) findViewById(R.id.tv_msg);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        okView = (TextView) findViewById(R.id.tv_ok);

        if (TextUtils.isEmpty(message)) {
            message = "";
        }

        messageView.setText(message);

        if (TextUtils.isEmpty(cancelText)) {
            cancelText = "";
        }

        cancelView.setText(cancelText);

        if (TextUtils.isEmpty(okText)) {
            okText = "";
        }

        okView.setText(okText);

        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        // This dialog shows no title
    }

    public MessageDialog<T> setMessage(String message) {
        this.message = message;

        if (messageView != null && !TextUtils.isEmpty(message)) {
            messageView.setText(message);
        }

        return this;
    }

    public MessageDialog<T> setCancelText(String cancelText) {
        this.cancelText = cancelText;

        if (cancelView != null && !TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }

        return this;
    }

    public MessageDialog<T> setOkText(String okText) {
        this.okText = okText;

        if (okView != null && !TextUtils.isEmpty(okText)) {
            okView.setText(okText);
        }

        return this;
    }

    public MessageDialog<T> setCallback(ConfirmListener<T> callback) {
        this.callback = callback;

        return this;
    }

    public MessageDialog<T> setData(T data) {
        this.data = data;

        return this;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel: {
                // The dialog is dismissed before the callback runs, and data is null if setData
                // was never called.
                dismiss();
                if (callback != null) {
                    callback.onCancel(data);
                }
            }
            break;

            case R.id.tv_ok: {
                dismiss();
                if (callback != null) {
                    callback.onConfirm(data);
                }
            }
            break;
        }
    }

    public MessageDialog<T> setDismissable(boolean dismissable) {
        setCancelable(dismissable);
        return this;
    }
}
