/*
 * Connects DeviceSearchFragment's views and click handlers through ButterKnife. The binding stores
 * the hint text, loading image, try-again text and cancel text on the fragment. It wires try-again
 * and cancel to onTryAgainClick and onCancelSearchClick through debouncing listeners. It keeps the
 * two clickable views so unbind can remove their listeners, then clears every fragment field and
 * its target, so a second unbind throws.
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

public class DeviceSearchFragment$$ViewBinder<T extends DeviceSearchFragment> implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        return new DeviceSearchBinding<>(target, finder, source);
    }

    protected static class DeviceSearchBinding<T extends DeviceSearchFragment> implements Unbinder {
        protected T target;

        private View tryAgainView;

        private View cancelSearchView;

        protected DeviceSearchBinding(final T target, Finder finder, Object source) {
            this.target = target;

            View view;
            // Views used only as fields are found and type-checked in one call; views that also
            // take a click are found first and cast separately.
            target.mHintTextView = finder.findRequiredViewAsType(source, R.id.hint_textview_search, "field 'mHintTextView'", TextView.class);
            target.mAnimationImage = finder.findRequiredViewAsType(source, R.id.loading_img_search, "field 'mAnimationImage'", ImageView.class);
            view = finder.findRequiredView(source, R.id.tryagain_textview_search, "field 'mTryAgainTextView' and method 'onTryAgainClick'");
            target.mTryAgainTextView = (TextView) finder.castView(view, R.id.tryagain_textview_search, "field 'mTryAgainTextView'");
            tryAgainView = view;
            // ButterKnife's DebouncingOnClickListener drops repeated clicks that arrive in quick
            // succession, so rapid taps on try-again are not all passed on.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onTryAgainClick();
                }
            });
            view = finder.findRequiredView(source, R.id.cancel_search, "field 'mCancelTextView' and method 'onCancelSearchClick'");
            target.mCancelTextView = (TextView) finder.castView(view, R.id.cancel_search, "field 'mCancelTextView'");
            cancelSearchView = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onCancelSearchClick();
                }
            });
        }

        @Override
        public void unbind() {
            T target = this.target;
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            target.mHintTextView = null;
            target.mAnimationImage = null;
            target.mTryAgainTextView = null;
            target.mCancelTextView = null;

            // Listeners are detached before the references are dropped, leaving no handler that
            // captures the fragment.
            tryAgainView.setOnClickListener(null);
            tryAgainView = null;
            cancelSearchView.setOnClickListener(null);
            cancelSearchView = null;

            this.target = null;
        }
    }
}
