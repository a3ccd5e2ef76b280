/*
 * Binds the five views of one add-profile list row to a ViewHolder's fields by id, and later
 * clears them. bind hands the work to a nested Unbinder whose constructor does every lookup, so
 * all fields are set when bind returns. unbind nulls the same fields and then its own target
 * reference, so each Unbinder can clear its holder once.
 */
package com.jalbebex.smartNursery.thermometer.views.adapters;

import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class AddProfileAdapter$ViewHolder$$ViewBinder<T extends AddProfileAdapter.ViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new AddProfileViewHolderUnbinder<>(target, finder, source);
  }

  protected static class AddProfileViewHolderUnbinder<T extends AddProfileAdapter.ViewHolder> implements Unbinder {
    protected T target;

    protected AddProfileViewHolderUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // findRequiredViewAsType fails if the id is missing from the row or the view is not of the
      // given class; the quoted text names the field in that error.
      target.avatar = finder.findRequiredViewAsType(source, R.id.profile_image_add_profile_item, "field 'avatar'", CircleImageView.class);
      target.name = finder.findRequiredViewAsType(source, R.id.profile_name_add_profile_item, "field 'name'", TextView.class);
      target.container = finder.findRequiredView(source, R.id.container_add_profile_item, "field 'container'");
      target.counter = finder.findRequiredViewAsType(source, R.id.counter_add_profile_item, "field 'counter'", TextView.class);
      target.tvAvatarName = finder.findRequiredViewAsType(source, R.id.tv_name_avatar, "field 'tvAvatarName'", TextView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second call finds target already null from the first and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.avatar = null;
      target.name = null;
      target.container = null;
      target.counter = null;
      target.tvAvatarName = null;

      this.target = null;
    }
  }
}
