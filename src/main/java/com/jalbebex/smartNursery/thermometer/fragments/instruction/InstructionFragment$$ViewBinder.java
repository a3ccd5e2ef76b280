/*
 * Binds the views of an InstructionFragment's layout to its fields and routes clicks on the cancel
 * and next views to the fragment's onCancelClick and onNextClick. bind hands everything to an
 * InstructionUnbinder, whose constructor does all lookups at once. The unbinder keeps the target
 * and both clickable views until unbind, which nulls the fields, detaches both listeners and drops
 * its own references; a second unbind throws.
 */
package com.jalbebex.smartNursery.thermometer.fragments.instruction;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

import me.relex.circleindicator.CircleIndicator;

public class InstructionFragment$$ViewBinder<T extends InstructionFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InstructionUnbinder<>(target, finder, source);
  }

  /**
   * Holds the clickable views separately because unbind clears the target's fields before it
   * detaches the listeners.
   */
  protected static class InstructionUnbinder<T extends InstructionFragment> implements Unbinder {
    protected T target;

    private View cancelView;

    private View nextView;

    protected InstructionUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      target.mViewPager = finder.findRequiredViewAsType(source, R.id.viewpager_instruction, "field 'mViewPager'", ViewPager.class);
      target.mIndicator = finder.findRequiredViewAsType(source, R.id.indicator_instruction, "field 'mIndicator'", CircleIndicator.class);
      View view;
      // One lookup serves both the field and the click listener, so the message names both; a
      // required lookup throws when the id is absent from source.
      view = finder.findRequiredView(source, R.id.cancel_instruction, "field 'mCancelTextView' and method 'onCancelClick'");
      target.mCancelTextView = finder.castView(view, R.id.cancel_instruction, "field 'mCancelTextView'");
      cancelView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onCancelClick();
        }
      });
      view = finder.findRequiredView(source, R.id.next_instruction, "field 'mNextTextView' and method 'onNextClick'");
      target.mNextTextView = finder.castView(view, R.id.next_instruction, "field 'mNextTextView'");
      nextView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onNextClick();
        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      // target is null only after an earlier unbind, so a repeated call fails instead of touching
      // released views.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mViewPager = null;
      target.mIndicator = null;
      target.mCancelTextView = null;
      target.mNextTextView = null;

      cancelView.setOnClickListener(null);
      cancelView = null;

      nextView.setOnClickListener(null);
      nextView = null;

      this.target = null;
    }
  }
}
