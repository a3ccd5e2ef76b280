/*
 * Connects the thermometer device-list screen to its layout through ButterKnife. Binding looks up
 * the title text view and two tappable rows, stores the title on the activity, and routes each
 * row's clicks to the matching activity method. The returned unbinder keeps the activity and both
 * row views, so that unbind can detach the listeners and drop the references.
 */
package com.jalbebex.smartNursery.thermometer.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class DeviceListActivity$$ViewBinder<T extends DeviceListActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new DeviceListUnbinder<>(target, finder, source);
  }

  protected static class DeviceListUnbinder<T extends DeviceListActivity> implements Unbinder {
    protected T target;

    private View inEarView;

    private View nonContactView;

    protected DeviceListUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      target.tvTitle = finder.findRequiredViewAsType(source, R.id.textViewTitle, "field 'tvTitle'", TextView.class);
      // This lookup is required: a missing view id fails here, and the quoted text names the
      // member that needed the view.
      inEarView = finder.findRequiredView(source, R.id.in_ear_view, "method 'onInEarClick'");
      // DebouncingOnClickListener suppresses repeated clicks in quick succession, so a double tap
      // does not open the feature screen twice.
      inEarView.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View view) {
          target.onInEarClick();
        }
      });
      nonContactView = finder.findRequiredView(source, R.id.non_contact_view, "method 'onNonContactItemClick'");
      nonContactView.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View view) {
          target.onNonContactItemClick();
        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind call finds target null and throws instead of silently doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.tvTitle = null;

      inEarView.setOnClickListener(null);
      inEarView = null;
      nonContactView.setOnClickListener(null);
      nonContactView = null;

      this.target = null;
    }
  }
}
