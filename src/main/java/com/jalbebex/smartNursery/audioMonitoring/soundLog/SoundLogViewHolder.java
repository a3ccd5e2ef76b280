/*
 * Holds the views of one sound-log row, looked up by id once when the holder is built, plus the
 * Event most recently bound to it.
 */
package com.jalbebex.smartNursery.audioMonitoring.soundLog;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartnursery.R;

public class SoundLogViewHolder extends RecyclerView.ViewHolder {

    public TextView titleView;

    public TextView timeView;

    public ImageView iconView;

    public View itemView;

    /**
     * Assigned by the adapter on each bind and null before the first one.
     */
    public Event event;

    public SoundLogViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        titleView = (TextView) itemView.findViewById(R.id.tv_sound_title);
        timeView = (TextView) itemView.findViewById(R.id.tv_sound_time);
        iconView = (ImageView) itemView.findViewById(R.id.iv_sound_log);
    }
}
