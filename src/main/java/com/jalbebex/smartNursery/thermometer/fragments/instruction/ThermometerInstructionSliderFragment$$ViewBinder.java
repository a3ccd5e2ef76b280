/*
 * Binds the step label, the two instruction texts and the image of a
 * ThermometerInstructionSliderFragment's layout to its fields, and nulls them again on unbind.
 * With no listeners to detach, the unbinder keeps only the target. A second unbind throws because
 * the target is null by then.
 */
package com.jalbebex.smartNursery.thermometer.fragments.instruction;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class ThermometerInstructionSliderFragment$$ViewBinder<T extends ThermometerInstructionSliderFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new SliderUnbinder<>(target, finder, source);
  }

  protected static class SliderUnbinder<T extends ThermometerInstructionSliderFragment> implements Unbinder {
    protected T target;

    /**
     * All four lookups are required, so binding fails if the layout lacks any of these ids.
     */
    protected SliderUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.mStepTextView = finder.findRequiredViewAsType(source, R.id.step_instruction_slider, "field 'mStepTextView'", TextView.class);
      target.mTopInstructionTextView = finder.findRequiredViewAsType(source, R.id.top_textview_instruction_slider, "field 'mTopInstructionTextView'", TextView.class);
      target.mBotInstructionTextView = finder.findRequiredViewAsType(source, R.id.bot_textview_instruction_slider, "field 'mBotInstructionTextView'", TextView.class);
      target.mImageView = finder.findRequiredViewAsType(source, R.id.image_instruction_slider, "field 'mImageView'", ImageView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A null target means unbind already ran once for this binding.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mStepTextView = null;
      target.mTopInstructionTextView = null;
      target.mBotInstructionTextView = null;
      target.mImageView = null;

      this.target = null;
    }
  }
}
