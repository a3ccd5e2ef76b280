/*
 * Connects DevicePairingFragment's views and click handlers through ButterKnife. The binding finds
 * the cancel text, the pairing image and the error panel by id and stores them on the fragment. It
 * wires the cancel and retry views to onCancelClick and onClickRetry through debouncing listeners.
 * It keeps its own references to the two clickable views so unbind can detach their listeners as
 * well as clear the fragment's fields.
 */
package com.jalbebex.smartNursery.thermometer.fragments.devicesetup;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class DevicePairingFragment$$ViewBinder<T extends DevicePairingFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        return new DevicePairingBinding<>(target, finder, source);
    }

    protected static class DevicePairingBinding<T extends DevicePairingFragment> implements Unbinder {
        protected T target;

        private View cancelPairingView;

        private View retryView;

        protected DevicePairingBinding(final T target, Finder finder, Object source) {
            this.target = target;

            View view;
            // One lookup serves both the field and the click handler; castView then checks that
            // the view is a TextView.
            view = finder.findRequiredView(source, R.id.cancel_pairing, "field 'mCancelTextView' and method 'onCancelClick'");
            target.mCancelTextView = (TextView) finder.castView(view, R.id.cancel_pairing, "field 'mCancelTextView'");
            cancelPairingView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onCancelClick();
                }
            });
            target.mPairingImage = finder.findRequiredViewAsType(source, R.id.image_pairing, "field 'mPairingImage'", ImageView.class);
            target.viewError = finder.findRequiredView(source, R.id.thermo_setup_connected_to_device_fail, "field 'viewError'");
            // The retry view is found only to attach onClickRetry and is not stored on the
            // fragment.
            view = finder.findRequiredView(source, R.id.audio_setup_connected_to_device_fail_tv_cancel, "method 'onClickRetry'");
            retryView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClickRetry();
                }
            });
        }

        @Override
        public void unbind() {
            T target = this.target;
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            target.mCancelTextView = null;
            target.mPairingImage = null;
            target.viewError = null;

            // The listeners are removed so the views no longer hold the anonymous handlers, which
            // capture the fragment.
            cancelPairingView.setOnClickListener(null);
            cancelPairingView = null;
            retryView.setOnClickListener(null);
            retryView = null;

            this.target = null;
        }
    }
}
