/*
 * Binds the live-reading fragment's view fields and click and checked-change handlers from a
 * source through a ButterKnife Finder, and clears them again on unbind. bind only creates a
 * FragmentUnbinder, whose constructor looks up each required view by id, casts it, stores it in
 * the fragment field and wires the switch, save and close views to fragment methods. The unbinder
 * keeps its own references to those three views so that unbind can detach their listeners. unbind
 * works once: it nulls target last, so a second call throws IllegalStateException.
 */
package com.jalbebex.smartNursery.thermometer.fragments.reading;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartNursery.thermometer.views.carouselpicker.CarouselPicker;
import com.jalbebex.smartnursery.R;
import com.kyleduo.switchbutton.SwitchButton;

public class LiveReadingFragment$$ViewBinder<T extends com.jalbebex.smartNursery.thermometer.fragments.reading.LiveReadingFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // All lookups happen in the unbinder's constructor, so the returned object is both the
    // finished binding and the handle for undoing it.
    return new FragmentUnbinder<>(target, finder, source);
  }

  protected static class FragmentUnbinder<T extends com.jalbebex.smartNursery.thermometer.fragments.reading.LiveReadingFragment> implements Unbinder {
    /**
     * Set to null at the end of unbind, and a null target is what marks the bindings as already
     * cleared.
     */
    protected T target;

    /**
     * Held only so unbind can remove the checked-change listener from the switch view.
     */
    private View switchOncheckedAndView;

    private View saveLiveReadingTextAndView;

    private View closeLiveReadingRootViewAndView;

    protected FragmentUnbinder(final T target, Finder finder, Object source) {
      this.target = target;
      View view;

      // Each required lookup fails when the id is absent or the view has another type; the quoted
      // string names the field in that failure.
      target.mDeviceType = finder.findRequiredViewAsType(source, R.id.device_type_live_reading, "field 'mDeviceType'", TextView.class);

      target.mPager = finder.findRequiredViewAsType(source, R.id.viewpager_live_reading, "field 'mPager'", CarouselPicker.class);

      target.mNameTextView = finder.findRequiredViewAsType(source, R.id.profile_name_live_reading, "field 'mNameTextView'", TextView.class);

      target.mTemperatureTextView = finder.findRequiredViewAsType(source, R.id.temperature_live_reading, "field 'mTemperatureTextView'", TextView.class);

      target.mTimeTextView = finder.findRequiredViewAsType(source, R.id.time_live_reading, "field 'mTimeTextView'", TextView.class);

      // The switch is found once and that same View receives both the field assignment and the
      // listener.
      view = finder.findRequiredView(source, R.id.switch_live_reading, "field 'mSwitch' and method 'onTemperatureDegreeChange'");
      target.mSwitch = (SwitchButton) finder.castView(view, R.id.switch_live_reading, "field 'mSwitch'");
      switchOncheckedAndView = view;
      ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          target.onTemperatureDegreeChange(isChecked);
        }
      });

      view = finder.findRequiredView(source, R.id.save_live_reading, "field 'mSave' and method 'onSaveLiveReadingClick'");
      target.mSave = (TextView) finder.castView(view, R.id.save_live_reading, "field 'mSave'");
      saveLiveReadingTextAndView = view;
      // DebouncingOnClickListener calls doClick and suppresses further clicks in quick succession,
      // so a double tap does not trigger the save twice.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View clicked) {
          target.onSaveLiveReadingClick();
        }
      });

      target.mTempNormal = finder.findRequiredViewAsType(source, R.id.normal_temp_live_reading, "field 'mTempNormal'", TextView.class);

      target.mAlertTemp = finder.findRequiredViewAsType(source, R.id.alert_temp_live_reading, "field 'mAlertTemp'", TextView.class);

      target.mCriticalTemp = finder.findRequiredViewAsType(source, R.id.critical_temp_live_reading, "field 'mCriticalTemp'", TextView.class);

      target.mProgress = finder.findRequiredViewAsType(source, R.id.progress_live_reading, "field 'mProgress'", ProgressBar.class);

      target.mStatusTextView = finder.findRequiredViewAsType(source, R.id.status_live_reading, "field 'mStatusTextView'", TextView.class);

      target.mFahrenheitTextView = finder.findRequiredViewAsType(source, R.id.fahrenheit_degree_live_reading, "field 'mFahrenheitTextView'", TextView.class);

      target.mCelsiusTextView = finder.findRequiredViewAsType(source, R.id.celsius_degree_live_reading, "field 'mCelsiusTextView'", TextView.class);

      target.mContainer = finder.findRequiredView(source, R.id.container_live_reading, "field 'mContainer'");

      // The close view has no field; it is looked up only to attach the click handler and is kept
      // for unbind.
      view = finder.findRequiredView(source, R.id.close_live_reading, "method 'onCloseClick'");
      closeLiveReadingRootViewAndView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(android.view.View clicked) {
          target.onCloseClick();
        }
      });
    }

    @Override
    public void unbind() {
      // Read into a local so the null check and all the clears use the same reference.
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mDeviceType = null;
      target.mPager = null;
      target.mNameTextView = null;
      target.mTemperatureTextView = null;
      target.mTimeTextView = null;
      target.mSwitch = null;
      target.mSave = null;
      target.mTempNormal = null;
      target.mAlertTemp = null;
      target.mCriticalTemp = null;
      target.mProgress = null;
      target.mStatusTextView = null;
      target.mFahrenheitTextView = null;
      target.mCelsiusTextView = null;
      target.mContainer = null;

      ((CompoundButton) switchOncheckedAndView).setOnCheckedChangeListener(null);
      switchOncheckedAndView = null;
      saveLiveReadingTextAndView.setOnClickListener(null);
      saveLiveReadingTextAndView = null;
      closeLiveReadingRootViewAndView.setOnClickListener(null);
      closeLiveReadingRootViewAndView = null;
      // Cleared last, so a repeated unbind reaches the IllegalStateException above.
      this.target = null;
    }
  }
}
