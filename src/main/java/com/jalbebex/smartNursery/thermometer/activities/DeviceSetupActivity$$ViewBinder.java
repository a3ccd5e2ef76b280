/*
 * Extends the header binding for the setup screen by also binding the title text view to mTitle,
 * and clears that field when the bindings are released.
 */
package com.jalbebex.smartNursery.thermometer.activities;

import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.ViewBinder;
import butterknife.internal.Finder;

import com.jalbebex.smartNursery.thermometer.base.ThermometerFragmentBasedWithHeaderActivity$$ViewBinder;
import com.jalbebex.smartnursery.R;

public class DeviceSetupActivity$$ViewBinder<T extends DeviceSetupActivity> extends ThermometerFragmentBasedWithHeaderActivity$$ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new DeviceSetupUnbinder<>(target, finder, source);
  }

  protected static class DeviceSetupUnbinder<T extends DeviceSetupActivity> extends HeaderUnbinder<T> {
    protected DeviceSetupUnbinder(T target, Finder finder, Object source) {
      super(target, finder, source);

      target.mTitle = finder.findRequiredViewAsType(source, R.id.textViewTitle, "field 'mTitle'", TextView.class);
    }

    @Override
    public void unbind() {
      // The target is read into a local before the parent's unbind runs, and mTitle is then
      // cleared through that local.
      T target = this.target;

      super.unbind();

      target.mTitle = null;
    }
  }
}
