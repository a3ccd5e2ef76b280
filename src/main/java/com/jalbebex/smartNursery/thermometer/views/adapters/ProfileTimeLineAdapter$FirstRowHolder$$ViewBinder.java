/*
 * Looks up the four views of a timeline first-row holder by their layout ids and clears them again
 * on unbind. bind returns a FirstRowHolderBinding. That object fills the holder's fields when it
 * is constructed and keeps the holder until unbind releases it.
 */
package com.jalbebex.smartNursery.thermometer.views.adapters;

import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class ProfileTimeLineAdapter$FirstRowHolder$$ViewBinder<T extends ProfileTimeLineAdapter.FirstRowHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new FirstRowHolderBinding<>(target, finder, source);
  }

  protected static class FirstRowHolderBinding<T extends ProfileTimeLineAdapter.FirstRowHolder> implements Unbinder {
    protected T target;

    protected FirstRowHolderBinding(T target, Finder finder, Object source) {
      this.target = target;

      // Each lookup fails with an error naming the quoted field if source has no view with that
      // id. temp and time must also be TextViews.
      target.midCircle = finder.findRequiredView(source, R.id.mid_circle_first_row, "field 'midCircle'");
      target.botCircle = finder.findRequiredView(source, R.id.bot_circle_first_row, "field 'botCircle'");
      target.temp = finder.findRequiredViewAsType(source, R.id.temperature_first_row, "field 'temp'", TextView.class);
      target.time = finder.findRequiredViewAsType(source, R.id.time_first_row, "field 'time'", TextView.class);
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
