/*
 * The adapter keeps its own copy of the recordings and the index of the highlighted row. setItems
 * resets that index, removeItem shifts it so it stays on the same recording, and setSelected moves
 * it. Each bind asks SongDatabase whether the recording's file name is already on the device.
 * Holder clicks are turned into listener calls using the row's current adapter position.
 */
package com.jalbebex.smartNursery.audioMonitoring.audiorecord;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.service.p2p.ParamParser;
import com.jalbebex.smartNursery.songs.SongDatabase;
import com.jalbebex.smartnursery.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of saved recordings. A tap reports onItemClick, a long press onItemLongClick, and the
 * delete and edit icons report onPositionChanged with action 0 (delete) or 1 (rename). The
 * selected row (the one playing) is highlighted. The transfer icon marks a recording that is
 * being transferred or is already on the device.
 */
public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.RecordingHolder> {
    /**
     * Media type under which recording file names are looked up in SongDatabase.hasSong.
     */
    private static final int MODE_RECORDING = 20;

    private final Context context;
    /**
     * Null when no regId was given, which makes isOnDevice false for every row.
     */
    private final String deviceId;
    private final List<RecordingInfo> items = new ArrayList<>();
    private OnItemActionListener listener;
    /**
     * Index into items, or -1 for no highlighted row.
     */
    private int selected = -1;

    /**
     * @param regId the device recordings are transferred to; may be null
     */
    public RecordingAdapter(Context context, String regId) {
        this.context = context;
        this.deviceId = regId != null ? ParamParser.extractId(regId) : null;
    }

    public void setListener(OnItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * The entries are copied, so later changes to the caller's list do not reach the adapter; null
     * gives an empty list. The highlight is cleared because old positions no longer apply.
     */
    public void setItems(List<RecordingInfo> list) {
        items.clear();
        if (list != null) {
            items.addAll(list);
        }
        selected = -1;
        notifyDataSetChanged();
    }

    /**
     * Returns the backing list itself, not a copy; after changing it the caller must call refresh
     * for the rows to update.
     */
    public List<RecordingInfo> getItems() {
        return items;
    }

    public RecordingInfo getItem(int position) {
        return items.get(position);
    }

    public int getCount() {
        return items.size();
    }

    /**
     * indexOf relies on equals, which RecordingInfo does not override, so only the same instance
     * is found. Example: with selected 3, removing position 1 makes selected 2, still the same
     * recording; removing the selected row clears the highlight.
     */
    public void removeItem(RecordingInfo record) {
        int position = items.indexOf(record);
        if (position >= 0) {
            items.remove(position);
            if (selected == position) {
                selected = -1;
            } else if (selected > position) {
                selected--;
            }
            notifyItemRemoved(position);
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Highlights the row at position; -1 clears the highlight.
     */
    public void setSelected(int position) {
        // A full rebind redraws both the previously highlighted row and the new one.
        selected = position;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecordingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_recording, parent, false);
        return new RecordingHolder(view);
    }

    @Override
    public void onBindViewHolder(RecordingHolder holder, int position) {
        RecordingInfo record = items.get(position);
        holder.nameText.setText(record.getName());
        holder.dateText.setText(record.getCreatedAt());
        holder.iconImage.setImageResource(R.drawable.ic_record_default);
        holder.statusImage.setImageResource(R.drawable.transfer_recording);
        // The icon shows for status 1 or when the device already lists this file name.
        holder.statusImage.setVisibility(record.getStatus() == 1 || isOnDevice(record) ? View.VISIBLE : View.INVISIBLE);
        holder.editImage.setImageResource(R.drawable.edit_recording);
        holder.deleteImage.setImageResource(R.drawable.delete_recording);
        // Both branches set a background because a recycled holder keeps the one from its previous
        // row.
        holder.itemView.setBackgroundResource(position == selected ? R.color.audio_record_header_row_background : R.color.transparent);
    }

    private boolean isOnDevice(RecordingInfo record) {
        if (deviceId == null || record.getFilePath() == null) {
            return false;
        }
        // Only the file name is matched, not the directory on the phone.
        String fileName = new File(record.getFilePath()).getName();
        return SongDatabase.getInstance().hasSong(deviceId, MODE_RECORDING, fileName);
    }

    class RecordingHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final ImageView iconImage;
        final TextView nameText;
        final TextView dateText;
        final ImageView statusImage;
        final ImageView editImage;
        final ImageView deleteImage;

        RecordingHolder(View itemView) {
            super(itemView);
            iconImage = (ImageView) itemView.findViewById(R.id.item_recording_imv_icon);
            nameText = (TextView) itemView.findViewById(R.id.item_recording_tv_name);
            dateText = (TextView) itemView.findViewById(R.id.item_recording_tv_date);
            statusImage = (ImageView) itemView.findViewById(R.id.item_recording_imv_status);
            editImage = (ImageView) itemView.findViewById(R.id.item_recording_imv_edit);
            deleteImage = (ImageView) itemView.findViewById(R.id.item_recording_imv_delete);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            editImage.setOnClickListener(this);
            deleteImage.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION occurs while the row is being removed or laid out, and such clicks are
            // dropped.
            int position = getAdapterPosition();
            if (listener == null || position == RecyclerView.NO_POSITION) {
                return;
            }
            // The edit and delete icons have their own click listener, so tapping them does not
            // also count as a row tap.
            if (view == deleteImage) {
                listener.onPositionChanged(position, 0);
            } else if (view == editImage) {
                listener.onPositionChanged(position, 1);
            } else {
                listener.onItemClick(view, position);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            int position = getAdapterPosition();
            if (listener == null || position == RecyclerView.NO_POSITION) {
                return false;
            }
            listener.onItemLongClick(view, position);
            // Returning true consumes the long press, so no row click follows it.
            return true;
        }
    }
}
