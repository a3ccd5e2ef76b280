package com.jalbebex.smartNursery.view;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;

/**
 * Stands for a switch of a layout whose state mirrors a device setting: the checked state,
 * enabled state and listener are those of the wrapped switch, so user changes and setChecked reach
 * the listener with the wrapped switch (and its id) as the button. setCheckedSilently updates the
 * switch from the device state without reaching the listener.
 */
public class MirroredSwitch extends SwitchCompat {

    private final SwitchCompat target;
    private CompoundButton.OnCheckedChangeListener listener;

    public MirroredSwitch(Context context, SwitchCompat target) {
        super(context);
        this.target = target;
        setId(target.getId());
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        this.listener = listener;
        if (target != null) {
            target.setOnCheckedChangeListener(listener);
        } else {
            super.setOnCheckedChangeListener(listener);
        }
    }

    @Override
    public boolean isChecked() {
        return target != null ? target.isChecked() : super.isChecked();
    }

    @Override
    public void setChecked(boolean checked) {
        if (target != null) {
            target.setChecked(checked);
        } else {
            super.setChecked(checked);
        }
    }

    @Override
    public void toggle() {
        if (target != null) {
            target.toggle();
        } else {
            super.toggle();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (target != null) {
            target.setEnabled(enabled);
        }
    }

    public void setCheckedSilently(boolean checked) {
        target.setOnCheckedChangeListener(null);
        target.setChecked(checked);
        target.setOnCheckedChangeListener(listener);
    }
}
