/*
 * Binds the feature slide's description text and image to the fragment's fields and clears them on
 * unbind; no click listeners are involved.
 */
package com.jalbebex.smartNursery.thermometer.fragments;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class ThermometerFeatureSlideFragment$$ViewBinder<T extends ThermometerFeatureSlideFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new ThermometerFeatureSlideUnbinder<>(target, finder, source);
  }

  /**
   * Holds only the target, since there are no listeners to detach later.
   */
  protected static class ThermometerFeatureSlideUnbinder<T extends ThermometerFeatureSlideFragment> implements Unbinder {
    protected T target;

    protected ThermometerFeatureSlideUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // Both lookups are required, so a layout missing either ID fails while binding.
      target.mDescriptionTextView = finder.findRequiredViewAsType(source, R.id.tv_des, "field \'mDescriptionTextView\'", TextView.class);
      target.mImageType = finder.findRequiredViewAsType(source, R.id.img_type, "field \'mImageType\'", ImageView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // unbind is single use: afterwards the target is null and another call throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mDescriptionTextView = null;
      target.mImageType = null;

      this.target = null;
    }
  }
}
