/*
 * Binds the six views of one reading row (checkbox, temperature, fever and date texts, plus delete
 * and move images) to a ViewHolder's fields by id. bind hands the work to a nested Unbinder whose
 * constructor runs every lookup. Its unbind nulls those six fields and its own target reference,
 * and it may be called only once.
 */
package com.jalbebex.smartNursery.thermometer.views.adapters;

import android.support.v7.widget.AppCompatCheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class ProfileReadingAdapter$ViewHolder$$ViewBinder<T extends ProfileReadingAdapter.ViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new ProfileReadingViewHolderUnbinder<>(target, finder, source);
  }

  protected static class ProfileReadingViewHolderUnbinder<T extends ProfileReadingAdapter.ViewHolder> implements Unbinder {
    protected T target;

    protected ProfileReadingViewHolderUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // Each lookup fails if the id is missing from the row or the view has another class; the
      // quoted name identifies the field in that failure.
      target.checkbox = finder.findRequiredViewAsType(source, R.id.checkbox_profile_reading_item, "field 'checkbox'", AppCompatCheckBox.class);
      target.temperature = finder.findRequiredViewAsType(source, R.id.temperature_profile_reading_item, "field 'temperature'", TextView.class);
      target.fever = finder.findRequiredViewAsType(source, R.id.fever_profile_reading_item, "field 'fever'", TextView.class);
      target.date = finder.findRequiredViewAsType(source, R.id.measure_date_profile_reading_item, "field 'date'", TextView.class);
      target.delete = finder.findRequiredViewAsType(source, R.id.delete_profile_reading_item, "field 'delete'", ImageView.class);
      target.move = finder.findRequiredViewAsType(source, R.id.move_profile_reading_item, "field 'move'", ImageView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Calling unbind after a previous call throws, because target is already null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.checkbox = null;
      target.temperature = null;
      target.fever = null;
      target.date = null;
      target.delete = null;
      target.move = null;

      // Dropping the reference marks this Unbinder as used.
      this.target = null;
    }
  }
}
