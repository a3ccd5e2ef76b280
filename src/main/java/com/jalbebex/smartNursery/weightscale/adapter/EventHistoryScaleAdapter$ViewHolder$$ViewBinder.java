/*
 * Wires the four views of one scale-history row onto a ViewHolder's fields and later releases
 * them. bind creates the nested unbinder, whose constructor finds each view by id in the source
 * and assigns it to the matching holder field; unbind nulls those fields and then its own target
 * reference.
 */
package com.jalbebex.smartNursery.weightscale.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

// Generated code from Butter Knife. Do not modify!
public class EventHistoryScaleAdapter$ViewHolder$$ViewBinder<T extends EventHistoryScaleAdapter.ViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new ViewHolderUnbinder<>(target, finder, source);
  }

  protected static class ViewHolderUnbinder<T extends EventHistoryScaleAdapter.ViewHolder> implements Unbinder {
    protected T target;

    protected ViewHolderUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // The quoted field name is what Butter Knife reports if this required view is missing or not
      // an ImageView.
      target.imgDetailsScale = finder.findRequiredViewAsType(source, R.id.item_img_detail_scale, "field 'imgDetailsScale'", ImageView.class);
      target.tvWeight = finder.findRequiredViewAsType(source, R.id.item_tv_weight_scale, "field 'tvWeight'", TextView.class);
      target.tvUnit = finder.findRequiredViewAsType(source, R.id.item_tv_kg_scale, "field 'tvUnit'", TextView.class);
      target.tvTime = finder.findRequiredViewAsType(source, R.id.item_tv_time_scale, "field 'tvTime'", TextView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second call lands here because the first call nulls target at its end.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.imgDetailsScale = null;
      target.tvWeight = null;
      target.tvUnit = null;
      target.tvTime = null;

      // Clearing target makes this unbinder single-use and drops its hold on the holder.
      this.target = null;
    }
  }
}
