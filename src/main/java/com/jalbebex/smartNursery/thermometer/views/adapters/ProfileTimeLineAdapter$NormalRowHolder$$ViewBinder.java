/*
 * Looks up the four views of a timeline normal-row holder by their layout ids and clears them
 * again on unbind. bind returns a NormalRowHolderBinding. That object fills the holder's fields
 * when it is constructed and keeps the holder until unbind releases it.
 */
package com.jalbebex.smartNursery.thermometer.views.adapters;

import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class ProfileTimeLineAdapter$NormalRowHolder$$ViewBinder<T extends ProfileTimeLineAdapter.NormalRowHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new NormalRowHolderBinding<>(target, finder, source);
  }

  protected static class NormalRowHolderBinding<T extends ProfileTimeLineAdapter.NormalRowHolder> implements Unbinder {
    protected T target;

    protected NormalRowHolderBinding(T target, Finder finder, Object source) {
      this.target = target;

      // These ids are the normal-row variants, so this binder fits only the normal row layout. A
      // missing id fails with an error that names the quoted field.
      target.midCircle = finder.findRequiredView(source, R.id.mid_circle_normal_row, "field 'midCircle'");
      target.botCircle = finder.findRequiredView(source, R.id.bot_circle_normal_row, "field 'botCircle'");
      target.temp = finder.findRequiredViewAsType(source, R.id.temperature_normal_row, "field 'temp'", TextView.class);
      target.time = finder.findRequiredViewAsType(source, R.id.time_normal_row, "field 'time'", TextView.class);
    }

    @Override public void unbind() {
      T target = this.target;
      // A second unbind throws, because target is set to null at the end of the first call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.midCircle = null;
      target.botCircle = null;
      target.temp = null;
      target.time = null;

      // Dropping the holder reference is what marks this binding as used up.
      this.target = null;
    }
  }
}
