/*
 * Binds the views and click handlers that ProfileReadingHistoryFragment declares to a created view
 * tree, and unbinds them later. bind returns an InnerUnbinder whose constructor looks up each
 * required view, writes it into the fragment's fields and wires three buttons to the fragment's
 * click methods. unbind must run once, after bind, to null those fields and detach the listeners.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.github.mikephil.charting.charts.CombinedChart;
import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ProfileReadingHistoryFragment$$ViewBinder<T extends ProfileReadingHistoryFragment> implements ViewBinder<T> {

	@Override
	public Unbinder bind(final Finder finder, final T target, Object source) {
		return new InnerUnbinder<>(target, finder, source);
	}

	/**
	 * Holds the target and the three clicked views so that unbind can detach exactly the listeners
	 * this binding attached.
	 */
	protected static class InnerUnbinder<T extends ProfileReadingHistoryFragment> implements Unbinder {
		protected T target;

		private View deleteButton;
		private View moveButton;
		private View shareButton;

		/**
		 * Each lookup is required: a layout missing one of these ids makes the finder fail here,
		 * and the quoted string names the field or method in that failure message.
		 */
		protected InnerUnbinder(final T target, Finder finder, Object source) {
			this.target = target;

			target.mChart = finder.findRequiredViewAsType(source, R.id.chart_history
					, "field 'mChart'", CombinedChart.class);
			target.mAvatar = finder.findRequiredViewAsType(source, R.id.avatar_history
					, "field 'mAvatar'", CircleImageView.class);
			target.mNameTextView = finder.findRequiredViewAsType(source, R.id.name_history
					, "field 'mNameTextView'", TextView.class);
			target.mAgeTextView = finder.findRequiredViewAsType(source, R.id.age_history
					, "field 'mAgeTextView'", TextView.class);
			target.mRecyclerView = finder.findRequiredViewAsType(source, R.id.recycler_view_profile_history
					, "field 'mRecyclerView'", RecyclerView.class);
			target.tvDate = finder.findRequiredViewAsType(source, R.id.thermo_history_tv_date
					, "field 'tvDate'", TextView.class);

			deleteButton = finder.findRequiredView(source, R.id.delete_profile_history
					, "method 'onDeleteClick'");
			// DebouncingOnClickListener drops rapid repeat taps, so a double tap runs
			// onDeleteClick once rather than opening two dialogs.
			deleteButton.setOnClickListener(new DebouncingOnClickListener() {
				@Override
				public void doClick(View view) {
					target.onDeleteClick();
				}
			});
			moveButton = finder.findRequiredView(source, R.id.move_profile_history
					, "method 'onMoveClick'");
			moveButton.setOnClickListener(new DebouncingOnClickListener() {
				@Override
				public void doClick(View view) {
					target.onMoveClick();
				}
			});
			shareButton = finder.findRequiredView(source, R.id.share_profile_history
					, "method 'onShareClick'");
			shareButton.setOnClickListener(new DebouncingOnClickListener() {
				@Override
				public void doClick(View view) {
					target.onShareClick();
				}
			});
		}

		@Override
		public void unbind() {
			// target doubles as the bound flag: it is nulled at the end, so a second unbind call
			// throws instead of touching stale views.
			T target = this.target;
			if (target == null) throw new IllegalStateException("Bindings already cleared.");

			target.mChart = null;
			target.mAvatar = null;
			target.mNameTextView = null;
			target.mAgeTextView = null;
			target.mRecyclerView = null;
			target.tvDate = null;

			deleteButton.setOnClickListener(null);
			deleteButton = null;
			moveButton.setOnClickListener(null);
			moveButton = null;
			shareButton.setOnClickListener(null);
			shareButton = null;

			this.target = null;
		}
	}
}
