/*
 * Binds the add-reminder fragment's views by resource id into its fields and wires three debounced
 * click handlers, using ButterKnife's Finder and Unbinder contracts. bind creates a ViewUnbinder
 * whose constructor does every lookup at once. The unbinder keeps the clickable views so that
 * unbind can detach their listeners after it clears the fragment's fields. Calling unbind a second
 * time throws.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartNursery.thermometer.views.CustomEditText;
import com.jalbebex.smartnursery.R;

public class AddReminderFragment$$ViewBinder<T extends AddReminderFragment> implements ViewBinder<T> {
  @Override
  public  Unbinder bind(Finder finder, T target, Object source
    ) {
    return new ViewUnbinder<>(target, finder, source);
  }

  /**
   * Holds the target and the three clickable views from bind until unbind; a null target marks the
   * bindings as already cleared.
   */
  protected static class ViewUnbinder<T extends AddReminderFragment> implements Unbinder {
    protected T target;

    private View viewTvAddMedicine;

    private View viewTvDate;

    private View viewTvTime;

    protected ViewUnbinder(final T target,  Finder finder,  Object source
      ) {
      this.target = target;

      View view;
      // The findRequired lookups fail when the id is absent from the source, so every field bound
      // here must exist in the inflated layout.
      target.edtName = finder.findRequiredViewAsType(source, R.id.edt_name, "field 'edtName'", CustomEditText.class);
      view = finder.findRequiredView(source, R.id.tv_time, "field 'tvTime' and method 'onClickTime'");
      target.tvTime = (TextView) finder.castView(view, R.id.tv_time, "field 'tvTime'");
      viewTvTime = view;
      // DebouncingOnClickListener suppresses rapid repeated clicks, so a quick double tap does not
      // run the time handler twice.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public  void doClick(View v) {
          target.onClickTime();
        }
      });
      view = finder.findRequiredView(source, R.id.tv_date, "field 'tvDate' and method 'onClickDate'");
      target.tvDate = (TextView) finder.castView(view, R.id.tv_date, "field 'tvDate'");
      viewTvDate = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public  void doClick(View v) {
          target.onClickDate();
        }
      });
      target.selFrequency = finder.findRequiredViewAsType(source, R.id.sel_frequency, "field 'selFrequency'", CustomEditText.class);
      target.selNumberTimes = finder.findRequiredViewAsType(source, R.id.sel_number_times, "field 'selNumberTimes'", CustomEditText.class);
      target.tvRepeat = finder.findRequiredViewAsType(source, R.id.tv_repeat, "field 'tvRepeat'", TextView.class);
      target.tvUserName = finder.findRequiredViewAsType(source, R.id.tv_user_name, "field 'tvUserName'", TextView.class);
      target.layoutMedicine = finder.findRequiredViewAsType(source, R.id.layout_medicine, "field 'layoutMedicine'", LinearLayout.class);
      view = finder.findRequiredView(source, R.id.tv_add_medicine, "field 'tvAddMedicine' and method 'onAddMedicine'");
      target.tvAddMedicine = (TextView) finder.castView(view, R.id.tv_add_medicine, "field 'tvAddMedicine'");
      viewTvAddMedicine = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public  void doClick(View v) {
          target.onAddMedicine();
        }
      });
    }

    @Override
    public  void unbind() {
      T target = this.target;
      // A second unbind fails here instead of reaching the listener views that were already set to
      // null below.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.edtName = null;
      target.tvTime = null;
      target.tvDate = null;
      target.selFrequency = null;
      target.selNumberTimes = null;
      target.tvRepeat = null;
      target.tvUserName = null;
      target.layoutMedicine = null;
      target.tvAddMedicine = null;

      // Listeners are removed through the stored view references because the fragment's own fields
      // were nulled just above.
      viewTvTime.setOnClickListener(null);
      viewTvTime = null;
      viewTvDate.setOnClickListener(null);
      viewTvDate = null;
      viewTvAddMedicine.setOnClickListener(null);
      viewTvAddMedicine = null;

      // Clearing target last makes any later unbind hit the check above.
      this.target = null;
    }
  }
}
