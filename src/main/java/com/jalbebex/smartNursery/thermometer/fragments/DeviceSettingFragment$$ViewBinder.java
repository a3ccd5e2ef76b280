/*
 * Looks up the settings screen's three info text views and four radio buttons, assigns them to the
 * fragment, and attaches debounced click listeners. The listeners call the fragment's unit,
 * clock-format and delete handlers. Each clickable view is also held in a private field so unbind
 * can detach its listener after the fragment fields are cleared.
 */
package com.jalbebex.smartNursery.thermometer.fragments;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class DeviceSettingFragment$$ViewBinder<T extends DeviceSettingFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new DeviceSettingUnbinder<>(target, finder, source);
  }

  protected static class DeviceSettingUnbinder<T extends DeviceSettingFragment> implements Unbinder {
    protected T target;

    /**
     * These five fields mirror the views that got click listeners; the delete view has no fragment
     * field, so this is the only reference to it.
     */
    private View fahrenheitView;

    private View celsiusView;

    private View hour12View;

    private View hour24View;

    private View deleteView;

    protected DeviceSettingUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // Display-only fields use the typed lookup, which finds the view and checks its class in one
      // step.
      target.mNameTextView = finder.findRequiredViewAsType(source, R.id.textview_settting_device_name, "field \'mNameTextView\'", TextView.class);
      target.mDeviceIdTextView = finder.findRequiredViewAsType(source, R.id.textview_settting_device_id, "field \'mDeviceIdTextView\'", TextView.class);
      target.mFirmwareId = finder.findRequiredViewAsType(source, R.id.textview_settting_firmware_id, "field \'mFirmwareId\'", TextView.class);
      // For views with both a field and a handler, the view is found once, cast for the field,
      // stored for unbind and given the listener; the shared local is reused by each block in
      // turn.
      view = finder.findRequiredView(source, R.id.textview_setting_f, "field \'mFDegree\' and method \'onFahrenheitClick\'");
      target.mFDegree = (RadioButton) finder.castView(view, R.id.textview_setting_f, "field \'mFDegree\'");
      fahrenheitView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onFahrenheitClick();
        }
      });
      view = finder.findRequiredView(source, R.id.textview_setting_c, "field \'mCDegree\' and method \'onCelsiusClick\'");
      target.mCDegree = (RadioButton) finder.castView(view, R.id.textview_setting_c, "field \'mCDegree\'");
      celsiusView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onCelsiusClick();
        }
      });
      view = finder.findRequiredView(source, R.id.textview_setting_hrs, "field \'m12hTextView\' and method \'on12HourClick\'");
      target.m12hTextView = (RadioButton) finder.castView(view, R.id.textview_setting_hrs, "field \'m12hTextView\'");
      hour12View = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.on12HourClick();
        }
      });
      view = finder.findRequiredView(source, R.id.textview_setting_24hrs, "field \'m24hTextView\' and method \'on24HourClick\'");
      target.m24hTextView = (RadioButton) finder.castView(view, R.id.textview_setting_24hrs, "field \'m24hTextView\'");
      hour24View = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.on24HourClick();
        }
      });
      // Only a handler is bound here, so the description names no field and no cast follows.
      view = finder.findRequiredView(source, R.id.delete_device_setting, "method \'onDeleteClick\'");
      deleteView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onDeleteClick();
        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Guards against a second unbind, since target is nulled at the end.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mNameTextView = null;
      target.mDeviceIdTextView = null;
      target.mFirmwareId = null;
      target.mFDegree = null;
      target.mCDegree = null;
      target.m12hTextView = null;
      target.m24hTextView = null;

      // Each stored view is non-null here, because the constructor throws rather than finish with
      // a missing view.
      fahrenheitView.setOnClickListener(null);
      fahrenheitView = null;
      celsiusView.setOnClickListener(null);
      celsiusView = null;
      hour12View.setOnClickListener(null);
      hour12View = null;
      hour24View.setOnClickListener(null);
      hour24View = null;
      deleteView.setOnClickListener(null);
      deleteView = null;

      this.target = null;
    }
  }
}
