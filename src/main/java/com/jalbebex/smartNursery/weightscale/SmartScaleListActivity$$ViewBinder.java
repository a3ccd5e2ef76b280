/*
 * Binds the scale history screen's views into the activity's fields and sends four of them to its
 * onClick handler. bind only creates a ViewUnbinder, and that constructor does every lookup
 * against the given source, so the fields are set as soon as bind returns. The unbinder keeps the
 * four clickable views so that unbind can detach their listeners after it nulls every field it
 * set. unbind works once per binding.
 */
package com.jalbebex.smartNursery.weightscale;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartnursery.R;

/**
 * Holds no state of its own, so each bind call gets a fresh unbinder tied to that target.
 */
public class SmartScaleListActivity$$ViewBinder<T extends SmartScaleListActivity> implements ViewBinder<T> {
    @Override
    public Unbinder bind(Finder finder, final T target, Object source) {
        return new ViewUnbinder<>(target, finder, source);
    }

    protected static class ViewUnbinder<T extends SmartScaleListActivity> implements Unbinder {
        protected T target;

        /**
         * The clickable views are kept apart from the target's fields so their listeners can still
         * be cleared after unbind has nulled those fields.
         */
        private View viewToolImgBack;

        private View viewImgChoose;

        private View viewDeleteScaleHistory;

        private View viewMoveScaleHistory;

        protected ViewUnbinder(final T target, Finder finder, Object source) {
            this.target = target;

            View view;
            // findRequiredView fails with the quoted description when the id is absent from the
            // layout, so every id used here must exist in the layout the activity sets.
            view = finder.findRequiredView(source, R.id.tool_img_back, "field 'imgToolbar' and method 'onClick'");
            target.imgToolbar = finder.castView(view, R.id.tool_img_back, "field 'imgToolbar'");
            viewToolImgBack = view;
            // The debouncing listener drops rapid repeat clicks. All four listeners forward to the
            // same target.onClick, which tells the views apart by id.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onClick(p0);
                }
            });
            // Views without a click handler are found and cast in one call and need no reference
            // kept for unbind.
            target.tvTitle = finder.findRequiredViewAsType(source, R.id.tv_toolbar_title, "field 'tvTitle'", TextView.class);
            view = finder.findRequiredView(source, R.id.img_choose, "field 'imgChoose' and method 'onClick'");
            target.imgChoose = finder.castView(view, R.id.img_choose, "field 'imgChoose'");
            viewImgChoose = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onClick(p0);
                }
            });
            // imgShare is bound but gets no listener here.
            target.imgShare = finder.findRequiredViewAsType(source, R.id.share_scale_history, "field 'imgShare'", ImageView.class);
            view = finder.findRequiredView(source, R.id.delete_scale_history, "field 'imgDelete' and method 'onClick'");
            target.imgDelete = finder.castView(view, R.id.delete_scale_history, "field 'imgDelete'");
            viewDeleteScaleHistory = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onClick(p0);
                }
            });
            view = finder.findRequiredView(source, R.id.move_scale_history, "field 'imgMove' and method 'onClick'");
            target.imgMove = finder.castView(view, R.id.move_scale_history, "field 'imgMove'");
            viewMoveScaleHistory = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View p0) {
                    target.onClick(p0);
                }
            });
            target.recyclerView = finder.findRequiredViewAsType(source, R.id.recycler_scale_history, "field 'recyclerView'", RecyclerView.class);
            target.swipeRefreshLayout = finder.findRequiredViewAsType(source, R.id.swipe_refresh_list_event, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
            target.animationLayout = finder.findRequiredViewAsType(source, R.id.loading_layout, "field 'animationLayout'", RelativeLayout.class);
            target.animationView = finder.findRequiredViewAsType(source, R.id.anim_image, "field 'animationView'", ImageView.class);
            target.tvConnectFail = finder.findRequiredViewAsType(source, R.id.tv_connect_fail, "field 'tvConnectFail'", TextView.class);
            target.checkbox_all_item = finder.findRequiredViewAsType(source, R.id.checkbox_all_item, "field 'checkbox_all_item'", CheckBox.class);
        }

        @Override
        public void unbind() {
            T target = this.target;
            // A null target marks bindings already cleared, so a second unbind throws rather than
            // touching the nulled view references.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            target.imgToolbar = null;
            target.tvTitle = null;
            target.imgChoose = null;
            target.imgShare = null;
            target.imgDelete = null;
            target.imgMove = null;
            target.recyclerView = null;
            target.swipeRefreshLayout = null;
            target.animationLayout = null;
            target.animationView = null;
            target.tvConnectFail = null;
            target.checkbox_all_item = null;

            // Each listener is removed before its reference is dropped, so the view stops holding
            // a listener that points back to the target.
            viewToolImgBack.setOnClickListener(null);
            viewToolImgBack = null;
            viewImgChoose.setOnClickListener(null);
            viewImgChoose = null;
            viewDeleteScaleHistory.setOnClickListener(null);
            viewDeleteScaleHistory = null;
            viewMoveScaleHistory.setOnClickListener(null);
            viewMoveScaleHistory = null;

            // Clearing target last is what makes the check above fire on a repeat call.
            this.target = null;
        }
    }
}
