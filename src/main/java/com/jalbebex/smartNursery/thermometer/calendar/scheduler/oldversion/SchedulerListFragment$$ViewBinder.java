/*
 * Connects SchedulerListFragment's view fields and its add-button handler to views in its layout,
 * and undoes that on unbind. bind returns an Unbinder whose constructor looks up the views in
 * source and assigns them to the target. unbind may run only once afterwards, because a second
 * call throws.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class SchedulerListFragment$$ViewBinder<T extends SchedulerListFragment>
        implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder,
                               T target, Object source) {
        return new SchedulerFragmentUnbinder<>(target, finder, source);
    }

    protected static class SchedulerFragmentUnbinder<T extends SchedulerListFragment>
            implements Unbinder {
        protected T target;

        private View btnAddScheduler;

        protected SchedulerFragmentUnbinder(T target,
                                                     Finder finder, Object source) {
            this.target = target;

            // The findRequiredView lookups fail when the id is absent from source; the quoted text
            // names the field or method in that failure.
            target.rcvSchedulersList = finder.findRequiredViewAsType(source, R.id.rcv_scheduler_list, "field 'rcvSchedulersList'", RecyclerView.class);
            target.vEmptyList = finder.findRequiredView(source, R.id.view_empty_list, "field 'vEmptyList'");

            View view;
            view = finder.findRequiredView(source, R.id.btn_add_scheduler, "method 'clickAddScheduler'");
            btnAddScheduler = view;
            // Taps on the add button pass through ButterKnife's debouncing listener, which filters
            // rapid repeat clicks, before reaching clickAddScheduler.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    target.clickAddScheduler();
                }
            });
        }

        @Override
        public void unbind() {
            T target = this.target;
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }

            target.rcvSchedulersList = null;
            target.vEmptyList = null;

            // Removing the listener drops the button's hold on the anonymous listener that
            // captured the fragment. Clearing target afterwards makes the check above reject a
            // second unbind.
            btnAddScheduler.setOnClickListener(null);
            btnAddScheduler = null;

            this.target = null;
        }
    }
}
