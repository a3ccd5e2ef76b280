/*
 * Adapts a list of appointments to scheduler rows showing title, location, time range, date and a
 * priority icon, each with delete and edit buttons. The list reference comes from setAppointments
 * and is edited in place, so whoever passed it sees every insert, removal and update. Row buttons
 * are forwarded to the AppointmentItemListener set through setActionListener, and taps do nothing
 * while none is set. ViewHolder reads the enclosing adapter's list through getAppointment, which
 * returns null for any position outside it.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.Appointment;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.AppointmentItemListener;
import com.jalbebex.smartNursery.thermometer.views.priorityview.PriorityView;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SchedulersAdapter extends RecyclerView.Adapter {
    private List<Appointment> appointments;
    private AppointmentItemListener actionListener;
    private LayoutInflater inflater;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemHolder((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public SchedulersAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public ViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_scheduler, parent, false));
    }

    public void bindItemHolder(ViewHolder viewHolder, int position) {
        viewHolder.bindData(position);
    }

    @Override
    public int getItemCount() {
        // A null list, as before setAppointments is first called, counts as empty.
        return appointments != null ? appointments.size() : 0;
    }

    public void setAppointments(List<Appointment> appointments) {
        this.appointments = appointments;
        // Redraws every row because the whole list may have changed.
        notifyDataSetChanged();
    }

    /**
     * Returns true only for a position inside the list; -1 and stale positions are ignored.
     */
    public boolean removeAt(int position) {
        boolean ret = false;
        if (appointments != null && position >= 0 && position < getItemCount()) {
            appointments.remove(position);
            notifyItemRemoved(position);
            return true;
        }
        return ret;
    }

    public void addAppointment(Appointment appointment) {
        if (appointment != null) {
            if (appointments == null) {
                appointments = new ArrayList<>();
            }

            // New appointments go to the top at position 0, and a null list is created first so
            // the first insert works.
            appointments.add(0, appointment);
            notifyItemInserted(0);
        }
    }

    public Appointment getAppointment(int position) {
        Appointment ret = null;
        // Out-of-range positions, including RecyclerView.NO_POSITION (-1) from getAdapterPosition,
        // give null instead of throwing.
        if (appointments != null && position >= 0 && position < getItemCount()) {
            ret = appointments.get(position);
        }

        return ret;
    }

    public void updateAppointment(Appointment appointment) {
        if (appointment != null) {
            if (appointments == null) {
                addAppointment(appointment);
            } else {
                // Matching uses equals: a found item is replaced in the same slot, and anything
                // else is inserted at the top through addAppointment.
                int pos = appointments.indexOf(appointment);
                if (pos < 0) {
                    addAppointment(appointment);
                } else {
                    appointments.remove(pos);
                    appointments.add(pos, appointment);
                    notifyItemChanged(pos);
                }
            }
        }
    }

    public void setActionListener(AppointmentItemListener actionListener) {
        this.actionListener = actionListener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.imv_state)
        ImageView imvState;
        @BindView(R.id.tv_name)
        TextView tvName;
        @BindView(R.id.tv_time_value)
        TextView tvTime;
        @BindView(R.id.tv_date_value)
        TextView tvDate;
        @BindView(R.id.tv_location_value)
        TextView tvLocation;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        public void bindData(int position) {
            Appointment appt = getAppointment(position);
            if (appt != null) {
                // Extra bottom space under the last item
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                if (position == (getItemCount() - 1)) {
                    lp.bottomMargin = (int) Util.dpToPx(90);
                } else {
                    lp.bottomMargin = (int) Util.dpToPx(5);
                }
                itemView.setLayoutParams(lp);
                tvName.setText(appt.getTitle());
                tvLocation.setText(appt.getLocation());
                // Both times are parsed with the same ISO-style pattern, which includes
                // milliseconds and a zone offset.
                Date fromDT = Util.parseDate(appt.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                Date toDT = Util.parseDate(appt.getToTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                // A time_format of 1 selects 24-hour output, and any other value, including the
                // default 0, uses 12-hour. In an English locale a 14:05 to 15:30 slot shows as
                // 14.05 - 15.30 or, after lowercasing, 02.05 pm - 03.30 pm.
                boolean is24hFmt = SharedPreferenceManager.getInstance().getInt("time_format", 0) == 1;
                String timeFmt = is24hFmt ? "HH.mm" : "hh.mm a";
                StringBuilder sb = new StringBuilder();
                sb.append(Util.formatDate(fromDT, timeFmt))
                        .append(" - ")
                        .append(Util.formatDate(toDT, timeFmt));
                tvTime.setText(sb.toString().toLowerCase());

                // Only the start day is shown as the date.
                String dateVal = Util.formatDate(fromDT, "dd/MM/yyyy");
                tvDate.setText(dateVal);
                // The icon lookup is one-based: priority index 0 is passed as 1.
                setStateIcon(appt.getPriorityIndex() + 1);
            }
        }

        private void setStateIcon(int state) {
            imvState.setImageResource(PriorityView.getPriorityIcon(state));
        }

        @OnClick(R.id.btn_delete)
        void onClickDel() {
            if (actionListener != null) {
                // The position is read at tap time, so removals made since binding are taken into
                // account.
                final int pos = getAdapterPosition();
                actionListener.onAppointmentSelected(getAppointment(pos), pos);
            }
        }

        @OnClick(R.id.btn_edit)
        void onClickEdit() {
            if (actionListener != null) {
                final int pos = getAdapterPosition();
                // The edit button reports through onAppointmentDeleted, which
                // SchedulerListFragment answers by calling openAddAppointment with this
                // appointment.
                actionListener.onAppointmentDeleted(getAppointment(pos), pos);
            }
        }
    }
}
