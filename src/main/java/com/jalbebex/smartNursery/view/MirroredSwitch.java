package com.jalbebex.smartNursery.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

/**
 * Wraps a switch of a layout whose state mirrors a device setting. User changes and setChecked
 * reach the listener (with the wrapped switch as the button); setCheckedSilently updates the
 * switch from the device state without reaching it.
 */
public class MirroredSwitch {

    private final Context context;
    private final SwitchCompat switchView;
    private CompoundButton.OnCheckedChangeListener listener;
    private boolean silent;

    public MirroredSwitch(Context context, SwitchCompat switchView) {
        this.context = context;
        this.switchView = switchView;
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!silent && listener != null) {
                    listener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public void setCheckedSilently(boolean checked) {
        silent = true;
        try {
            switchView.setChecked(checked);
        } finally {
            silent = false;
        }
    }

    public void setEnabled(boolean enabled) {
        switchView.setEnabled(enabled);
    }
}
