/*
 * Connects ChooseProfileFragment to its inflated layout with ButterKnife. bind() builds an
 * unbinder whose constructor looks up the create-profile text, the recycler view and the loading
 * image, and stores them in the fragment's fields. It also routes taps on the create-profile view
 * to onCreateProfileClick. unbind() undoes this and may run only once per bind.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class ChooseProfileFragment$$ViewBinder<T extends ChooseProfileFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    return new ChooseProfileFragment$$ViewBinder.ChooseProfileUnbinder<>(target, finder, source);
  }

  protected static class ChooseProfileUnbinder<T extends ChooseProfileFragment> implements Unbinder {
    protected T target;

    /**
     * Kept so unbind() can remove the click listener it attached; the fragment's own field is
     * cleared separately.
     */
    private View createProfileView;

    protected ChooseProfileUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // Throws if the layout lacks this view; the description text names the field and method in
      // that error.
      view = finder.findRequiredView(source, R.id.create_profile_choose_profile, "field 'mCreateProfileTextView' and method 'onCreateProfileClick'");
      target.mCreateProfileTextView = finder.castView(view, R.id.create_profile_choose_profile, "field 'mCreateProfileTextView'");
      createProfileView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onCreateProfileClick();
        }
      });
      target.mRecyclerView = finder.findRequiredViewAsType(source, R.id.recycler_view_choose_profile, "field 'mRecyclerView'", RecyclerView.class);
      target.imvLoading = finder.findRequiredViewAsType(source, R.id.imv_profile_loading, "field 'imvLoading'", ImageView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind() fails here instead of touching views that were already released.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mCreateProfileTextView = null;
      target.mRecyclerView = null;
      target.imvLoading = null;

      createProfileView.setOnClickListener(null);
      createProfileView = null;

      this.target = null;
    }
  }
}
