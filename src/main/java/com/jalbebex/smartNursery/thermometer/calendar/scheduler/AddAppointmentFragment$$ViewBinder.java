/*
 * Binds AddAppointmentFragment's views for ButterKnife. bind returns a ViewBinding whose
 * constructor looks up each required view by id, stores it in the fragment's package-visible
 * fields, and attaches click listeners that forward to onClickDate, onClickStartTime,
 * onClickEndTime and clickChooseProfile. The binding keeps the target and the four clickable views
 * so that unbind can later null every bound field and detach those listeners. unbind works once
 * per binding; a second call throws because target has already been cleared.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.jalbebex.smartNursery.thermometer.views.CustomEditText;
import com.jalbebex.smartNursery.thermometer.views.priorityview.PriorityView;
import com.jalbebex.smartnursery.R;

public class AddAppointmentFragment$$ViewBinder<T extends com.jalbebex.smartNursery.thermometer.calendar.scheduler.AddAppointmentFragment>
        implements ViewBinder<T> {
    @Override
    public Unbinder bind(final Finder finder, final T target, Object source) {
        // Each bind call creates a new binding, and all lookups run at once in its constructor, so
        // source must already hold the inflated fragment_add_scheduler layout.
        return new com.jalbebex.smartNursery.thermometer.calendar.scheduler.AddAppointmentFragment$$ViewBinder
                .ViewBinding<T>(target, finder, source);
    }

    protected static class ViewBinding<T extends AddAppointmentFragment>
            implements Unbinder {
        /**
         * Cleared by unbind, and its null value is what marks this binding as already released.
         */
        protected T target;

        /**
         * This and the next three views are kept only so unbind can remove the click listeners set
         * on them.
         */
        private View viewDate;

        private View viewEndTime;

        private View viewStartTime;

        private View viewChooseProfile;

        protected ViewBinding(final T target, Finder finder, Object source) {
            this.target = target;

            // findRequiredViewAsType fails with the quoted description if the id is missing or the
            // view has another type, so the layout must contain every one of these ids.
            target.spnRepeatType = finder.findRequiredViewAsType(source, R.id.spn_repeat_type, "field 'spnRepeatType'", CustomEditText.class);
            target.priorityView = finder.findRequiredViewAsType(source, R.id.priority_view, "field 'priorityView'", PriorityView.class);
            target.edtName = finder.findRequiredViewAsType(source, R.id.edt_appt_name, "field 'edtName'", CustomEditText.class);
            target.edtLocation = finder.findRequiredViewAsType(source, R.id.edt_appt_location, "field 'edtLocation'", CustomEditText.class);
            target.tvRepeat = finder.findRequiredViewAsType(source, R.id.tv_repeat, "field 'tvRepeat'", TextView.class);
            // One lookup serves both the tvDate field and the click target, so the field and the
            // listener always refer to the same view.
            View view = finder.findRequiredView(source,
                    R.id.tv_date, "field 'tvDate' and method 'onClickDate'");
            target.tvDate = finder.castView(view,
                    R.id.tv_date, "field 'tvDate'");
            viewDate = view;
            // The debouncing listener ignores clicks that arrive in quick succession, so a double
            // tap does not open two date pickers.
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClickDate();
                }
            });
            view = finder.findRequiredView(source, R.id.tv_start_time, "field 'tvStartTime' and method 'onClickStartTime'");
            target.tvStartTime = finder.castView(view,
                    R.id.tv_start_time, "field 'tvStartTime'");
            viewStartTime = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClickStartTime();
                }
            });
            view = finder.findRequiredView(source, R.id.tv_end_time, "field 'tvEndTime' and method 'onClickEndTime'");
            target.tvEndTime = finder.castView(view,
                    R.id.tv_end_time, "field 'tvEndTime'");
            viewEndTime = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.onClickEndTime();
                }
            });
            target.rcvUser = finder.findRequiredViewAsType(source, R.id.rcv_profile_list, "field 'rcvUser'", RecyclerView.class);
            target.imvAvatar = finder.findRequiredViewAsType(source, R.id.imv_user_avatar, "field 'imvAvatar'", ImageView.class);
            target.tvUserName = finder.findRequiredViewAsType(source, R.id.tv_user_name, "field 'tvUserName'", TextView.class);
            target.imvDropDownProfile = finder.findRequiredViewAsType(source, R.id.imv_drop_down, "field 'imvDropDownProfile'", ImageView.class);
            target.imvChooseProfile = finder.findRequiredViewAsType(source, R.id.imv_choose_profile, "field 'imvChooseProfile'", ImageView.class);
            target.rdNoRepeat = finder.findRequiredViewAsType(source, R.id.dont_repeat_radio_button, "field 'rdNoRepeat'", RadioButton.class);
            target.rdRepeat = finder.findRequiredViewAsType(source, R.id.daily_radio_button, "field 'rdRepeat'", RadioButton.class);
            target.spnRepeatDate = finder.findRequiredViewAsType(source, R.id.spn_repeat_date, "field 'spnRepeatDate'", CustomEditText.class);
            // The profile chooser area is bound only for its click; no fragment field receives it.
            view = finder.findRequiredView(source, R.id.view_choose_profile, "method 'clickChooseProfile'");
            viewChooseProfile = view;
            view.setOnClickListener(new DebouncingOnClickListener() {
                @Override
                public void doClick(View v) {
                    target.clickChooseProfile();
                }
            });
        }

        @Override
        public void unbind() {
            T target = this.target;
            // A second unbind, or an unbind after the target was cleared, stops here instead of
            // touching null fields.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");

            target.spnRepeatType = null;
            target.priorityView = null;
            target.edtName = null;
            target.edtLocation = null;
            target.tvRepeat = null;
            target.tvDate = null;
            target.tvStartTime = null;
            target.tvEndTime = null;
            target.rcvUser = null;
            target.imvAvatar = null;
            target.tvUserName = null;
            target.imvDropDownProfile = null;
            target.imvChooseProfile = null;
            target.rdNoRepeat = null;
            target.rdRepeat = null;
            target.spnRepeatDate = null;

            // Clearing the listeners drops the anonymous listener objects, which hold a reference
            // to the fragment.
            viewDate.setOnClickListener(null);
            viewDate = null;
            viewStartTime.setOnClickListener(null);
            viewStartTime = null;
            viewEndTime.setOnClickListener(null);
            viewEndTime = null;
            viewChooseProfile.setOnClickListener(null);
            viewChooseProfile = null;

            // Cleared last, so the guard above trips on any later call.
            this.target = null;
        }
    }
}
