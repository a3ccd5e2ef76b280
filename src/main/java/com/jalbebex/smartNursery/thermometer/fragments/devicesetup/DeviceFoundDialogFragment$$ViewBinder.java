/*
 * Hands DeviceFoundDialogFragment its list view through ButterKnife: bind creates a binding that
 * finds the required list view in the inflated layout and stores it on the fragment, and unbind
 * clears that field again.
 */
package com.jalbebex.smartNursery.thermometer.fragments.devicesetup;

import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class DeviceFoundDialogFragment$$ViewBinder<T extends DeviceFoundDialogFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        return new DeviceFoundBinding<>(target, finder, source);
    }

    protected static class DeviceFoundBinding<T extends DeviceFoundDialogFragment> implements Unbinder {
        protected T target;

        protected DeviceFoundBinding(T target, Finder finder, Object source) {
            this.target = target;

            target.mListView = finder.findRequiredViewAsType(source, R.id.listview_device_found, "field 'mListView'", ListView.class);
        }

        @Override
        public void unbind() {
            T target = this.target;
            // A second unbind finds target already cleared and throws, so each binding can be
            // released only once.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            target.mListView = null;

            this.target = null;
        }
    }
}
