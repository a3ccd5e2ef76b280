/*
 * Shows temperature readings as a vertical timeline followed by one extra footer row. getItemCount
 * adds the footer, and getItemViewType maps each position to the first, normal or footer layout.
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it with the
 * formatted temperature, a relative time and red or green circles. The setters replace the
 * readings, the unit or the footer's visibility and then ask for a full redraw. Binding the footer
 * notifies bindListener.
 */
package com.jalbebex.smartNursery.thermometer.views.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.util.DateUtil;
import com.jalbebex.smartNursery.thermometer.util.TemperatureUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileTimeLineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and switched on when creating and binding rows.
     */
    private static final int FIRST = 0;
    private static final int NORMAL = 1;
    private static final int LAST = 2;

    // Readings at or above this value are drawn with red circles
    private static final double THRESHOLD = 38.0;

    /**
     * setReadings stores the caller's list itself, so the list must not be null, because
     * getItemCount reads its size.
     */
    private List<EventItem> readings = new ArrayList<>();
    private boolean celsius = true;
    private boolean lastRowVisible = true;
    private OnLastItemBoundListener bindListener;

    public void setReadings(List<EventItem> readings) {
        this.readings = readings;
        notifyDataSetChanged();
    }

    /**
     * The choice is saved as 1 for Fahrenheit or 0 for Celsius under the given preference key
     * before the rows are redrawn.
     */
    public void setFahrenheit(boolean fahrenheit) {
        this.celsius = !fahrenheit;
        SharedPreferenceManager.getInstance().putInt2("audio_setting_temperature_unit", fahrenheit ? 1 : 0);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Unknown view types fall through to the normal row layout.
        switch (viewType){
            case FIRST:
                vh = new FirstRowHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.timeline_first_row_item, parent, false));
                break;
            case LAST:
                vh = new LastRowHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.timeline_last_row_item, parent, false));
                break;
            case NORMAL:
            default:
                vh = new NormalRowHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.timeline_normal_row_item, parent, false));
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type is recomputed from position, so the cast below always matches the holder
        // created for that type.
        switch (getItemViewType(position)) {
            case FIRST:
                EventItem reading = readings.get(position);
                // A value of 38.0 or more is hot, 37.9 is not. A value that cannot be parsed
                // throws NumberFormatException.
                boolean isHot = Double.parseDouble(reading.getValue()) >= THRESHOLD;
                FirstRowHolder firstRowHolder = (FirstRowHolder) holder;
                if (celsius) {
                    firstRowHolder.temp.setText(SmartNurseryApplication.getFormattedString(R.string.celsius_format, TemperatureUtils.formatDecimalString(
                            reading.getValue())));
                } else {
                    firstRowHolder.temp.setText(SmartNurseryApplication.getFormattedString(R.string.fahrenheit_format, TemperatureUtils.convertCelsiusStringToFahrenheit(reading
                            .getValue())));
                }
                // The timestamp is shown relative to now, so the text goes stale until the row is
                // bound again.
                firstRowHolder.time.setText(DateUtil.formatRelativeDateTime(AppContext.getContext(), reading.getTimeStamp()));
                if (isHot) {
                    firstRowHolder.midCircle.setBackgroundResource(R.drawable.icon_red_circle);
                    firstRowHolder.botCircle.setBackgroundResource(R.drawable.icon_red_circle);
                } else {
                    firstRowHolder.midCircle.setBackgroundResource(R.drawable.icon_green_circle);
                    firstRowHolder.botCircle.setBackgroundResource(R.drawable.icon_green_circle);
                }
                break;
            case LAST:
                // The footer stays in the item count when hidden. GONE only collapses its space.
                holder.itemView.setVisibility(lastRowVisible ? View.VISIBLE : View.GONE);
                break;
            case NORMAL:
            default:
                EventItem reading1 = readings.get(position);
                // Normal rows use the same hot test as the first row, so both colour the same way.
                boolean isHot1 = Double.parseDouble(reading1.getValue()) >= THRESHOLD;
                NormalRowHolder enterDetailViewHolder = (NormalRowHolder) holder;
                enterDetailViewHolder.temp.setText(SmartNurseryApplication.getFormattedString(R.string.celsius_format, TemperatureUtils.formatDecimalString(
                        reading1.getValue())));
                enterDetailViewHolder.time.setText(DateUtil.formatRelativeDateTime(AppContext.getContext(), reading1.getTimeStamp()));
                if (celsius) {
                    enterDetailViewHolder.temp.setText(SmartNurseryApplication.getFormattedString(R.string.celsius_format, TemperatureUtils.formatDecimalString(
                            reading1.getValue())));
                } else {
                    enterDetailViewHolder.temp.setText(SmartNurseryApplication.getFormattedString(R.string.fahrenheit_format, TemperatureUtils.convertCelsiusStringToFahrenheit(reading1
                            .getValue())));
                }
                if (isHot1) {
                    enterDetailViewHolder.midCircle.setBackgroundResource(R.drawable.icon_red_circle);
                    enterDetailViewHolder.botCircle.setBackgroundResource(R.drawable.icon_red_circle);
                } else {
                    enterDetailViewHolder.midCircle.setBackgroundResource(R.drawable.icon_green_circle);
                    enterDetailViewHolder.botCircle.setBackgroundResource(R.drawable.icon_green_circle);
                }
                break;
        }
        // Fires each time the footer is bound, including on every redraw that reaches it. With 5
        // readings that is position 5.
        if (position == getItemCount() - 1 && bindListener != null) {
            bindListener.onLastItemBound();
        }
    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer, so an empty list still yields 1 row.
        return readings.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The footer test comes first. With no readings, position 0 is LAST and readings.get is
        // never called. With 1 reading, position 0 is FIRST and position 1 is LAST.
        return position == getItemCount() - 1 ? LAST : position == 0 ? FIRST : NORMAL;
    }

    /**
     * Triggers a full redraw so the footer's visibility is applied on its next bind.
     */
    public void setLastRowVisible(boolean visible) {
        lastRowVisible = visible;
        notifyDataSetChanged();
    }

    /**
     * Holder for the top timeline row, whose fields are filled from its own row ids.
     */
    static class FirstRowHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.mid_circle_first_row)
        View midCircle;
        @BindView(R.id.bot_circle_first_row)
        View botCircle;
        @BindView(R.id.temperature_first_row)
        TextView temp;
        @BindView(R.id.time_first_row)
        TextView time;

        public FirstRowHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * Holder for rows after the first, with the same four fields as the first row but bound to the
     * normal-row ids.
     */
    static class NormalRowHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.mid_circle_normal_row)
        View midCircle;
        @BindView(R.id.bot_circle_normal_row)
        View botCircle;
        @BindView(R.id.temperature_normal_row)
        TextView temp;
        @BindView(R.id.time_normal_row)
        TextView time;

        public NormalRowHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

    /**
     * The footer holder binds no views. Only its visibility is changed.
     */
    static class LastRowHolder extends RecyclerView.ViewHolder {

        public LastRowHolder(View itemView) {
            super(itemView);
        }
    }
}
