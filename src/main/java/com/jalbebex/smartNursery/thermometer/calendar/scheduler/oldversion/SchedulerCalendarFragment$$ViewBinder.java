/*
 * Binds SchedulerCalendarFragment's WeekView and month TextView and wires two click targets:
 * btn_add_scheduler calls clickAddScheduler and layout_top calls onClickMonth. Both go through
 * Butterknife's DebouncingOnClickListener, which ignores rapid repeat clicks. Any missing view
 * throws during binding.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartNursery.thermometer.views.weekview.WeekView;
import com.jalbebex.smartnursery.R;

public class SchedulerCalendarFragment$$ViewBinder<T extends SchedulerCalendarFragment>
    implements ViewBinder<T>
{
  @Override
  public Unbinder bind(Finder finder, T target, Object source)
  {
    return new CalendarBinding(target, finder, source);
  }

  protected static class CalendarBinding<T extends SchedulerCalendarFragment>
    implements Unbinder
  {
    /**
     * Kept so unbind can detach the listeners from the views themselves.
     */
    private View addSchedulerView;
    private View monthView;
    protected T target;

    protected CalendarBinding(T target, Finder finder, Object source)
    {
      this.target = target;
      target.weekView = ((WeekView)finder.findRequiredViewAsType(source, R.id.weekView, "field 'weekView'", WeekView.class));
      target.tvMonth = ((TextView)finder.findRequiredViewAsType(source, R.id.tv_month, "field 'tvMonth'", TextView.class));
      View addButton = finder.findRequiredView(source, R.id.btn_add_scheduler, "method 'clickAddScheduler'");
      this.addSchedulerView = addButton;
      addButton.setOnClickListener(new DebouncingOnClickListener()
      {
        @Override
        public void doClick(View view)
        {
          // The listener calls the constructor's target parameter, not the field, so clearing the
          // field alone would leave the view calling into the fragment; unbind therefore removes
          // both listeners as well.
          target.clickAddScheduler();
        }
      });
      View topLayout = finder.findRequiredView(source, R.id.layout_top, "method 'onClickMonth'");
      this.monthView = topLayout;
      topLayout.setOnClickListener(new DebouncingOnClickListener()
      {
        @Override
        public void doClick(View view)
        {
          target.onClickMonth();
        }
      });
    }

    @Override
    public void unbind()
    {
      SchedulerCalendarFragment fragment = this.target;
      if (fragment == null)
        throw new IllegalStateException("Bindings already cleared.");

      fragment.weekView = null;
      fragment.tvMonth = null;
      this.addSchedulerView.setOnClickListener(null);
      this.addSchedulerView = null;
      this.monthView.setOnClickListener(null);
      this.monthView = null;
      // After this, a second unbind throws IllegalStateException.
      this.target = null;
    }
  }
}
