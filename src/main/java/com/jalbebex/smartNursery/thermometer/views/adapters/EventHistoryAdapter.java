/*
 * Lists temperature events with a checkbox on each row and adds one footer row at the end whose
 * visibility can be toggled. The item count is the number of items plus one. The last position
 * uses view type 1 for the footer, and every earlier position maps to the item at the same index.
 * Each temperature is stored as a Celsius string and shown in Fahrenheit or Celsius according to
 * the app setting. Its colour depends on a 38.0 threshold. Checking or unchecking a box adds or
 * removes that item in a selection list, which survives setItems unless cleared, and each change
 * is reported to the listener.
 */
package com.jalbebex.smartNursery.thermometer.views.adapters;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.util.DateUtil;
import com.jalbebex.smartNursery.thermometer.util.TemperatureUtils;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

public class EventHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private Context context;
  private List<EventItem> items = new ArrayList<>();
  private List<EventItem> selected = new ArrayList<>();
  /**
   * Read once when the adapter is created, so a later change of the unit setting does not reach an
   * existing adapter.
   */
  private boolean useFahrenheit = SmartNurseryApplication.isFahrenheit();
  private SelectionListener listener;
  private boolean lastRowVisible = true;
  private OnLastItemBoundListener endListener;

  public EventHistoryAdapter(Context context) {
    this.context = context;
  }

  /**
   * With clearSelection false the old selection is kept; rows show as checked only where the new
   * list holds items that contains() finds equal.
   */
  public void setItems(List<EventItem> items, boolean clearSelection) {
    this.items = items;
    if (clearSelection) {
      this.selected = new ArrayList<>();
    }
    notifyDataSetChanged();
  }

  @Override
  public int getItemViewType(int position) {
    // The extra last position is the timeline footer row
    if (position == getItemCount() - 1) {
      // With three items the count is 4, so positions 0 to 2 are events and position 3 is the
      // footer.
      return 1;
    }
    return 0;
  }

  public void setListener(SelectionListener listener) {
    this.listener = listener;
  }

  public void setLastRowVisible(boolean lastRowVisible) {
    this.lastRowVisible = lastRowVisible;
    this.notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return viewType == 1 ? new LastRowViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_last_row_item, parent, false)) :
            new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.event_history_item, parent, false));
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, final int position) {
    if (getItemViewType(position) == 1) {
      // GONE hides the footer but keeps its position in the count.
      baseHolder.itemView.setVisibility(lastRowVisible ? View.VISIBLE : View.GONE);
    } else {
      ViewHolder holder = (ViewHolder) baseHolder;
      // Only positions below items.size() reach here, because the last one is the footer.
      final EventItem item = items.get(position);
      if (useFahrenheit) {
        holder.temp.setText(SmartNurseryApplication.getFormattedString(R.string
                .fahrenheit_format, TemperatureUtils.convertCelsiusStringToFahrenheit
                (item.getValue())));
      }else {
          holder.temp.setText(SmartNurseryApplication.getFormattedString(
                  R.string.celsius_format, TemperatureUtils.formatDecimalString(item.getValue())));
      }

      // The Celsius string is parsed here, so "38.0" and above get the high colour; a non-numeric
      // value throws NumberFormatException.
      if(Double.valueOf(item.getValue())>=38.0){
        holder.temp.setTextColor(SmartNurseryApplication.getColorCompat(R.color.high_temp_text_color));
      }else {
        holder.temp.setTextColor(SmartNurseryApplication.getColorCompat(R.color.normal_temp));
      }
      holder.time.setText(DateUtil.formatDateTimeLong(item.getTimeStamp()));
      // The old listener is detached before setChecked, or a recycled holder's handler would add
      // or remove the previous row's item.
      holder.checkbox.setOnCheckedChangeListener(null);
      holder.checkbox.setChecked(selected.contains(item));
      holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          if (isChecked) {
            // The listener gets the same list instance on every change, so it sees later changes
            // too.
            selected.add(item);
          } else {
            selected.remove(item);
          }
          listener.onSelectionChanged(selected);
        }
      });
      if (position == getItemCount() - 1 && endListener != null) {
        endListener.onLastItemBound();
      }
    }
  }

  @Override
  public int getItemCount() {
    // Always one more than the items, so an empty list still yields the footer row.
    return items.size() + 1;
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.temperature_event_history_item) TextView temp;
    @BindView(R.id.measure_date_event_history_item) TextView time;
    @BindView(R.id.checkbox_event_history_item) AppCompatCheckBox checkbox;

    public ViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }

  public interface SelectionListener {
    void onSelectionChanged(List<EventItem> selected);
  }

  static class LastRowViewHolder extends RecyclerView.ViewHolder {
    public LastRowViewHolder(View itemView) {
      super(itemView);
    }
  }
}
