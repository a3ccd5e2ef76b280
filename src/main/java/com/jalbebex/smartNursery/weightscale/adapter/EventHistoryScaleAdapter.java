package com.jalbebex.smartNursery.weightscale.adapter;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.smartNursery.thermometer.util.DateFormatUtils;
import com.jalbebex.smartNursery.utils.WeightConverter;
import com.jalbebex.smartnursery.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Lists scale events with weight, unit label and time, and tracks checked rows by adapter
 * position.
 */
public class EventHistoryScaleAdapter extends RecyclerView.Adapter<EventHistoryScaleAdapter.ViewHolder> {

    private List<EventItem> items = new ArrayList<>();
    private static Context context;
    private String unit = "";
    /**
     * Keys are adapter positions, not event ids; a missing key and false both mean unchecked.
     */
    private Map<Integer, Boolean> checkedStates = new HashMap<>();
    private NumberFormat numberFormat;

    private String tag = "EventHistoryScaleAdapter";

    public EventHistoryScaleAdapter(Context context, String unit) {
        this.context = context;
        this.unit = unit;
        // The English locale keeps a dot as the decimal separator on any device, and the fixed two
        // fraction digits turn 3.5 into "3.50".
        numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);

    }

    public void setListener(ItemCheckListener listener) {
        this.listener = listener;
    }

    public void setItems(List<EventItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    private static ItemCheckListener listener;


    public void clearSelection() {
        checkedStates.clear();
        notifyDataSetChanged();
    }

    /**
     * Clearing first means false leaves every row unchecked, while true marks positions 0 through
     * size-1.
     */
    public void selectAll(Boolean isCheck) {
        checkedStates.clear();
        if (isCheck) {
            for (int i = 0; i < items.size(); i++) {
                checkedStates.put(i, true);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live map rather than a copy, so a caller's changes show on the next bind.
     */
    public Map<Integer, Boolean> getCheckedStates() {
        return checkedStates;
    }


    /**
     * Called when RecyclerView needs a new {@link ViewHolder} of the given type to represent
     * an item.
     *
     * @param parent   The ViewGroup into which the new View will be added.
     * @param viewType The view type of the new View.
     * @return A new ViewHolder that holds a View of the given view type.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_detail_scale, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Called by RecyclerView to display the data at the specified position.
     *
     * @param holder   The ViewHolder which should be updated to represent the contents of the
     *                 item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        final EventItem item = items.get(position);
        // Only exact "LB" and "STLB" match; null or any other code falls through to kilograms.
        if (unit != null && unit.equals("LB")) {
            holder.tvWeight.setText(WeightConverter.getInstance().formatPounds(item.getValue()));
            holder.tvUnit.setText("lb");

        } else if (unit != null && unit.equals("STLB")) {
            // The first element prints as a double and the second with two decimals, so {2.0, 3.5}
            // shows as "2.0:3.50".
            double st[] = WeightConverter.getInstance().toStonesAndPounds(item.getValue());
            holder.tvWeight.setText(st[0] + ":" + numberFormat.format(st[1]));
            holder.tvUnit.setText("stbl");
        } else {
            holder.tvWeight.setText((item.getValue()));
            holder.tvUnit.setText("Kg");
        }

        holder.tvTime.setText(DateFormatUtils.formatDate(item.getTimeStamp()));

        // No entry for this position counts as unchecked.
        final Boolean checked = checkedStates.get(position);
        if (checked != null && checked) {
            // Context.getDrawable(int) exists from API 21, so older versions skip setting the
            // background here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.imgDetailsScale.setBackground(context.getDrawable(R.drawable.checked));
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                holder.imgDetailsScale.setBackground(context.getDrawable(R.drawable.unchecked));
            }
        }
        // Flips the state (missing or false becomes true), hands the listener the adapter's own
        // map, then rebinds every row.
        holder.itemView.setOnClickListener(v -> {
            Boolean checked1 = checkedStates.get(position);
            checkedStates.put(position, checked1 == null || !checked1);
            listener.onCheckedChanged(position, checkedStates);
            notifyDataSetChanged();
        });


    }

    /**
     * Returns the total number of items in the data set held by the adapter.
     *
     * @return The total number of items in this adapter.
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.item_img_detail_scale)
        ImageView imgDetailsScale;
        @BindView(R.id.item_tv_weight_scale)
        TextView tvWeight;
        @BindView(R.id.item_tv_kg_scale)
        TextView tvUnit;
        @BindView(R.id.item_tv_time_scale)
        TextView tvTime;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }


    public interface ItemCheckListener {
        void onCheckedChanged(int position, Map<Integer, Boolean> checkedStates);
    }


}
