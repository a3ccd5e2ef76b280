/*
 * Binds the five text and image fields of a ReminderListAdapter.ViewHolder to views in the item
 * layout by id. It also wires the delete and edit buttons to the holder's onClickDel and
 * onClickEdit through debouncing click listeners. bind creates a ViewHolderUnbinder, which does
 * the lookups in its constructor and keeps the target and button views so that unbind can null the
 * fields and detach the listeners.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class ReminderListAdapter$ViewHolder$$ViewBinder<T extends ReminderListAdapter.ViewHolder> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        return new ViewHolderUnbinder<>(target, finder, source);
    }

    protected static class ViewHolderUnbinder<T extends ReminderListAdapter.ViewHolder> implements Unbinder {
        protected T target;

        private View deleteView;
        private View editView;

        protected ViewHolderUnbinder(final T target, Finder finder, Object source) {
            this.target = target;

            // findRequiredViewAsType fails with the given description if an id is missing from the
            // layout or has the wrong type, so the layout and these ids must stay in step.
            target.tvName = finder.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
            target.imvState = finder.findRequiredViewAsType(source, R.id.imv_state, "field 'imvState'", ImageView.class);
            target.tvTime = finder.findRequiredViewAsType(source, R.id.tv_time_value, "field 'tvTime'", TextView.class);
            target.tvDate = finder.findRequiredViewAsType(source, R.id.tv_date_value, "field 'tvDate'", TextView.class);
            target.tvRepeat = finder.findRequiredViewAsType(source, R.id.tv_repeat_value, "field 'tvRepeat'", TextView.class);
            deleteView = finder.findRequiredView(source, R.id.btn_delete, "method 'onClickDel'");
            // DebouncingOnClickListener ignores further clicks until the current one has been
            // handled, so a double tap does not run onClickDel twice.
            deleteView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClickDel();
                }
            });
            editView = finder.findRequiredView(source, R.id.btn_edit, "method 'onClickEdit'");
            editView.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClickEdit();
                }
            });
        }

        @Override
        public void unbind() {
            T target = this.target;
            // unbind may run only once; a second call throws because target is cleared at the end
            // of the first.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            target.tvName = null;
            target.imvState = null;
            target.tvTime = null;
            target.tvDate = null;
            target.tvRepeat = null;

            // Listeners are removed along with the references, so the views no longer call into
            // the holder after unbinding.
            deleteView.setOnClickListener(null);
            deleteView = null;
            editView.setOnClickListener(null);
            editView = null;

            this.target = null;
        }
    }
}
