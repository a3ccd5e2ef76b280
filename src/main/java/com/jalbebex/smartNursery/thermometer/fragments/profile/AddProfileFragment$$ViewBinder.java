/*
 * Binds the profile list, its swipe-to-refresh container and the loading image of an
 * AddProfileFragment's layout to its fields. unbind nulls them and then releases the target. Only
 * one unbind is allowed per binding.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class AddProfileFragment$$ViewBinder<T extends AddProfileFragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new ProfileUnbinder<>(target, finder, source);
  }

  protected static class ProfileUnbinder<T extends AddProfileFragment> implements Unbinder {
    protected T target;

    /**
     * Each lookup is required, so binding fails if the layout lacks any of these ids.
     */
    protected ProfileUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.mRecyclerView = finder.findRequiredViewAsType(source, R.id.recycler_view_profile_list, "field 'mRecyclerView'", RecyclerView.class);
      target.mSwipeRefreshLayout = finder.findRequiredViewAsType(source, R.id.swipe_refresh_profile_list, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
      target.imvLoading = finder.findRequiredViewAsType(source, R.id.profile_list_imv_loading, "field 'imvLoading'", ImageView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind throws because the first one already cleared target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mRecyclerView = null;
      target.mSwipeRefreshLayout = null;
      target.imvLoading = null;

      // Clearing target is what makes any later unbind call fail.
      this.target = null;
    }
  }
}
