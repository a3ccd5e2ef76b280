/*
 * Looks up the avatar, counter, name, container and name-label views of a recent-reading holder by
 * id and clears them on unbind. bind creates a ViewHolderBinding that fills the holder's fields at
 * construction. It holds the holder until unbind nulls both the fields and its own reference.
 */
package com.jalbebex.smartNursery.thermometer.views.adapters;

import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class RecentReadingAdapter$ViewHolder$$ViewBinder<T extends RecentReadingAdapter.ViewHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new ViewHolderBinding<>(target, finder, source);
  }

  protected static class ViewHolderBinding<T extends RecentReadingAdapter.ViewHolder> implements Unbinder {
    protected T target;

    protected ViewHolderBinding(T target, Finder finder, Object source) {
      this.target = target;

      // The avatar must be a CircleImageView and the three labels TextViews. A missing id fails
      // with an error naming the quoted field.
      target.avatar = finder.findRequiredViewAsType(source, R.id.profile_image_recent_reading, "field 'avatar'", CircleImageView.class);
      target.counter = finder.findRequiredViewAsType(source, R.id.counter_recent_reading, "field 'counter'", TextView.class);
      target.name = finder.findRequiredViewAsType(source, R.id.profile_name_recent_reading, "field 'name'", TextView.class);
      // container is looked up as a plain View because it is only enabled, disabled and given a
      // click handler.
      target.container = finder.findRequiredView(source, R.id.container_recent_reading_item, "field 'container'");
      target.tvNameAvatar = finder.findRequiredViewAsType(source, R.id.tv_name, "field 'tvNameAvatar'", TextView.class);
    }

    @Override public void unbind() {
      T target = this.target;
      // A second unbind throws, because target is set to null at the end of the first call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.avatar = null;
      target.counter = null;
      target.name = null;
      target.container = null;
      target.tvNameAvatar = null;

      this.target = null;
    }
  }
}
