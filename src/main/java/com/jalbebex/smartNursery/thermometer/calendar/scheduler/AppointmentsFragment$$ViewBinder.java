/*
 * Connects AppointmentsFragment to its layout through ButterKnife. bind returns a Binding that
 * looks up each required view by id and stores it in the fragment's package-visible fields. It
 * also attaches debounced click handlers that call the fragment's month and add-appointment
 * methods. The Binding keeps the target and both clicked views so unbind can clear the fields and
 * detach the listeners.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class AppointmentsFragment$$ViewBinder<T extends AppointmentsFragment> implements ViewBinder<T> {

	@Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    return new Binding<>(target, finder, source);
  }

  protected static class Binding<T extends AppointmentsFragment> implements Unbinder {
    protected T target;

    private View tvMonthView;

    private View addSchedulerView;

    /**
     * Each required lookup fails at bind time if the id is absent from the source; the quoted text
     * names the field or method in that error.
     */
    protected Binding(final T target, Finder finder, Object source) {
      this.target = target;

      target.rcvSchedulersList = finder.findRequiredViewAsType(source, R.id.rcv_appointments, "field 'rcvSchedulersList'", RecyclerView.class);
      target.vEmptyList = finder.findRequiredView(source, R.id.view_empty_list, "field 'vEmptyList'");
      target.imvLoading = finder.findRequiredViewAsType(source, R.id.imv_loading, "field 'imvLoading'", ImageView.class);
      View view;
      // The month label is both a bound field and a click target, so one lookup serves both, and
      // the raw view is kept for unbind.
      view = finder.findRequiredView(source, R.id.tv_month, "field 'tvMonth' and method 'onClickMonth'");
      target.tvMonth = finder.castView(view, R.id.tv_month, "field 'tvMonth'");
      tvMonthView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onClickMonth();
        }
      });
      target.pagerDateTime = finder.findRequiredViewAsType(source, R.id.pager_datetime, "field 'pagerDateTime'", ViewPager.class);
      // The add button has a click handler but no field on the fragment, so only the local
      // addSchedulerView keeps it for detaching later.
      view = finder.findRequiredView(source, R.id.btn_add_scheduler, "method 'clickAddScheduler'");
      addSchedulerView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.clickAddScheduler();
        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A null target means unbind already ran and the saved views were already cleared, so a
      // second call throws instead of failing on them.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.rcvSchedulersList = null;
      target.vEmptyList = null;
      target.imvLoading = null;
      target.tvMonth = null;
      target.pagerDateTime = null;

      tvMonthView.setOnClickListener(null);
      tvMonthView = null;

      addSchedulerView.setOnClickListener(null);
      addSchedulerView = null;

      this.target = null;
    }
  }
}
