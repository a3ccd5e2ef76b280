/*
 * Binds a ScheduleManagerFragment to its views. The constructor fills the name, birthday and
 * avatar fields by id and wires the reminder and appointment rows to clickReminder and
 * clickScheduler. The two clickable views are kept so that unbind can remove their listeners
 * before it clears the fragment's fields. Each unbinder can be unbound only once.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ScheduleManagerFragment$$ViewBinder<T extends com.jalbebex.smartNursery.thermometer.fragments.profile.ScheduleManagerFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    // Creates a new unbinder for each bind call; the caller keeps it to release these bindings.
    return new ScheduleManagerUnbinder<>(target, finder, source);
  }

  protected static class ScheduleManagerUnbinder<T extends com.jalbebex.smartNursery.thermometer.fragments.profile.ScheduleManagerFragment> implements Unbinder {
    protected T target;

    private View reminderView;

    private View appointmentView;

    protected ScheduleManagerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // A required lookup throws an exception naming the field when the id is absent or the view
      // has another type.
      target.mName = finder.findRequiredViewAsType(source, R.id.name_schedule, "field 'mName'", TextView.class);
      target.mBirthday = finder.findRequiredViewAsType(source, R.id.birthday_schedule, "field 'mBirthday'", TextView.class);
      target.mAvatar = finder.findRequiredViewAsType(source, R.id.avatar_schedule, "field 'mAvatar'", CircleImageView.class);
      View view;
      view = finder.findRequiredView(source, R.id.reminder_schedule, "method 'clickReminder'");
      reminderView = view;
      // The debouncing listener ignores further clicks until the main thread has finished handling
      // the current one.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {

          target.clickReminder();

        }
      });
      // The appointment row calls clickScheduler.
      view = finder.findRequiredView(source, R.id.appointment_schedule, "method 'clickScheduler'");
      appointmentView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {

          target.clickScheduler();

        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind finds target null and throws instead of touching views that were already
      // cleared.
      if (target == null)  {
        throw new IllegalStateException("Bindings already cleared.");
      }

      target.mName = null;
      target.mBirthday = null;
      target.mAvatar = null;

      // Listeners are removed before the references are dropped so that the views stop calling
      // back into the fragment.
      reminderView.setOnClickListener(null);
      reminderView = null;
      appointmentView.setOnClickListener(null);
      appointmentView = null;

      this.target = null;
    }
  }
}
