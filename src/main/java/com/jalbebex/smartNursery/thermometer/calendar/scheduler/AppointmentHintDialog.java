/*
 * Shows a full-screen hint that back and outside taps cannot close. Only its "got it" text or its
 * add button dismiss it, and both first store "is_shown_appointment_hint" as true through
 * SharedPreferenceManager. The add button then forwards its click to the listener given at
 * construction. Views are inflated and wired in show(), after the superclass has shown the dialog,
 * and a one-shot layout listener sizes the background circle to the button's measured width.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.getbase.floatingactionbutton.AddFloatingActionButton;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

public class AppointmentHintDialog extends AlertDialog{
    private View background;
    private View.OnClickListener listener;
    private AddFloatingActionButton addButton;

    public AppointmentHintDialog(Context context, View.OnClickListener listener) {
        super(context, R.style.FullScreenDialog);

        setCancelable(false);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.logNavigation("AppointmentHintDialog", "onCreate");
    }

    @Override
    public void show() {
        // Because setupViews follows super.show(), each show() call inflates the layout again and
        // attaches fresh listeners.
        super.show();


        setupViews();
    }

    private void setupViews() {
        setContentView(R.layout.layout_appointment_list_hint);

        addButton = (AddFloatingActionButton) findViewById(R.id.imv_add_button);
        background = findViewById(R.id.imv_bg_add_button);

        findViewById(R.id.tv_got_it).setOnClickListener(view -> {
            SharedPreferenceManager.getInstance().putBoolean("is_shown_appointment_hint", true);
            dismiss();
        });

        // Size the background circle to match the add button once it is laid out
        addButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first callback so later layout passes do not resize the circle
                // again; before the first pass getWidth() would still return 0.
                addButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int width = addButton.getWidth();
                // The cast expects the background to sit in a RelativeLayout; any other parent
                // type throws ClassCastException here.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) background.getLayoutParams();

                params.width = width;
                params.height = width;

                background.setLayoutParams(params);
            }
        });

        findViewById(R.id.imv_add_button).setOnClickListener(view -> {
            SharedPreferenceManager.getInstance().putBoolean("is_shown_appointment_hint", true);
            // The dialog is dismissed before the listener runs, and with a null listener this tap
            // only closes the hint.
            dismiss();
            if (listener != null) {
                listener.onClick(view);
            }
        });
    }
}
