/*
 * Connects ReminderListFragment's annotated fields and its add-button click handler to views found
 * in the inflated layout. bind creates an unbinder whose constructor assigns the list, the empty
 * placeholder and the progress image onto the fragment and wires the add button. Calling unbind
 * afterwards clears those references, and may be done once per bind.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class ReminderListFragment$$ViewBinder<T extends com.jalbebex.smartNursery.thermometer.calendar.reminder.ReminderListFragment>
        implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        return new ViewBinderUnbinder<>(target, finder, source);
    }

    protected static class ViewBinderUnbinder<T extends com.jalbebex.smartNursery.thermometer.calendar.reminder.ReminderListFragment>
            implements Unbinder {
        protected T target;

        private View addButton;

        /**
         * Each lookup is a required one, and the quoted description names the field or method in
         * the error raised when the id is not found in the layout.
         */
        protected ViewBinderUnbinder(final T target, Finder finder, Object source) {
            this.target = target;
            target.rcvRemindersList = finder.findRequiredViewAsType(source,
                    R.id.rcv_reminder_list, "field 'rcvRemindersList'", RecyclerView.class);
            target.vEmptyList = finder.findRequiredView(source,
                    R.id.view_empty_list, "field 'vEmptyList'");
            target.imvProgressBar = finder.findRequiredViewAsType(source,
                    R.id.imv_progress_bar, "field 'imvProgressBar'", ImageView.class);
            addButton = finder.findRequiredView(source,
                    R.id.btn_add_reminder, "method 'clickAddReminder'");
            // The debouncing listener drops clicks that arrive in quick succession, so a double
            // tap opens the add screen only once.
            addButton.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    target.clickAddReminder();
                }
            });
        }

        @Override
        public void unbind() {
            T target = this.target;
            // A cleared target marks an unbinder that was already used, so a second unbind throws
            // instead of touching null views.
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            target.rcvRemindersList = null;
            target.vEmptyList = null;
            target.imvProgressBar = null;

            // Removing the click listener first means the button no longer holds the anonymous
            // listener, which itself refers to the fragment.
            addButton.setOnClickListener(null);
            addButton = null;
            this.target = null;
        }
    }
}
