/*
 * Binds the feature-tour screen's views to the activity's fields through ButterKnife: the slide
 * pager and its circle indicator, the device image and label, the animated background, the root
 * layout, the purchase link text and the skip button. The skip button is the only view with a
 * click handler, which calls onSkipClick. Unbind clears every field, detaches that listener and
 * then drops the target.
 */
package com.jalbebex.smartNursery.thermometer.activities;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

import me.relex.circleindicator.CircleIndicator;

public class ThermometerFeatureActivity$$ViewBinder<T extends ThermometerFeatureActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new ThermometerFeatureUnbinder<>(target, finder, source);
  }

  protected static class ThermometerFeatureUnbinder<T extends ThermometerFeatureActivity> implements Unbinder {
    protected T target;

    private View skipToSetupView;

    protected ThermometerFeatureUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      target.mViewPager = finder.findRequiredViewAsType(source, R.id.viewPager, "field 'mViewPager'", ViewPager.class);
      // One lookup serves both the mSkipToSetup field and the click handler, so the description
      // names both; castView then checks that the view is a TextView.
      View view = finder.findRequiredView(source, R.id.btn_devicefeatures_skiptosetup, "field 'mSkipToSetup' and method 'onSkipClick'");
      target.mSkipToSetup = (TextView) finder.castView(view, R.id.btn_devicefeatures_skiptosetup, "field 'mSkipToSetup'");
      // The same view is kept here so that unbind can remove its listener after the field on the
      // activity has been cleared.
      skipToSetupView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View view) {
          target.onSkipClick();
        }
      });
      target.mImageView = finder.findRequiredViewAsType(source, R.id.img_thermometer, "field 'mImageView'", ImageView.class);
      target.mRootView = finder.findRequiredView(source, R.id.rootlayout, "field 'mRootView'");
      target.mLinkTextView = finder.findRequiredViewAsType(source, R.id.textViewDontHaveDevice, "field 'mLinkTextView'", TextView.class);
      target.mIndicator = finder.findRequiredViewAsType(source, R.id.slider, "field 'mIndicator'", CircleIndicator.class);
      target.mAnimationImage = finder.findRequiredViewAsType(source, R.id.img_bg_anim, "field 'mAnimationImage'", ImageView.class);
      target.mDeviceTypeTextView = finder.findRequiredViewAsType(source, R.id.tv_device, "field 'mDeviceTypeTextView'", TextView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Calling unbind a second time throws, because the target is cleared at the end of the first
      // call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mViewPager = null;
      target.mSkipToSetup = null;
      target.mImageView = null;
      target.mRootView = null;
      target.mLinkTextView = null;
      target.mIndicator = null;
      target.mAnimationImage = null;
      target.mDeviceTypeTextView = null;

      skipToSetupView.setOnClickListener(null);
      skipToSetupView = null;

      this.target = null;
    }
  }
}
