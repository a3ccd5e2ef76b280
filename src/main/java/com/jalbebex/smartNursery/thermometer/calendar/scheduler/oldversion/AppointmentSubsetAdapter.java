/*
 * Feeds a RecyclerView with a list of appointments, one row per item, showing a numbered title,
 * the location and the avatar of the profile each appointment belongs to. The adapter keeps the
 * caller's list reference and edits it in place, so removeAt and updateAppointment also change the
 * caller's list. createHolder inflates each row, and AppointmentViewHolder.bind fills it from the
 * enclosing adapter's list and inflater.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.Appointment;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartnursery.R;

import java.util.List;

public class AppointmentSubsetAdapter extends RecyclerView.Adapter {
    private List<Appointment> appointments;
    private LayoutInflater inflater;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns an AppointmentViewHolder
        // from createHolder.
        bindHolder((AppointmentViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public AppointmentSubsetAdapter(List<Appointment> appointments, LayoutInflater inflater) {
        this.appointments = appointments;
        this.inflater = inflater;
    }

    public AppointmentViewHolder createHolder(ViewGroup parent, int viewType) {
        return new AppointmentViewHolder(inflater.inflate(R.layout.item_subset_appointment, parent, false));
    }

    public void bindHolder(AppointmentViewHolder viewHolder, int position) {
        viewHolder.bind(position);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        return appointments != null ? appointments.size() : 0;
    }

    /**
     * Returns true only when position indexes an existing row; anything out of range, including
     * -1, leaves the list untouched and returns false.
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

    public void updateAppointment(Appointment appointment) {
        if (appointment != null) {
            // indexOf matches by equals, so the incoming object replaces the stored one in the
            // same slot; an appointment not found in the list is ignored rather than added.
            int pos = appointments.indexOf(appointment);
            if (pos >= 0) {
                appointments.remove(pos);
                appointments.add(pos, appointment);
                notifyItemChanged(pos);
            }
        }
    }

    class AppointmentViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, locationView;
        ImageView avatarView;

        public AppointmentViewHolder(View itemView) {
            super(itemView);
            avatarView = (ImageView) itemView.findViewById(R.id.imv_user_avatar);
            locationView = (TextView) itemView.findViewById(R.id.tv_location_value);
            nameView = (TextView) itemView.findViewById(R.id.tv_appt_name);
        }

        public void bind(int position) {
            Appointment curr = appointments.get(position);
            // The row number is one-based: position 0 is shown as 1, formatted together with the
            // title through the appt_name string.
            nameView.setText(inflater.getContext().getString(R.string.appt_name, position + 1, curr.getTitle()));
            locationView.setText(curr.getLocation());
            // The avatar comes from the stored profile matching the appointment's profile id; a
            // missing profile or an empty avatar path falls back to the placeholder, and that
            // branch also replaces any image left behind by a recycled row.
            ThermoProfile prof = ThermoProfileRepository.getProfileById(curr.getProfileId());
            if (prof != null && !TextUtils.isEmpty(prof.getAvatarPath())) {
                SmartNurseryApplication.loadImage(prof.getAvatarPath(), avatarView,
                        R.drawable.placeholder);
            } else {
                avatarView.setImageResource(R.drawable.placeholder);
            }
        }
    }
}
