/*
 * Feeds appointments to a RecyclerView as one row per appointment, in ascending start time. Rows
 * whose start falls in the same minute form a group: only the first row shows the time and only
 * the last shows a divider. bind works this out by comparing the group starts of neighbouring
 * positions through the groupPositions cache. Profiles supplied separately give each row its
 * avatar, and row and button taps reach the listener with the appointment and its position. Each
 * change to the list clears the cache, and each change to the list or the profiles redraws every
 * row.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.cloud.profile.model.response.ProfileData;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.views.priorityview.PriorityView;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppointmentsAdapter extends RecyclerView.Adapter<AppointmentsAdapter.ViewHolder> {

    private List<Appointment> appointments;
    private LayoutInflater inflater;
    private AppointmentItemListener listener;
    /**
     * Keyed by profile id; bind looks up each row's avatar here.
     */
    private Map<String, ProfileData> profilesById = new HashMap<>();
    /**
     * Maps a minute key to the first position getGroupStart was asked about in that minute; it is
     * valid only for the current list order.
     */
    private Map<String, Integer> groupPositions;

    public AppointmentsAdapter(Context context) {
        super();
        inflater = LayoutInflater.from(context);
        groupPositions = new HashMap<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_appointment, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return appointments != null ? appointments.size() : 0;
    }

    public void setAppointments(List<Appointment> appointments) {
        this.appointments = appointments;
        if (this.appointments != null) {
            // Sorts the caller's list in place, earliest first. A from time that fails to parse
            // counts as the moment of comparison, so such entries land among current times.
            Collections.sort(this.appointments, (lhs, rhs) -> {
                Date lDate = Util.parseDate(lhs.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                Date rDate = Util.parseDate(rhs.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");

                if (lDate == null) {
                    lDate = new Date();
                }

                if (rDate == null) {
                    rDate = new Date();
                }

                return lDate.getTime() == rDate.getTime() ? 0 : (lDate.getTime() > rDate.getTime() ? 1 : -1);
            });
        }
        // Cached group starts refer to old positions and must be rebuilt.
        groupPositions.clear();

        notifyDataSetChanged();
    }



    public boolean removeAt(int position) {
        if (appointments != null && position >= 0 && position < getItemCount()) {

            appointments.remove(position);
            groupPositions.clear();
            notifyDataSetChanged();
            return true;
        }

        return false;
    }

    public boolean removeAppointment(Appointment appointment) {
        if (appointments != null && appointment != null) {
            // List.remove uses Appointment.equals, so the first entry with the same id is removed;
            // the result is true even when nothing matched.
            appointments.remove(appointment);
            groupPositions.clear();
            notifyDataSetChanged();

            return true;
        }

        return false;
    }

    public Appointment getAppointment(int index) {
        return appointments != null && index >= 0 && index < getItemCount() ? appointments.get(index) : null;
    }

    private int getGroupStart(int position) {
        // Out-of-range positions return themselves, e.g. -1 for the row before the first and
        // getItemCount() after the last, so they never match a real group start.
        if (position >= 0 && position < getItemCount()) {
            Appointment appoint = getAppointment(position);
            // we group appointment per minute
            Date appointDate = Util.parseDate(appoint.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            if (appointDate == null) {
                appointDate = new Date();
            }

            // Minute precision: 09:30:10 and 09:30:50 share one key, while 09:31:00 gets another.
            String groupKey = Util.formatDate(appointDate, "yyyy.MM.dd.HH.mm");

            Integer start = groupPositions.get(groupKey);
            if (start == null) {
                // The first position asked about becomes the group start, and later positions in
                // that minute reuse it.
                groupPositions.put(groupKey, position);
                start = position;
            }

            return start;
        }

        return position;
    }

    public void setProfiles(List<ProfileData> profiles) {
        profilesById.clear();
        if (profiles != null) {
            // Changes the caller's list as well as leaving that profile out of the map.
            removeAccountProfile(profiles);
            for (ProfileData prof : profiles) {
                // With duplicate ids the later profile wins.
                profilesById.put(prof.getId(), prof);
            }

        }

        notifyDataSetChanged();
    }

    // Removes the last profile flagged as the account's own profile
    private void removeAccountProfile(List<ProfileData> profiles) {
        ProfileData _selectedProf = null;
        for (ProfileData data : profiles) {
            HashMap<String, String> settings = data.getProfileSettings();
            // A flag that is not numeric makes Integer.valueOf throw NumberFormatException.
            if (settings != null
                    && !TextUtils.isEmpty(settings
                    .get("IS_ACCOUNT_PROFILE"))
                    && Integer
                    .valueOf(settings
                            .get("IS_ACCOUNT_PROFILE")) == 1) {
                _selectedProf = data;
            }
        }

        if (_selectedProf != null) {
            AppLog.debug("Appointments", "Remove user name: "
                    + _selectedProf.getName());
            profiles.remove(_selectedProf);
        }
    }

    public void setListener(AppointmentItemListener listener) {
        this.listener = listener;
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.tv_name)
        TextView tvName;

        @BindView(R.id.imv_state)
        ImageView imvState;

        @BindView(R.id.tv_location)
        TextView tvLocation;

        @BindView(R.id.tv_appointment_time)
        TextView tvTime;

        @BindView(R.id.view_appointment_divider)
        View divider;

        @BindView(R.id.imv_profile_avatar)
        ImageView imvAvatar;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(v -> {
                int pos = getAdapterPosition();
                if (listener != null) {
                    // getAppointment returns null for an out-of-range position, so the listener
                    // may receive null. Listeners open the editor in onAppointmentDeleted and
                    // confirm a delete in onAppointmentSelected, so a row tap edits.
                    listener.onAppointmentDeleted(getAppointment(pos), pos);
                }
            });
        }

        public void bind(int position) {
            Appointment appoint = getAppointment(position);
            if (appoint != null) {

                RecyclerView.LayoutParams itemLayout = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                // The last row gets a larger bottom margin, leaving space below the list's end;
                // rows are recycled, so the margin is set again on every bind.
                if (position == AppointmentsAdapter.this.getItemCount() - 1) {
                    itemLayout.bottomMargin = (int) Util.dpToPx(90.0F);
                } else {
                    itemLayout.bottomMargin = (int) Util.dpToPx(5.0F);
                }
                itemView.setLayoutParams(itemLayout);

                tvName.setText(appoint.getTitle());
                tvLocation.setText(String.format("%1$s :   %2$s", inflater.getContext().getString(R.string.location), appoint.getLocation()));

                Date appointDate = Util.parseDate(appoint.getFromTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                // A stored value of 1 selects 24-hour display; anything else, including the
                // default 0, gives 12-hour time with AM/PM.
                boolean is24Hour = SharedPreferenceManager.getInstance().getInt("time_format", 0) == 1;
                String time = Util.formatDate(appointDate, is24Hour ? "HH:mm" : "hh:mm a");
                tvTime.setText(time.toUpperCase());

                // Priority index 0..2 maps to icon index 1..3.
                setPriorityIcon(appoint.getPriorityIndex() + 1);

                // Example: rows 0 and 1 at 09:30 and row 2 at 09:45 give starts 0, 0 and 2. Row 1
                // hides its time and row 0 hides its divider, while rows 1 and 2 show their
                // dividers. Row 0 always shows its time because the start for -1 is -1.
                boolean onHour = getGroupStart(position) == getGroupStart(position - 1);
                tvTime.setVisibility(onHour ? View.GONE : View.VISIBLE);
                boolean onDiff = getGroupStart(position) == getGroupStart(position + 1);
                divider.setVisibility(onDiff ? View.GONE : View.VISIBLE);

                // Uses the first profile id only, since a row has a single avatar view.
                ProfileData prof = profilesById.get(appoint.getProfileId());
                if (prof != null) {
                    // Falls back to the default image when the profile is unknown or has no
                    // picture, so a recycled row never keeps an earlier avatar.
                    if (!TextUtils.isEmpty(prof.getPicturePath())) {
                        SmartNurseryApplication.loadImage(prof.getPicturePath(), imvAvatar, R.drawable.babydefaultimage);
                    } else {
                        imvAvatar.setImageResource(R.drawable.babydefaultimage);
                    }
                } else {
                    imvAvatar.setImageResource(R.drawable.babydefaultimage);
                }
            }
        }

        private void setPriorityIcon(int index) {
            int resId = PriorityView.getIconResource(index);
            imvState.setImageResource(resId);
        }

        @OnClick
        void onClickDel() {
            if (listener != null) {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) while the adapter is
                // updating, in which case the listener receives null.
                int pos = getAdapterPosition();
                listener.onAppointmentSelected(getAppointment(pos), pos);
            }
        }

        @OnClick
        void onClickEdit() {
            if (listener != null) {
                int pos = getAdapterPosition();
                listener.onAppointmentDeleted(getAppointment(pos), pos);
            }
        }

    }


}
