/*
 * Connects CreateProfileFragment to its layout with ButterKnife. The unbinder's constructor fills
 * the fragment's five view fields and gives six views click listeners. Four of those views (boy,
 * girl, birth date, avatar) are also fields, while save and cancel are only listened to. Each
 * listener forwards a tap to the matching fragment method. unbind() clears the fields and
 * listeners and throws if it is called a second time.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class CreateProfileFragment$$ViewBinder<T extends CreateProfileFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    return new CreateProfileFragment$$ViewBinder.CreateProfileUnbinder<>(target, finder, source);
  }

  protected static class CreateProfileUnbinder<T extends CreateProfileFragment> implements Unbinder {
    protected T target;

    /**
     * These six references exist so unbind() can detach the listeners; the save and cancel views
     * have no field in the fragment.
     */
    private View boyView;

    private View girlView;

    private View birthView;

    private View avatarView;

    private View saveView;

    private View cancelView;

    protected CreateProfileUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // Throws if the layout is missing the view; the description names the field and handler for
      // that error.
      view = finder.findRequiredView(source, R.id.boy_create_profile, "field 'mBoyTextView' and method 'onBoyClick'");
      target.mBoyTextView = finder.castView(view, R.id.boy_create_profile, "field 'mBoyTextView'");
      boyView = view;
      // DebouncingOnClickListener drops extra taps delivered before the previous one has been
      // handled, so a fast double tap calls the handler once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onBoyClick();
        }
      });
      view = finder.findRequiredView(source, R.id.girl_create_profile, "field 'mGirlTextView' and method 'onGirlClick'");
      target.mGirlTextView = finder.castView(view, R.id.girl_create_profile, "field 'mGirlTextView'");
      girlView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onGirlClick();
        }
      });
      view = finder.findRequiredView(source, R.id.birth_create_profile, "field 'mBirthTextView' and method 'onBirthClick'");
      target.mBirthTextView = finder.castView(view, R.id.birth_create_profile, "field 'mBirthTextView'");
      birthView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onBirthClick();
        }
      });
      view = finder.findRequiredView(source, R.id.avatar_create_profile, "field 'mAvatar' and method 'onAvatarClick'");
      target.mAvatar = finder.castView(view, R.id.avatar_create_profile, "field 'mAvatar'");
      avatarView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onAvatarClick();
        }
      });
      // The name field is bound by type and gets no listener; the fragment only reads its text
      // when saving.
      target.mNameEditText = finder.findRequiredViewAsType(source, R.id.name_create_profile, "field 'mNameEditText'", EditText.class);
      // Save routes to onSaveClick, which validates before submitting; holding the view here lets
      // unbind detach it.
      view = finder.findRequiredView(source, R.id.save_create_profile, "method 'onSaveClick'");
      saveView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onSaveClick();
        }
      });
      view = finder.findRequiredView(source, R.id.cancel_create_profile, "method 'onCancelClick'");
      cancelView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View v) {
          target.onCancelClick();
        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Guards against a second unbind, which would otherwise reach the view references already
      // set to null below.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mBoyTextView = null;
      target.mGirlTextView = null;
      target.mBirthTextView = null;
      target.mAvatar = null;
      target.mNameEditText = null;

      // Listeners are cleared through the views held here, not through the fragment's fields,
      // which are already null at this point.
      boyView.setOnClickListener(null);
      boyView = null;
      girlView.setOnClickListener(null);
      girlView = null;
      birthView.setOnClickListener(null);
      birthView = null;
      avatarView.setOnClickListener(null);
      avatarView = null;
      saveView.setOnClickListener(null);
      saveView = null;
      cancelView.setOnClickListener(null);
      cancelView = null;

      this.target = null;
    }
  }
}
