/*
 * Wires a ChangePasswordFragment to its inflated layout. bind creates a Binding, which looks up
 * each required view by id, stores it in the fragment's fields and attaches debounced click
 * listeners that call the fragment's show/hide and save handlers. unbind must follow bind and run
 * only once: it nulls the fragment's view fields, detaches the four click listeners and clears the
 * target, so a second call throws.
 */
package com.jalbebex.smartNursery.thermometer.fragments.setting;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

public class ChangePasswordFragment$$ViewBinder<T extends ChangePasswordFragment> implements ViewBinder<T> {
	@Override
	public Unbinder bind(Finder finder, T target, Object source) {
		// The returned Binding is the only handle that can undo these assignments, so the caller
		// must keep it in order to call unbind later.
		return new Binding<>(target, finder, source);
	}

	protected static class Binding<T extends ChangePasswordFragment> implements Unbinder {
		protected T target;

		/**
		 * These views are kept only so unbind can remove their click listeners; the fragment's
		 * fields hold the same views cast to TextView.
		 */
		private View viewShowOldPass;

		private View viewShowNewPass;

		private View viewShowConfirmPass;

		private View viewSave;

		protected Binding(final T target, Finder finder, Object source) {
			this.target = target;

			View view;
			// findRequiredViewAsType fails on a missing id or a wrong type, and the quoted
			// description names the field in the error, so the layout must contain every id used
			// below.
			target.mCurrentPassword = finder.findRequiredViewAsType(source, R.id.old_change_pass, "field 'mCurrentPassword'", EditText.class);
			target.mNewPassword = finder.findRequiredViewAsType(source, R.id.new_change_pass, "field 'mNewPassword'", EditText.class);
			target.mConfirmPassword = finder.findRequiredViewAsType(source, R.id.confirm_new_change_pass, "field 'mConfirmPassword'", EditText.class);
			// A view that is both a field and a click target is found once as a plain View and
			// then cast, so the listener attaches to the same instance the field holds.
			view = finder.findRequiredView(source, R.id.show_old_change_pass, "field 'mShowCurrentPassword' and method 'onShowOldPass'");
			target.mShowCurrentPassword = (TextView) finder.castView(view, R.id.show_old_change_pass, "field 'mShowCurrentPassword'");
			viewShowOldPass = view;
			// ButterKnife's debouncing listener ignores further clicks until the current one has
			// been handed off, so a quick double tap calls onShowOldPass once.
			view.setOnClickListener(new DebouncingOnClickListener() {
				@Override
				public void doClick(View p0) {
					target.onShowOldPass();
				}
			});
			view = finder.findRequiredView(source, R.id.show_new_change_pass, "field 'mShowNewPassword' and method 'onShowNewPass'");
			target.mShowNewPassword = (TextView) finder.castView(view, R.id.show_new_change_pass, "field 'mShowNewPassword'");
			viewShowNewPass = view;
			view.setOnClickListener(new DebouncingOnClickListener() {
				@Override
				public void doClick(View p0) {
					target.onShowNewPass();
				}
			});
			view = finder.findRequiredView(source, R.id.show_confirm_new_change_pass, "field 'mShowConfirmPassword' and method 'onShowConfirm'");
			target.mShowConfirmPassword = (TextView) finder.castView(view, R.id.show_confirm_new_change_pass, "field 'mShowConfirmPassword'");
			viewShowConfirmPass = view;
			view.setOnClickListener(new DebouncingOnClickListener() {
				@Override
				public void doClick(View p0) {
					target.onShowConfirm();
				}
			});
			view = finder.findRequiredView(source, R.id.save_change_pass, "field 'mSave' and method 'onSaveClick'");
			target.mSave = (TextView) finder.castView(view, R.id.save_change_pass, "field 'mSave'");
			viewSave = view;
			view.setOnClickListener(new DebouncingOnClickListener() {
				@Override
				public void doClick(View p0) {
					target.onSaveClick();
				}
			});
			target.mImageView = finder.findRequiredViewAsType(source, R.id.anim_image, "field 'mImageView'", ImageView.class);
			target.loadingLayout = finder.findRequiredView(source, R.id.loading_layout, "field 'loadingLayout'");
		}

		@Override
		public void unbind() {
			T target = this.target;
			// A null target means unbind has already run, and a second call is treated as an error
			// rather than a no-op.
			if (target == null) {
				throw new IllegalStateException("Bindings already cleared.");
			}

			target.mCurrentPassword = null;
			target.mNewPassword = null;
			target.mConfirmPassword = null;
			target.mShowCurrentPassword = null;
			target.mShowNewPassword = null;
			target.mShowConfirmPassword = null;
			target.mSave = null;
			target.mImageView = null;
			target.loadingLayout = null;

			// Removing the listeners drops the anonymous classes' references to target, so these
			// views no longer keep the fragment reachable.
			viewShowOldPass.setOnClickListener(null);
			viewShowOldPass = null;
			viewShowNewPass.setOnClickListener(null);
			viewShowNewPass = null;
			viewShowConfirmPass.setOnClickListener(null);
			viewShowConfirmPass = null;
			viewSave.setOnClickListener(null);
			viewSave = null;

			// This is cleared last, and it is what makes a later unbind throw.
			this.target = null;
		}
	}
}
