/*
 * Binds the three views of one event history row (checkbox, temperature text and time text) to a
 * ViewHolder's fields by id. bind hands the work to a nested Unbinder whose constructor does every
 * lookup. Its unbind nulls those fields and its own target reference.
 */
package com.jalbebex.smartNursery.thermometer.views.adapters;

import android.support.v7.widget.AppCompatCheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class EventHistoryAdapter$ViewHolder$$ViewBinder<T extends EventHistoryAdapter.ViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new EventHistoryViewHolderUnbinder<>(target, finder, source);
  }

  protected static class EventHistoryViewHolderUnbinder<T extends EventHistoryAdapter.ViewHolder> implements Unbinder {
    protected T target;

    protected EventHistoryViewHolderUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // Each lookup fails if the id is missing from the row or the view has another class; the
      // quoted name is used in that error.
      target.checkbox = finder.findRequiredViewAsType(source, R.id.checkbox_event_history_item, "field 'checkbox'", AppCompatCheckBox.class);
      target.temp = finder.findRequiredViewAsType(source, R.id.temperature_event_history_item, "field 'temp'", TextView.class);
      target.time = finder.findRequiredViewAsType(source, R.id.measure_date_event_history_item, "field 'time'", TextView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A repeated unbind throws, because the first call cleared target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.checkbox = null;
      target.temp = null;
      target.time = null;

      this.target = null;
    }
  }
}
