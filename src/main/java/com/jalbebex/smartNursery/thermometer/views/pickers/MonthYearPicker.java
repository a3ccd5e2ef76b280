/*
 * Builds a dialog with month and year number pickers and a title that follows the current choice,
 * then reads the choice back. build must run before show, which throws otherwise, and before the
 * getters, which read the pickers build creates. The OK and Cancel texts in the layout pass the
 * dialog and the tapped view's id to the given listeners. Nothing here dismisses the dialog, and
 * it cannot be cancelled by back or outside touches, so closing it is left to those listeners.
 */
package com.jalbebex.smartNursery.thermometer.views.pickers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartnursery.R;

import java.util.Calendar;

@SuppressLint("InflateParams")
public class MonthYearPicker {
  private NumberPicker monthPicker;
  private NumberPicker yearPicker;

  private Activity activity;
  private View pickerView;
  private AlertDialog dialog;
  private TextView titleView;

  private int currentMonth;
  private int currentYear;
  private boolean built = false;
  private Calendar calendar = Calendar.getInstance();
  /**
   * The array length sets the month picker's range; index 0 is the first month, which matches the
   * zero-based Calendar.MONTH.
   */
  private String[] monthNames;

  public MonthYearPicker(Activity activity) {
    this.activity = activity;
    monthNames = activity.getResources().getStringArray(R.array.months_array);
  }

  public void build(int month, int year, DialogInterface.OnClickListener okListener,
                    DialogInterface.OnClickListener cancelListener) {
    Calendar now = Calendar.getInstance();
    currentMonth = now.get(Calendar.MONTH);
    currentYear = now.get(Calendar.YEAR);
    // Out-of-range values fall back to the current month and year
    if (month > 11 || month < -1) {
      month = currentMonth;
    }
    if (year < 1970 || year > 2099) {
      year = currentYear;
    }

    // Zero-based, so with -1 in March this gives 2.
    int selectedMonth = month == -1 ? currentMonth : month;
    int selectedYear = year == -1 ? currentYear : year;
    // No parent is passed because the dialog supplies the container.
    pickerView = activity.getLayoutInflater().inflate(R.layout.month_year_picker_view, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setView(pickerView);

    titleView = (TextView) pickerView.findViewById(R.id.tv_title_month_year);
    monthPicker = (NumberPicker) pickerView.findViewById(R.id.monthNumberPicker);
    monthPicker.setDisplayedValues(monthNames);
    monthPicker.setMinValue(0);
    monthPicker.setMaxValue(monthNames.length - 1);

    yearPicker = (NumberPicker) pickerView.findViewById(R.id.yearNumberPicker);
    yearPicker.setMinValue(1970);
    yearPicker.setMaxValue(2099);

    monthPicker.setValue(selectedMonth);
    yearPicker.setValue(selectedYear);

    // Blocking descendant focus keeps the pickers' text fields from taking focus, so values change
    // by scrolling rather than typed input.
    monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
    yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

    pickerView.findViewById(R.id.tv_cancel).setOnClickListener(v -> {
      if (cancelListener != null) {
        // dialog is assigned at the end of build, before any click can happen.
        cancelListener.onClick(dialog, v.getId());
      }
    });

    pickerView.findViewById(R.id.tv_ok).setOnClickListener(v -> {
      if (okListener != null) {
        okListener.onClick(dialog, v.getId());
      }
    });
    // Sets the title for the starting values before the change listeners take over.
    updateTitle(monthPicker.getValue(), yearPicker.getValue());

    monthPicker.setOnValueChangedListener((numberPicker, i, i1) -> updateTitle(monthPicker.getValue(), yearPicker.getValue()));
    yearPicker.setOnValueChangedListener((numberPicker, i, i1) -> updateTitle(monthPicker.getValue(), yearPicker.getValue()));

    built = true;
    builder.setCancelable(false);
    dialog = builder.create();
  }

  private void updateTitle(int month, int year) {
    // The day is pinned to 1 first so that a calendar sitting on the 30th or 31st does not roll a
    // month like February into the next one.
    calendar.set(Calendar.DAY_OF_MONTH, 1);
    calendar.set(Calendar.MONTH, month);
    calendar.set(Calendar.YEAR, year);
    titleView.setText(Util.formatDate(calendar.getTime(), "MMMM yyyy"));
  }

  public void show() {
    if (!built) {
      throw new IllegalStateException("Build picker before use");
    }
    dialog.show();
  }

  public int getSelectedMonth() {
    return monthPicker.getValue();
  }

  public int getSelectedYear() {
    return yearPicker.getValue();
  }
}
