/*
 * Binds four views of TermAndConditionActivity (web view, loading image, back arrow and title)
 * into its fields by resource ID, and nulls them again on unbind. Each lookup is required, so a
 * missing view or a view of the wrong type makes binding fail, and the quoted field name appears
 * in the error. The unbinder keeps the target only until unbind, and a second unbind throws.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class TermAndConditionActivity$$ViewBinder<T extends TermAndConditionActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        return new TermAndConditionUnbinder<>(target, finder, source);
    }

    protected static class TermAndConditionUnbinder<T extends TermAndConditionActivity> implements Unbinder {
        protected T target;

        protected TermAndConditionUnbinder(T target, Finder finder, Object source) {
            this.target = target;
            target.webView = finder.findRequiredViewAsType(source, R.id.term_condition_web_view, "field 'webView'", WebView.class);
            target.imvLoading = finder.findRequiredViewAsType(source, R.id.term_condition_loading, "field 'imvLoading'", ImageView.class);
            target.imvBack = finder.findRequiredViewAsType(source, R.id.imageViewBack, "field 'imvBack'", ImageView.class);
            target.tvTitle = finder.findRequiredViewAsType(source, R.id.textViewTitle, "field 'tvTitle'", TextView.class);
        }

        @Override
        public void unbind() {
            T target = this.target;
            // A null target means unbind already ran, so a second call throws instead of silently
            // doing nothing.
            if (target == null) {
                throw new IllegalStateException("Bindings already cleared.");
            }
            target.webView = null;
            target.imvLoading = null;
            target.imvBack = null;
            target.tvTitle = null;
            // Dropping the target releases the activity and lets the null check above detect a
            // repeated unbind.
            this.target = null;
        }
    }
}
