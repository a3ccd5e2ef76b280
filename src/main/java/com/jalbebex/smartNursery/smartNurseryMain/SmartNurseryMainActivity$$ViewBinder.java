/*
 * Binds the title TextView of SmartNurseryMainActivity on top of the header views that the parent
 * binder handles. bind returns an unbinder whose constructor looks up R.id.textViewTitle as a
 * required view, so a layout without it fails at bind time, and whose unbind lets the parent
 * release its views before clearing tvTitle.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.jalbebex.smartNursery.thermometer.base.ThermometerFragmentBasedWithHeaderActivity$$ViewBinder;
import com.jalbebex.smartnursery.R;

public class SmartNurseryMainActivity$$ViewBinder<T extends SmartNurseryMainActivity> extends ThermometerFragmentBasedWithHeaderActivity$$ViewBinder<T> {

    @Override
    public Unbinder bind(Finder finder, T target, Object source) {
        return new TitleViewUnbinder<>(target, finder, source);
    }

    protected static class TitleViewUnbinder<T extends SmartNurseryMainActivity> extends HeaderUnbinder<T> {
        protected TitleViewUnbinder(final T target, Finder finder, Object source) {
            super(target, finder, source);
            target.tvTitle = finder.findRequiredViewAsType(source, R.id.textViewTitle , "field 'tvTitle'", TextView.class);
        }
        @Override
        public void unbind() {
            T target = this.target;
            super.unbind();
            target.tvTitle = null;

        }
    }
}
