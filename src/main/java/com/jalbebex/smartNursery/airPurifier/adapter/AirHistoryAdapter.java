/*
 * Feeds AirQualityData records to a RecyclerView grid. setItems replaces the held list and
 * refreshes, and onCreateViewHolder inflates one item layout per holder. Each holder's bind copies
 * the record at its position into a three-part status bar, a level label, and day and month texts.
 */
package com.jalbebex.smartNursery.airPurifier.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalbebex.smartNursery.airPurifier.status.AirQualityData;
import com.jalbebex.smartNursery.airPurifier.view.AirQualityHistoryView;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

public class AirHistoryAdapter extends RecyclerView.Adapter<AirHistoryAdapter.HistoryViewHolder> {
    private LayoutInflater inflater;
    /**
     * The adapter's own list. Callers' lists are copied in, so later edits to them do not show
     * until setItems runs again.
     */
    private List<AirQualityData> items = new ArrayList<>();

    public AirHistoryAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<AirQualityData> items) {
        this.items.clear();
        // A null argument just leaves the list empty.
        if (items != null) {
            this.items.addAll(items);
        }
        // Full refresh, because the whole list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated against the parent without attaching it, so the layout params apply while
        // RecyclerView adds the view itself.
        return new HistoryViewHolder(inflater.inflate(R.layout.item_air_quality_history, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {

        private AirQualityHistoryView statusBar;
        private TextView dayText;
        private TextView monthText;
        private TextView statusText;

        public HistoryViewHolder(View itemView) {
            super(itemView);
            statusBar = (AirQualityHistoryView) itemView.findViewById(R.id.item_air_history_status_bar);
            dayText = (TextView) itemView.findViewById(R.id.item_air_history_tv_day);
            monthText = (TextView) itemView.findViewById(R.id.item_air_history_tv_month);
            statusText = (TextView) itemView.findViewById(R.id.item_air_history_tv_status);
        }

        public void bind(int position) {
            // The position comes from onBindViewHolder and indexes the same list that getItemCount
            // counts.
            AirQualityData record = items.get(position);
            statusBar.setBadPercent(record.getBadPercent());
            statusBar.setGoodPercent(record.getGoodPercent());
            statusBar.setModeratePercent(record.getModeratePercent());
            statusText.setText(record.getLevelLabel(inflater.getContext()));
            dayText.setText(record.getDayText());
            monthText.setText(record.getMonthText());
            // Days without data are shown faded
            if (record.isEmpty()) {
                // Alpha is set in both branches because holders are reused, and without the else a
                // recycled row could stay faded.
                this.itemView.setAlpha(0.6f);
            } else {
                this.itemView.setAlpha(1.0f);
            }
        }
    }

}
