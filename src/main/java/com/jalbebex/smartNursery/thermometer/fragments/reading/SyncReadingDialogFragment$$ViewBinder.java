/*
 * Binds the progress bar and the cancel button of the sync dialog to a SyncReadingDialogFragment
 * through ButterKnife's ViewBinder contract. The binding keeps the cancel view so that unbind can
 * remove its click listener. unbind clears the fragment's field and throws if it is called again.
 */
package com.jalbebex.smartNursery.thermometer.fragments.reading;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class SyncReadingDialogFragment$$ViewBinder<T extends SyncReadingDialogFragment> implements ViewBinder<T>
{

    public SyncReadingDialogFragment$$ViewBinder()
    {
    }

    @Override
    public Unbinder bind(Finder finder, T target, Object source)
    {
        return new SyncReadingBinding<>(target, finder, source);
    }

    protected static class SyncReadingBinding<T extends SyncReadingDialogFragment>
        implements Unbinder
    {

        protected T target;
        private View cancelView;

        protected SyncReadingBinding(final T target, Finder finder, Object source)
        {
            this.target = target;
            target.mProgressBar = (ProgressBar)finder.findRequiredViewAsType(source, R.id.progress_sync, "field 'mProgressBar'", ProgressBar.class);
            // The cancel button has no field on the fragment, only a click handler, so it is held
            // just in cancelView.
            View view = finder.findRequiredView(source, R.id.cancel_sync, "method 'onCancelClick'");
            cancelView = view;
            // A debounced listener means a fast double tap calls onCancelClick once.
            view.setOnClickListener(new DebouncingOnClickListener() {

                @Override
                public void doClick(View view1)
                {
                    target.onCancelClick();
                }
            });
        }

        @Override
        public void unbind()
        {
            T t = target;
            if (t == null)
            {
                throw new IllegalStateException("Bindings already cleared.");
            }
            else
            {
                t.mProgressBar = null;
                // The listener is detached before the reference is dropped, so a late click cannot
                // reach the unbound fragment.
                cancelView.setOnClickListener(null);
                cancelView = null;
                target = null;
                return;
            }
        }
    }

}
