/*
 * Wires AirHistoryActivity's views for ButterKnife. bind returns an unbinder whose constructor
 * looks up the history RecyclerView and the back layout, stores the list in the activity and
 * routes back-layout clicks to onClickBack. unbind undoes all of this and may run only once.
 */
package com.jalbebex.smartNursery.airPurifier.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class AirHistoryActivity$$ViewBinder<T extends AirHistoryActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        return new ActivityUnbinder<>(target, finder, source);
    }

    protected static class ActivityUnbinder<T extends AirHistoryActivity> implements Unbinder {
        protected T target;

        private View backButton;

        protected ActivityUnbinder(T target, Finder finder, Object source) {
            this.target = target;

            target.rcvAirQualityHistory = finder.findRequiredViewAsType(source, R.id.rcv_air_quality_history, "field 'rcvAirQualityHistory'", RecyclerView.class);
            // The back view is kept so that unbind can detach its listener later.
            this.backButton = finder.findRequiredView(source, R.id.layout_back, "method 'onClickBack'");
            // DebouncingOnClickListener filters out clicks that arrive in quick succession.
            backButton.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View view) {
                    target.onClickBack();
                }
            });
        }

        @Override
        public void unbind() {
            T target = this.target;
            // A second unbind finds target already null and fails here.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            target.rcvAirQualityHistory = null;

            backButton.setOnClickListener(null);
            backButton = null;

            this.target = null;
        }
    }
}
