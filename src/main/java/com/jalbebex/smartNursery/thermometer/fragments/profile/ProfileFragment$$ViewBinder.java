/*
 * Connects a ProfileFragment to its inflated views. The unbinder's constructor assigns each view
 * field by id and attaches listeners that pass switch changes and clicks to the fragment's handler
 * methods. It keeps the views that got listeners so that unbind can detach them, then clears the
 * fragment's fields and its own target. Each unbinder serves one binding, and a second unbind call
 * throws.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Each bind call creates a new unbinder that holds the target; that object is the one to unbind
 * later.
 */
public class ProfileFragment$$ViewBinder<T extends com.jalbebex.smartNursery.thermometer.fragments.profile.ProfileFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new ProfileUnbinder<>(target, finder, source);
  }

  protected static class ProfileUnbinder<T extends com.jalbebex.smartNursery.thermometer.fragments.profile.ProfileFragment> implements Unbinder {
    /**
     * Set in the constructor and cleared at the end of unbind; null here means the bindings were
     * already released.
     */
    protected T target;

    /**
     * Views that received listeners, kept only so that unbind can remove those listeners.
     */
    private View switchView;

    private View scheduleView;

    private View layoutReminderView;

    private View readingHistoryView;

    private View settingView;

    protected ProfileUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // A required lookup throws an exception naming the field when the layout has no view with
      // the id or the view has another type, so a layout mismatch shows up at bind time.
      target.mNameTextView = finder.findRequiredViewAsType(source, R.id.name_profile, "field 'mNameTextView'", TextView.class);
      target.mYearOldTextView = finder.findRequiredViewAsType(source, R.id.year_profile, "field 'mYearOldTextView'", TextView.class);
      target.mAvatar = finder.findRequiredViewAsType(source, R.id.avatar_profile, "field 'mAvatar'", CircleImageView.class);
      target.mRecyclerView = finder.findRequiredViewAsType(source, R.id.recycler_view_profile, "field 'mRecyclerView'", RecyclerView.class);
      target.mNoReading = finder.findRequiredViewAsType(source, R.id.no_reading_profile, "field 'mNoReading'", TextView.class);
      target.mTimeLineContainer = finder.findRequiredView(source, R.id.container_recycler_profile, "field 'mTimeLineContainer'");
      View view;
      // The switch is looked up once and used both for the mSwitch field and for the
      // checked-change listener, which passes only the new checked state to onSwitchChange.
      view = finder.findRequiredView(source, R.id.switch_degree_profile, "field 'mSwitch' and method 'onSwitchChange'");
      target.mSwitch = finder.castView(view, R.id.switch_degree_profile, "field 'mSwitch'");
      switchView = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton p0, boolean p1) {

          target.onSwitchChange(p1);

        }
      });
      target.tvNumberReminder = finder.findRequiredViewAsType(source, R.id.tv_reminder_number, "field 'tvNumberReminder'", TextView.class);
      view = finder.findRequiredView(source, R.id.schedule_profile, "method 'onScheduleClick'");
      scheduleView = view;
      // The debouncing listener ignores further clicks until the main thread has finished handling
      // the current one.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {

          target.onScheduleClick();

        }
      });
      // The reminder layout calls the same onScheduleClick as the schedule row, so both taps lead
      // to the same screen.
      view = finder.findRequiredView(source, R.id.layout_reminder, "method 'onScheduleClick'");
      layoutReminderView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {

          target.onScheduleClick();

        }
      });
      view = finder.findRequiredView(source, R.id.reading_history_profile, "method 'onReadingHistoryClick'");
      readingHistoryView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {

          target.onReadingHistoryClick();

        }
      });
      view = finder.findRequiredView(source, R.id.setting_profile, "method 'onSettingClick'");
      settingView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {

          target.onSettingClick();

        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Guards against a second unbind, which would find the listener views already null.
      if (target == null)  {
        throw new IllegalStateException("Bindings already cleared.");
      }

      // Clearing the fields stops the fragment from holding on to views after its view is gone.
      target.mNameTextView = null;
      target.mYearOldTextView = null;
      target.mAvatar = null;
      target.mRecyclerView = null;
      target.mNoReading = null;
      target.mTimeLineContainer = null;
      target.mSwitch = null;
      target.tvNumberReminder = null;

      ((CompoundButton) switchView).setOnCheckedChangeListener(null);
      switchView = null;
      // Each listener is detached before its view reference is dropped, so a view that outlives
      // the fragment no longer calls back into it.
      scheduleView.setOnClickListener(null);
      scheduleView = null;
      layoutReminderView.setOnClickListener(null);
      layoutReminderView = null;
      readingHistoryView.setOnClickListener(null);
      readingHistoryView = null;
      settingView.setOnClickListener(null);
      settingView = null;

      // Clearing target last marks this unbinder as spent for the guard above.
      this.target = null;
    }
  }
}
