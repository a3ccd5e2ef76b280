/*
 * Binds the instruction screen's title text view to the activity's mTitle field through
 * ButterKnife and clears it on unbind; no click handlers are set up.
 */
package com.jalbebex.smartNursery.thermometer.activities;

import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class ThermometerInstructionActivity$$ViewBinder<T extends ThermometerInstructionActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new ThermometerInstructionUnbinder<>(target, finder, source);
  }

  protected static class ThermometerInstructionUnbinder<T extends ThermometerInstructionActivity> implements Unbinder {
    protected T target;

    protected ThermometerInstructionUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.mTitle = finder.findRequiredViewAsType(source, R.id.textViewTitle, "field 'mTitle'", TextView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind call throws because the target was already cleared. A required view that
      // is missing at binding time fails in the constructor instead.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mTitle = null;

      this.target = null;
    }
  }
}
