/*
 * Wires the header activity's back image, title, header and option-menu views into its fields, and
 * the back image's click to onBack; unbind undoes this. The HeaderUnbinder constructor does every
 * lookup, so a missing view fails at bind time, and unbind can run only once.
 */
package com.jalbebex.smartNursery.thermometer.base;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class ThermometerFragmentBasedWithHeaderActivity$$ViewBinder<T extends ThermometerFragmentBasedWithHeaderActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    return new ThermometerFragmentBasedWithHeaderActivity$$ViewBinder.HeaderUnbinder<>(target, finder, source);
  }

  public static class HeaderUnbinder<T extends ThermometerFragmentBasedWithHeaderActivity> implements Unbinder {
    protected T target;

    private View headerView;

    protected HeaderUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view; 
      // The description text is used in the error raised when the view is missing.
      view = finder.findRequiredView(source, R.id.imageViewBack, "field 'imvBack' and method 'onBack'");
      target.imvBack = finder.castView(view, R.id.imageViewBack, "field 'imvBack'");
      // Kept so unbind can remove the click listener after target.imvBack is nulled.
      headerView = view;
      // Debouncing collapses rapid repeated taps so onBack isn't run for each one.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onBack();
        }
      });
      target.tvTitle = finder.findRequiredViewAsType(source, R.id.textViewTitle, "field 'tvTitle'", TextView.class);
      target.vHeader = finder.findRequiredView(source, R.id.header_fragment_activity, "field 'vHeader'");
      target.vOptionMenu = finder.findRequiredViewAsType(source, R.id.view_option_menu, "field 'vOptionMenu'", LinearLayout.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // target doubles as the bound flag: a second unbind finds it null and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.imvBack = null;
      target.tvTitle = null;
      target.vHeader = null;
      target.vOptionMenu = null;

      headerView.setOnClickListener(null);
      headerView = null;

      // Cleared last, marking the bindings as gone for the check above.
      this.target = null;
    }
  }
}
