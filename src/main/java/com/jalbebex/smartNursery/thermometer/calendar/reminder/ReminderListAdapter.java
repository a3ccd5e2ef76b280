/*
 * Backs a RecyclerView list of reminders and keeps them sorted so still-running reminders come
 * before finished ones and newer start times before older ones. Callers replace the list with
 * setReminders or change it with addReminder, updateReminder, removeReminder and removeAt, which
 * notify the view when they change it. Each row shows the name, start time and date, the repeat
 * count, and an active or finished icon. Row, edit and delete taps are forwarded with the reminder
 * and its position to the ReminderItemListener.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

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
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ReminderListAdapter extends RecyclerView.Adapter<ReminderListAdapter.ViewHolder> {
    /**
     * May stay null until the first setReminders or addReminder, and every accessor treats null as
     * empty; setReminders keeps the caller's list object, so the adapter sorts and edits that list
     * in place.
     */
    private List<Reminder> reminders;
    private LayoutInflater inflater;
    private ReminderItemListener actionListener;

    public ReminderListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_reminder, parent, false));
    }

    @Override
    public void onBindViewHolder(ReminderListAdapter.ViewHolder holder, int position) {
        holder.bindReminder(getReminder(position), position);
    }

    @Override
    public int getItemCount() {
        return reminders != null ? reminders.size() : 0;
    }

    public void setReminders(List<Reminder> reminders) {
        this.reminders = reminders;
        sortReminders();
        notifyDataSetChanged();
    }

    /**
     * Found with indexOf, so it relies on Reminder.equals; a reminder not in the list gives -1,
     * and removeAt then returns false.
     */
    public boolean removeReminder(Reminder reminder) {
        if (reminders == null)
            return false;
        int index = reminders.indexOf(reminder);
        return removeAt(index);
    }

    public boolean removeAt(int index) {
        // Sends a single-item removal notice, unlike the other changes, which re-sort and refresh
        // the whole list.
        if (reminders != null && index >= 0 && index < getItemCount()) {
            reminders.remove(index);
            notifyItemRemoved(index);
            return true;
        }
        return false;
    }

    public void addReminder(Reminder reminder) {
        if (reminder != null) {
            if (reminders == null)
                reminders = new ArrayList<>();
            reminders.add(reminder);
            sortReminders();
            notifyDataSetChanged();
        }
    }

    public Reminder getReminder(int index) {
        // Null for out-of-range positions, including the -1 NO_POSITION that getAdapterPosition
        // returns for a row being removed.
        return reminders != null && index >= 0 && index < getItemCount() ? reminders.get(index) : null;
    }

    /**
     * Returns -1 for null; when the reminder replaced an equal entry it returns the new index
     * after re-sorting, and when it was added instead it returns 0, whatever position sorting gave
     * it.
     */
    public int updateReminder(Reminder reminder) {
        if (reminder == null)
            return -1;
        if (reminders == null) {
            addReminder(reminder);
        }
        else {
            int index = reminders.indexOf(reminder);
            if (index < 0)
                addReminder(reminder);
            else {
                // Removal and re-insertion at the same index put the new object in place of the
                // old equal one before sorting moves it.
                reminders.remove(index);
                reminders.add(index, reminder);
                sortReminders();
                notifyDataSetChanged();
                return reminders.indexOf(reminder);
            }
        }
        return 0;
    }

    // Reminders still running come first, otherwise the later start time comes first
    private void sortReminders() {
        if (reminders != null)
            Collections.sort(reminders, (o1, o2) -> {
                // Unparseable start times sort last: if o1 fails, the result is 1 when o2 parses
                // and 0 when both fail; if only o2 fails, the result is -1.
                Date date1 = Util.parseDate(o1.getReminderStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                if (date1 != null) {
                    Date date2 = Util.parseDate(o2.getReminderStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                    if (date2 != null) {
                        // A reminder ends at its start plus times × frequency hours, or at the
                        // start itself when frequency is 0 or less; e.g. a start of 08:00 with
                        // times 3 and frequency 4 ends at 20:00.
                        int hour1 = 0, hour2 = 0;
                        if (o1.getFrequency() > 0)
                            hour1 = o1.getTimes() * o1.getFrequency();
                        if (o2.getFrequency() > 0)
                            hour2 = o2.getTimes() * o2.getFrequency();
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date1);
                        if (hour1 > 0)
                            calendar.add(Calendar.HOUR, hour1);
                        long timeInMillis1 = calendar.getTimeInMillis();
                        calendar.setTime(date2);
                        if (hour2 > 0)
                            calendar.add(Calendar.HOUR, hour2);
                        long timeInMillis2 = calendar.getTimeInMillis();
                        long now = System.currentTimeMillis();
                        // When exactly one has ended, the one still running goes first; when both
                        // are running or both have ended, the later start time goes first.
                        if (timeInMillis1 > now && timeInMillis2 < now)
                            return -1;
                        if (timeInMillis2 > now && timeInMillis1 < now)
                            return 1;
                        return Long.compare(date2.getTime(), date1.getTime());
                    } else
                        return -1;
                }
                return Util.parseDate(o2.getReminderStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ") == null ? 0 : 1;
            });
    }

    public void setListener(ReminderItemListener listener) {
        this.actionListener = listener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.tv_name)
        TextView tvName;
        @BindView(R.id.imv_state)
        ImageView imvState;
        @BindView(R.id.tv_time_value)
        TextView tvTime;
        @BindView(R.id.tv_date_value)
        TextView tvDate;
        @BindView(R.id.tv_repeat_value)
        TextView tvRepeat;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            // Whole-row taps and the edit button both report onReminderClick; the position is read
            // at tap time, so it reflects changes made since binding.
            itemView.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (actionListener != null)
                    actionListener.onReminderClick(getReminder(pos), pos);
            });
        }

        @OnClick(R.id.btn_delete)
        void onClickDel() {
            if (actionListener != null) {
                int pos = getAdapterPosition();
                actionListener.onReminderDelete(getReminder(pos), pos);
            }
        }

        @OnClick(R.id.btn_edit)
        void onClickEdit() {
            if (actionListener != null) {
                int pos = getAdapterPosition();
                actionListener.onReminderClick(getReminder(pos), pos);
            }
        }

        public void bindReminder(Reminder reminder, int position) {
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            // The last row gets a 90 dp bottom margin and the others 5 dp; since the margin
            // depends on position, it is set again on every bind.
            if (position == getItemCount() - 1) {
                params.bottomMargin = (int) Util.dpToPx(90f);
            } else {
                params.bottomMargin = (int) Util.dpToPx(5f);
            }
            itemView.setLayoutParams(params);
            tvName.setText(reminder.getReminderName());
            Date date = Util.parseDate(reminder.getReminderStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            // A start time that fails to parse is shown as the current date and time.
            if (date == null)
                date = new Date();
            int format = SharedPreferenceManager.getInstance().getInt("time_format", 0);
            // time_format 1 gives 24-hour text, anything else 12-hour, lower-cased here, e.g.
            // 08:05 pm.
            tvTime.setText(Util.formatDate(date, format == 1 ? "HH:mm" : "hh:mm a").toLowerCase());
            tvDate.setText(Util.formatDate(date, "dd/MM/yyyy"));
            // Frequency 0 or less reads as only once; otherwise the repeat text shows the times
            // count.
            String repeat = inflater.getContext().getString(R.string.only_once);
            int hour = 0;
            if (reminder.getFrequency() > 0) {
                repeat = inflater.getContext().getString(R.string.times, reminder.getTimes());
                hour = reminder.getTimes() * reminder.getFrequency();
            }
            tvRepeat.setText(repeat);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            if (hour > 0)
                calendar.add(Calendar.HOUR, hour);
            long time = calendar.getTimeInMillis();
            // The active icon shows while the end time, computed as in sortReminders, is still in
            // the future.
            if (time > System.currentTimeMillis())
                imvState.setImageResource(R.drawable.online_dashboard_drawable);
            else
                imvState.setImageResource(R.drawable.offline_drawable);
        }
    }
}
