/*
 * Lists one profile's measurement results, each row showing temperature, date, a checkbox and
 * delete and move buttons. setReadings hands the list to a sort helper for newest-first order and
 * resets the selection. setAllSelected replaces the selection with every reading or with none.
 * Checkbox changes add or remove a reading in the selection and report the whole list. Delete and
 * move taps report only their own reading. Every listener call is skipped while no listener is
 * set.
 */
package com.jalbebex.smartNursery.thermometer.views.adapters;

import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.models.MeasurementResult;
import com.jalbebex.smartNursery.thermometer.util.TemperatureUtils;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

public class ProfileReadingAdapter extends RecyclerView.Adapter<ProfileReadingAdapter.ViewHolder> {
  private List<MeasurementResult> readings = new ArrayList<>();
  private List<MeasurementResult> selected = new ArrayList<>();
  private ReadingActionListener listener;
  /**
   * Read once at construction; a later unit change does not affect this adapter.
   */
  private boolean useFahrenheit = SmartNurseryApplication.isFahrenheit();

  public void setListener(ReadingActionListener listener) {
    this.listener = listener;
  }

  public void setReadings(List<MeasurementResult> readings) {
    // The list is kept by reference and must not be null, since getItemCount reads its size.
    this.readings = readings;
    this.selected = new ArrayList<>();
    // Sorting happens before the redraw so row positions follow the sorted order.
    TemperatureUtils.sortByMeasurementTimeDescending(this.readings);
    notifyDataSetChanged();
  }

  /**
   * Both paths start from a fresh list. Only selecting all reports to the listener; clearing just
   * redraws the unchecked rows.
   */
  public void setAllSelected(boolean selectAll) {
    this.selected = new ArrayList<>();
    if (selectAll) {
      this.selected.addAll(readings);
      if (listener != null) {
        listener.onSelectionChanged(selected);
      }
    }
    notifyDataSetChanged();
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_reading_item, parent, false));
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    final MeasurementResult reading = readings.get(position);
    if (useFahrenheit) {
      holder.temperature.setText(SmartNurseryApplication.getFormattedString
              (R.string.fahrenheit_format, reading.getFahrenheit()));
    }else {
      holder.temperature.setText(SmartNurseryApplication.getFormattedString(R.string.celsius_format,TemperatureUtils.formatDecimal(reading.getTemperature())));
    }
    holder.date.setText(reading.getMeasureDate());
    // The threshold uses the Celsius value whichever unit is shown: 37.9 gets the normal colour
    // and 38.0 the high one.
    if(reading.getTemperature() >= 38.0){
      holder.temperature.setTextColor(SmartNurseryApplication.getColorCompat(R.color.high_temp_text_color));
    }else {
      holder.temperature.setTextColor(SmartNurseryApplication.getColorCompat(R.color.normal_temp));
    }
    holder.delete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onDeleteRequested(reading);
        }
      }
    });
    // Detaching first stops setChecked from firing a recycled holder's old handler, which would
    // change the selection for another reading.
    holder.checkbox.setOnCheckedChangeListener(null);
    // contains uses equals, so a reading counts as selected if an equal object is in the list.
    holder.checkbox.setChecked(selected.contains(reading));
    holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
          selected.add(reading);
        } else {
          selected.remove(reading);
        }
        if (listener != null) {
          listener.onSelectionChanged(selected);
        }
      }
    });
    holder.move.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (listener != null) {
          listener.onMoveRequested(reading);
        }
      }
    });
  }

  @Override
  public int getItemCount() {
    return readings.size();
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.checkbox_profile_reading_item) AppCompatCheckBox checkbox;
    @BindView(R.id.temperature_profile_reading_item) TextView temperature;
    @BindView(R.id.fever_profile_reading_item) TextView fever;
    @BindView(R.id.measure_date_profile_reading_item) TextView date;
    @BindView(R.id.delete_profile_reading_item) ImageView delete;
    @BindView(R.id.move_profile_reading_item) ImageView move;

    public ViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }

  public interface ReadingActionListener {
    void onDeleteRequested(MeasurementResult reading);

    void onSelectionChanged(List<MeasurementResult> selected);

    void onMoveRequested(MeasurementResult reading);
  }
}
