/*
 * Connects the fields and two click handlers of a SchedulersAdapter row holder to views inside its
 * item layout. bind builds an Unbinder whose constructor assigns the five text and image fields
 * and wires the delete and edit buttons to onClickDel and onClickEdit. unbind later clears all of
 * it and may run only once.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class SchedulersAdapter$ViewHolder$$ViewBinder<T extends SchedulersAdapter.ViewHolder>
        implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder,
                               T target, Object source) {
        return new ViewHolderUnbinder<>(target, finder, source);
    }

    protected static class ViewHolderUnbinder<T extends SchedulersAdapter.ViewHolder>
            implements Unbinder {
        protected T target;

        private View btnDelete;
        private View btnEdit;

        protected ViewHolderUnbinder(T target, Finder finder, Object source) {
            this.target = target;

            // Each lookup fails when its id is missing from the row layout, and the quoted text
            // names the field in that failure. The AsType variant also checks that the view has
            // the expected class.
            target.tvName = finder.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
            target.imvState = finder.findRequiredViewAsType(source, R.id.imv_state, "field 'imvState'", ImageView.class);
            target.tvTime = finder.findRequiredViewAsType(source, R.id.tv_time_value, "field 'tvTime'", TextView.class);
            target.tvDate = finder.findRequiredViewAsType(source, R.id.tv_date_value, "field 'tvDate'", TextView.class);
            target.tvLocation = finder.findRequiredViewAsType(source, R.id.tv_location_value, "field 'tvLocation'", TextView.class);

            View view;
            view = finder.findRequiredView(source, R.id.btn_delete, "method 'onClickDel'");
            btnDelete = view;
            // Both buttons use ButterKnife's debouncing listener, which filters rapid repeat
            // clicks before calling the holder.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    target.onClickDel();
                }
            });
            view = finder.findRequiredView(source, R.id.btn_edit, "method 'onClickEdit'");
            btnEdit = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    target.onClickEdit();
                }
            });
        }

        @Override
        public void unbind() {
            T target = this.target;
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }

            target.tvName = null;
            target.imvState = null;
            target.tvTime = null;
            target.tvDate = null;
            target.tvLocation = null;

            // Listeners are removed before the button references are dropped, so neither button
            // keeps calling into the holder; clearing target then makes a second unbind throw.
            btnDelete.setOnClickListener(null);
            btnDelete = null;
            btnEdit.setOnClickListener(null);
            btnEdit = null;

            this.target = null;
        }
    }
}
