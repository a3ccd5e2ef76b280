/*
 * Connects an appointment row's holder to the views of its inflated layout. The constructor looks
 * up each view by id and stores it in the matching holder field. It also wires the delete and edit
 * buttons to the holder's onClickDel and onClickEdit through listeners that collapse rapid
 * repeated clicks. unbind undoes all of this and may run only once per binding.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class AppointmentsAdapter$ViewHolder$$ViewBinder<T extends AppointmentsAdapter.ViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new HolderUnbinder<>(target, finder, source);
  }

  protected static class HolderUnbinder<T extends AppointmentsAdapter.ViewHolder> implements Unbinder {
    protected T target;

    /**
     * Kept so unbind can detach the click listener later.
     */
    private View deleteButton;

    private View editButton;

    protected HolderUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      // The description string names the field in the error raised when a required view is absent
      // from the layout.
      target.tvName = finder.findRequiredViewAsType(source, R.id.tv_name, "field 'tvName'", TextView.class);
      target.imvState = finder.findRequiredViewAsType(source, R.id.imv_state, "field 'imvState'", ImageView.class);
      target.tvLocation = finder.findRequiredViewAsType(source, R.id.tv_location, "field 'tvLocation'", TextView.class);
      target.tvTime = finder.findRequiredViewAsType(source, R.id.tv_appointment_time, "field 'tvTime'", TextView.class);
      target.divider = finder.findRequiredView(source, R.id.view_appointment_divider, "field 'divider'");
      target.imvAvatar = finder.findRequiredViewAsType(source, R.id.imv_profile_avatar, "field 'imvAvatar'", ImageView.class);
      View view;
      view = finder.findRequiredView(source, R.id.btn_delete, "method 'onClickDel'");
      deleteButton = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onClickDel();
        }
      });
      view = finder.findRequiredView(source, R.id.btn_edit, "method 'onClickEdit'");
      editButton = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View clicked) {
          target.onClickEdit();
        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind arrives here with the target already cleared and fails.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.tvName = null;
      target.imvState = null;
      target.tvLocation = null;
      target.tvTime = null;
      target.divider = null;
      target.imvAvatar = null;

      // Removing the listeners drops their references to the holder, so the holder is not kept
      // alive through the buttons.
      deleteButton.setOnClickListener(null);
      deleteButton = null;
      editButton.setOnClickListener(null);
      editButton = null;

      this.target = null;
    }
  }
}
