/*
 * Binds AppointmentSublistFragment's RecyclerView and its date and time TextViews by id through
 * Butterknife's Finder, writing straight into the fragment's package-private fields. A missing or
 * mistyped view makes findRequiredViewAsType throw during binding. unbind nulls the three fields
 * and the target, so a second unbind throws IllegalStateException.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class AppointmentSublistFragment$$ViewBinder<T extends AppointmentSublistFragment>
    implements ViewBinder<T>
{
  @Override
  public Unbinder bind(Finder finder, T target, Object source)
  {
    return new SublistBinding(target, finder, source);
  }

  protected static class SublistBinding<T extends AppointmentSublistFragment>
    implements Unbinder
  {
    protected T target;

    protected SublistBinding(T target, Finder finder, Object source)
    {
      this.target = target;
      target.rcvAppointments = ((RecyclerView)finder.findRequiredViewAsType(source, R.id.rcv_appointment, "field 'rcvAppointments'", RecyclerView.class));
      target.tvDate = ((TextView)finder.findRequiredViewAsType(source, R.id.tv_date_value, "field 'tvDate'", TextView.class));
      target.tvTime = ((TextView)finder.findRequiredViewAsType(source, R.id.tv_time_value, "field 'tvTime'", TextView.class));
    }

    @Override
    public void unbind()
    {
      AppointmentSublistFragment fragment = this.target;
      if (fragment == null)
        throw new IllegalStateException("Bindings already cleared.");

      fragment.rcvAppointments = null;
      fragment.tvDate = null;
      fragment.tvTime = null;
      // Clearing target is what makes a repeated unbind fail the null check above.
      this.target = null;
    }
  }
}
