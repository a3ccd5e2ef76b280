/*
 * Shows a list of sound events, one row each. onCreateViewHolder inflates a row and wraps it in a
 * SoundLogViewHolder, and onBindViewHolder fills that row's title and time from the event at the
 * same position. updateEvents replaces the event list and clearEvents empties it. Both then call
 * notifyDataSetChanged so the rows are redrawn.
 */
package com.jalbebex.smartNursery.audioMonitoring.soundLog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartNursery.utils.TimeFormatter;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SoundLogAdapter extends SelectableAdapter<SoundLogViewHolder> {

    private SoundLogCallback listener;

    private Context context;

    private ArrayList<Event> events = new ArrayList<>();

    @Override
    public void onBindViewHolder(SoundLogViewHolder holder, int position) {
        // Holders are reused, so the event stored here is overwritten on every bind.
        holder.event = events.get(position);
        String value = holder.event.getValue();
        // event value 60 marks a detected sound
        if (String.valueOf(60).equals(value)) {
            holder.titleView.setText(R.string.sound_detected);
        } else {
            holder.titleView.setText("N/A");
        }
        // The at_time string acts as a format pattern, and the formatted timestamp is its one
        // argument.
        holder.timeView.setText(String.format(context.getString(R.string.at_time), TimeFormatter.formatTime(holder.event.getTimeStamp())));
    }

    @Override
    public SoundLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_sound_log_event, parent, false);

        return new SoundLogViewHolder(v);
    }

    public SoundLogAdapter(Context context, ArrayList<Event> listSounds, SoundLogCallback listener){
        this.context = context;
        // The list is stored by reference, so clearEvents empties the caller's list as well.
        this.events = listSounds;
        this.listener = listener;
    }

    public void updateEvents(ArrayList<Event> events){
        // An empty list is ignored and the old rows stay, so clearEvents is the only way to empty
        // the view.
        if(events.size() > 0){
            this.events = events;
            notifyDataSetChanged();
        }
    }

    public void clearEvents(){
        events.clear();
        notifyDataSetChanged();
    }

    private DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZ");

    @Override
    public long getItemId(int position) {
        // Row ids come from the event's hashCode, so they are only as distinct as that hash.
        return events.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return events.size();
    }
}
