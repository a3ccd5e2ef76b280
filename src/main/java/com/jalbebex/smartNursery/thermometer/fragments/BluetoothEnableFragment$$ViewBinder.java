/*
 * Connects the Bluetooth dialog's message text, enable button and icon to their layout views, and
 * routes debounced taps on the enable button to the fragment's onEnableClick. unbind reverses both
 * steps.
 */
package com.jalbebex.smartNursery.thermometer.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

/**
 * bind does no lookups itself: the unbinder's constructor does them all, and the returned object
 * is what later clears the fields.
 */
public class BluetoothEnableFragment$$ViewBinder<T extends BluetoothEnableFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new BluetoothEnableUnbinder<>(target, finder, source);
  }

  protected static class BluetoothEnableUnbinder<T extends BluetoothEnableFragment> implements Unbinder {
    protected T target;

    /**
     * This field lets unbind detach the click listener from the same view after the fragment's
     * btnEnable field has already been nulled.
     */
    private View enableBluetoothView;

    protected BluetoothEnableUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      target.tvMessage = finder.findRequiredViewAsType(source, R.id.warning_bluetooth, "field 'tvMessage'", TextView.class);
      // One lookup serves both the btnEnable field and the click handler, which is why the
      // description names both. A missing view fails here, while binding.
      view = finder.findRequiredView(source, R.id.enable_bluetooth, "field 'btnEnable' and method 'onEnableClick'");
      target.btnEnable = (TextView) finder.castView(view, R.id.enable_bluetooth, "field 'btnEnable'");
      enableBluetoothView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onEnableClick();
        }
      });
      target.imvIcon = finder.findRequiredViewAsType(source, R.id.imv_icon, "field 'imvIcon'", ImageView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second call throws, because target is cleared at the end of the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.tvMessage = null;
      target.btnEnable = null;
      target.imvIcon = null;

      enableBluetoothView.setOnClickListener(null);
      enableBluetoothView = null;

      this.target = null;
    }
  }
}
