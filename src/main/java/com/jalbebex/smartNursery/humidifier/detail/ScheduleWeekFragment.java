/*
 * Shows one Monday-to-Sunday week as seven tappable day labels, offset from the current week by
 * the index passed to newInstance. onCreateView finds the labels and calls bindWeek with the
 * calendar from getWeekCalendar. bindWeek tags each label with its dd-MM-yyyy date, shows the day
 * number, greys out past days and marks today. selectedView and selectedDate hold the highlighted
 * label and its date: a tap updates them through selectView and reports the date to the hosting
 * ScheduleActivity, and the host can push a selection back with selectDate or resetToCurrentWeek.
 * The host must be a ScheduleActivity, because onClick casts to it.
 */
package com.jalbebex.smartNursery.humidifier.detail;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.humidifier.ScheduleActivity;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartnursery.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ScheduleWeekFragment extends Fragment implements OnClickListener {

	private LinearLayout dayLayout1, dayLayout2, dayLayout3, dayLayout4, dayLayout5, dayLayout6, dayLayout7;
	/**
	 * selectedView is the label drawn with the white circle; it can become null after selectDate
	 * finds no matching tag.
	 */
	private TextView dateLabel1, dateLabel2, dateLabel3, dateLabel4, dateLabel5, dateLabel6, dateLabel7, selectedView;
	/**
	 * Pattern shared by the label tags, selectedDate and resetToCurrentWeek, so strings from all
	 * three compare equal only while they use this same format.
	 */
	private SimpleDateFormat dayFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
	private String selectedDate;
	private SimpleDateFormat monthFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
	/**
	 * Month and year of the week's Sunday, so a week that starts in one month and ends in the next
	 * is labelled with the later month.
	 */
	public String monthLabel;
	/**
	 * Week offset from the current week: 0 is this week and positive values are later weeks.
	 */
	private int weekIndex = 0;
	private int year, month, weekOfYear = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logNavigation("ScheduleWeekFragment", "onCreate");
		// The instance and its fields survive configuration changes, but onCreateView still runs
		// again on the new views and rebinds them.
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.calendar_week_view, container, false);

		dayFormat.setTimeZone(TimeZone.getDefault());
		monthFormat.setTimeZone(TimeZone.getDefault());

		dayLayout1 = (LinearLayout) v.findViewById(R.id.day1);
		dayLayout2 = (LinearLayout) v.findViewById(R.id.day2);
		dayLayout3 = (LinearLayout) v.findViewById(R.id.day3);
		dayLayout4 = (LinearLayout) v.findViewById(R.id.day4);
		dayLayout5 = (LinearLayout) v.findViewById(R.id.day5);
		dayLayout6 = (LinearLayout) v.findViewById(R.id.day6);
		dayLayout7 = (LinearLayout) v.findViewById(R.id.day7);


		dateLabel1 = (TextView) dayLayout1.findViewById(R.id.date);
		dateLabel2 = (TextView) dayLayout2.findViewById(R.id.date);
		dateLabel3 = (TextView) dayLayout3.findViewById(R.id.date);
		dateLabel4 = (TextView) dayLayout4.findViewById(R.id.date);
		dateLabel5 = (TextView) dayLayout5.findViewById(R.id.date);
		dateLabel6 = (TextView) dayLayout6.findViewById(R.id.date);
		dateLabel7 = (TextView) dayLayout7.findViewById(R.id.date);

		dateLabel1.setOnClickListener(this);
		dateLabel2.setOnClickListener(this);
		dateLabel3.setOnClickListener(this);
		dateLabel4.setOnClickListener(this);
		dateLabel5.setOnClickListener(this);
		dateLabel6.setOnClickListener(this);
		dateLabel7.setOnClickListener(this);

		Bundle arg = getArguments();
		// Falls back to -1, the week before the current one, if the index argument is missing;
		// getArguments() returns null when the fragment was built without newInstance.
		weekIndex = arg.getInt("index", -1);

		bindWeek(getWeekCalendar());
		return v;
	}

	public static ScheduleWeekFragment newInstance(int index) {
		ScheduleWeekFragment fragment = new ScheduleWeekFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Moves the passed calendar to Monday of its week and then forward one day per label, so the
	 * caller's calendar ends on Sunday. Monday is the default selection, and today's label
	 * replaces it when today falls in this week. For example, if today is Wednesday, Monday and
	 * Tuesday are greyed and disabled, and Wednesday becomes selectedView and selectedDate.
	 */
	public void bindWeek(Calendar calendar) {
		selectedDate = null;
		weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
		month = calendar.get(Calendar.MONTH);
		year = calendar.get(Calendar.YEAR);

		// Keeps the time of day the calendar was created with. Each date is then compared with a
		// fresh current time taken slightly later, so today's label normally also counts as past
		// and is greyed before the today check recolours it.
		calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		Date first = calendar.getTime();
		selectedDate = dayFormat.format(first);
		selectedView = dateLabel1;
		if (first.compareTo(Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTime()) < 0) {
			dateLabel1.setEnabled(false);
			dateLabel1.setTextColor(getResources().getColor(R.color.lighter_gray));
		}
		// selectedView is still dateLabel1 at this point, so boldSelected styles Monday; the later
		// days set selectedView first.
		if (DateUtils.isToday(calendar.getTimeInMillis())) {
			boldSelected();
			dateLabel1.setTextColor(getResources().getColor(R.color.main_blue));
		}
		
		dateLabel1.setTag(dayFormat.format(first));
		// Text is the first dd-MM-yyyy field: the two-digit day of month, with a leading zero
		// below 10.
		dateLabel1.setText(dayFormat.format(first).split("-")[0]);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Date second = calendar.getTime();
		if (second.compareTo(Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTime()) < 0) {
			dateLabel2.setEnabled(false);
			dateLabel2.setTextColor(getResources().getColor(R.color.lighter_gray));
		}
		if (DateUtils.isToday(calendar.getTimeInMillis())) {
			selectedDate = dayFormat.format(second);
			selectedView = dateLabel2;
			boldSelected();
		}
		
		dateLabel2.setTag(dayFormat.format(second));
		dateLabel2.setText(dayFormat.format(second).split("-")[0]);

		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Date third = calendar.getTime();
		if (third.compareTo(Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTime()) < 0) {
			dateLabel3.setEnabled(false);
			dateLabel3.setTextColor(getResources().getColor(R.color.lighter_gray));
		}
		if (DateUtils.isToday(calendar.getTimeInMillis())) {
			selectedDate = dayFormat.format(third);
			selectedView = dateLabel3;
			boldSelected();
		}
		
		dateLabel3.setTag(dayFormat.format(third));
		dateLabel3.setText(dayFormat.format(third).split("-")[0]);

		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Date fourth = calendar.getTime();
		if (fourth.compareTo(Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTime()) < 0) {
			dateLabel4.setEnabled(false);
			dateLabel4.setTextColor(getResources().getColor(R.color.lighter_gray));
		}
		if (DateUtils.isToday(calendar.getTimeInMillis())) {
			selectedDate = dayFormat.format(fourth);
			selectedView = dateLabel4;
			boldSelected();
		}
		
		dateLabel4.setTag(dayFormat.format(fourth));
		dateLabel4.setText(dayFormat.format(fourth).split("-")[0]);

		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Date fifth = calendar.getTime();
		if (fifth.compareTo(Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTime()) < 0) {
			dateLabel5.setEnabled(false);
			dateLabel5.setTextColor(getResources().getColor(R.color.lighter_gray));
		}
		if (DateUtils.isToday(calendar.getTimeInMillis())) {
			selectedDate = dayFormat.format(fifth);
			selectedView = dateLabel5;
			boldSelected();
		}
		
		dateLabel5.setTag(dayFormat.format(fifth));
		dateLabel5.setText(dayFormat.format(fifth).split("-")[0]);

		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Date sixth = calendar.getTime();
		if (sixth.compareTo(Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTime()) < 0) {
			dateLabel6.setEnabled(false);
			dateLabel6.setTextColor(getResources().getColor(R.color.lighter_gray));
		}
		if (DateUtils.isToday(calendar.getTimeInMillis())) {
			selectedDate = dayFormat.format(sixth);
			selectedView = dateLabel6;
			boldSelected();
		}
		
		dateLabel6.setTag(dayFormat.format(sixth));
		dateLabel6.setText(dayFormat.format(sixth).split("-")[0]);

		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Date seventh = calendar.getTime();
		if (seventh.compareTo(Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault()).getTime()) < 0) {
			dateLabel7.setEnabled(false);
			dateLabel7.setTextColor(getResources().getColor(R.color.lighter_gray));
		}
		if (DateUtils.isToday(calendar.getTimeInMillis())) {
			selectedDate = dayFormat.format(seventh);
			selectedView = dateLabel7;
			boldSelected();
		}
		
		dateLabel7.setTag(dayFormat.format(seventh));
		dateLabel7.setText(dayFormat.format(seventh).split("-")[0]);

		monthLabel = monthFormat.format(seventh);
		// Runs last so the chosen label is re-enabled and circled even when the past-day check
		// disabled it, as happens for Monday in a past week.
		highlightSelected();
	}

	/**
	 * Assumes selectedView is not null; bindWeek always sets it, and selectView calls this only
	 * after its null check.
	 */
	private void highlightSelected() {
		selectedView.setEnabled(true);
		selectedView.setTextColor(getResources().getColor(R.color.main_blue));
		selectedView.setBackgroundResource(R.drawable.white_circle);
	}
	
	private void boldSelected() {
		selectedView.setTextColor(getResources().getColor(R.color.main_blue));
		selectedView.setTypeface(Typeface.DEFAULT_BOLD);
	}

	@Override
	public void onClick(View v) {
		// selectView must run first so that selectedDate already holds the tapped label's tag when
		// it is passed to the activity.
		selectView(v);
		((ScheduleActivity) getActivity()).selectDate(selectedDate, true);
	}
	
	private void selectView(View v) {
		if (selectedView != null) {
			selectedView.setBackground(null);
			// Puts the previous label back to plain white text, except when its text equals
			// selectedDate while this is the current week. Its circle background is removed in
			// every case.
			if (!((TextView) selectedView).getText().toString().equals(selectedDate) || weekIndex != 0) {
				selectedView.setTypeface(Typeface.DEFAULT);
				selectedView.setTextColor(getResources().getColor(R.color.white));
			}
		}
		selectedView = (TextView) v;
		// v is null when selectDate found no label with a matching tag. selectedView then
		// stays null until a label is tapped or bindWeek sets it again.
		if (selectedView != null && selectedView.getTag() != null) {
			selectedDate = v.getTag().toString();
			highlightSelected();
		}
	}

	/**
	 * On a Sunday, unless the locale's week starts on Monday, the calendar first steps back one
	 * extra week. Where the locale's week starts on
	 * Sunday, setting Monday would otherwise move a Sunday forward a day into the next week.
	 */
	private Calendar getWeekCalendar() {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
				&& calendar.getFirstDayOfWeek() != Calendar.MONDAY) {
			// Example: on a Sunday in a Sunday-first locale with weekIndex 0, the calendar moves
			// back one week. bindWeek's move to Monday then lands six days before today, which
			// keeps today as the last label.
			calendar.add(Calendar.WEEK_OF_YEAR, weekIndex -1);
		} else {
			calendar.add(Calendar.WEEK_OF_YEAR, weekIndex );
		}
		return calendar;
	}
	
	/**
	 * Week number recorded by the last bindWeek, or 0 before the first bind.
	 */
	public int getWeekOfYear() {
		return weekOfYear;
	}
	
	/**
	 * Picks the date to select in this fragment's week: Monday when that Monday is today or later,
	 * otherwise today. So the current week selects today, and a later week selects its Monday.
	 */
	public void resetToCurrentWeek() {
		Calendar current = Calendar.getInstance();
		// Shifts today by the difference in week numbers so it lands in the week this fragment
		// shows; the weekday stays the same until Monday is set below.
		int difference = weekOfYear - current.get(Calendar.WEEK_OF_YEAR);
		current.add(Calendar.WEEK_OF_YEAR, difference);
		current.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);

		if (current.get(Calendar.DAY_OF_YEAR) < Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
			current.setTime(new Date());
		}

		// This local variable shadows the field; selectDate stores the value in the field.
		String selectedDate ="";
		selectedDate = Util.formatDate(current.getTime(), dayFormat.toPattern());
		selectDate(selectedDate);
	}

	/**
	 * Highlights the label whose tag equals date, checking Monday to Sunday and taking the first
	 * match. selectedDate is stored even when no label matches, and selectView then receives null.
	 */
	public void selectDate(String date) {
		selectedDate = date;
		TextView v = null;
		if (dateLabel1.getTag() != null && dateLabel1.getTag().toString().equals(date)) {
			v = dateLabel1;
		} else if (dateLabel2.getTag() != null && dateLabel2.getTag().toString().equals(date)) {
			v = dateLabel2;
		} else if (dateLabel3.getTag() != null && dateLabel3.getTag().toString().equals(date)) {
			v = dateLabel3;
		} else if (dateLabel4.getTag() != null && dateLabel4.getTag().toString().equals(date)) {
			v = dateLabel4;
		} else if (dateLabel5.getTag() != null && dateLabel5.getTag().toString().equals(date)) {
			v = dateLabel5;
		} else if (dateLabel6.getTag() != null && dateLabel6.getTag().toString().equals(date)) {
			v = dateLabel6;
		} else if (dateLabel7.getTag() != null && dateLabel7.getTag().toString().equals(date)) {
			v = dateLabel7;
		}
		
		selectView(v);
	}

	@Override
	public void onDestroy() {
		AppLog.logNavigation("ScheduleWeekFragment", "onDestroy");
		super.onDestroy();
	}

}
