package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.a.b_2;
import butterknife.a.c_2;

import com.jalbebex.smartnursery.R;

public class AppointmentsAdapter$ViewHolder$$ViewBinder<T extends AppointmentsAdapter.ViewHolder> implements c_2<T> {
  @Override
  public Unbinder a(b_2 finder, T target, Object source) {
    return new HolderUnbinder<>(target, finder, source);
  }

  protected static class HolderUnbinder<T extends AppointmentsAdapter.ViewHolder> implements Unbinder {
    protected T target;

    /**
     * Both buttons are kept only so that unbinding can detach their click listeners.
     */
    private View deleteButton;

    private View editButton;

    protected HolderUnbinder(final T target, b_2 finder, Object source) {
      this.target = target;

      target.tvName = finder.a(source, R.id.tv_name, "field 'tvName'", TextView.class);
      target.imvState = finder.a(source, R.id.imv_state, "field 'imvState'", ImageView.class);
      target.tvLocation = finder.a(source, R.id.tv_location, "field 'tvLocation'", TextView.class);
      target.tvTime = finder.a(source, R.id.tv_appointment_time, "field 'tvTime'", TextView.class);
      target.divider = finder.a(source, R.id.view_appointment_divider, "field 'divider'");
      target.imvAvatar = finder.a(source, R.id.imv_profile_avatar, "field 'imvAvatar'", ImageView.class);
      View view;
      view = finder.a(source, R.id.btn_delete, "method 'onClickDel'");
      deleteButton = view;
      view.setOnClickListener(new butterknife.a.a_2() {
        @Override
        public void a(View clicked) {
          target.onClickDel();
        }
      });
      view = finder.a(source, R.id.btn_edit, "method 'onClickEdit'");
      editButton = view;
      view.setOnClickListener(new butterknife.a.a_2() {
        @Override
        public void a(View clicked) {
          target.onClickEdit();
        }
      });
    }

    @Override
    public void a() {
      T target = this.target;
      // target is set to null at the end, so a second call throws IllegalStateException.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      // Clearing these fields drops the holder's references to its views.
      target.tvName = null;
      target.imvState = null;
      target.tvLocation = null;
      target.tvTime = null;
      target.divider = null;
      target.imvAvatar = null;

      deleteButton.setOnClickListener(null);
      deleteButton = null;
      editButton.setOnClickListener(null);
      editButton = null;

      this.target = null;
    }
  }
}
