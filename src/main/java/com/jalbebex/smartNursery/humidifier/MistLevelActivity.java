/*
 * Edits or creates one humidifier mist schedule, then sends it to the device as a "schedule"
 * command string through MqttSessionManager. onCreate fills the shared date, time, repeat and
 * level fields from intent extras in edit mode, or from the current time plus one minute
 * otherwise. The pickers, radio group and range spinners then update those fields. saveSchedule
 * validates them, converts the start to the device's time zone and publishes the command with this
 * activity as the callback. Deleting reuses saveSchedule with isDeleting set and a zero duration.
 * The reply callbacks show the result and finish the screen, and an EventBus notification for this
 * device's removal opens the dashboard.
 */
package com.jalbebex.smartNursery.humidifier;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.analytics.AnalyticsTracker;
import com.jalbebex.framework.service.analytics.EventParams;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.CustomSpinner;
import com.jalbebex.smartnursery.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements CommandCallback so that the publish in saveSchedule can report back through
 * onResponseWithValue or onResponse.
 */
public class MistLevelActivity extends Activity implements View.OnClickListener, MqttSessionManager.CommandCallback {
	public MistLevelActivity() {

	}

	/**
	 * Read from the "ScheduleID" extra only in edit mode. It stays 0 for a new schedule and is
	 * sent as sch_id.
	 */
	private long scheduleId;
	/**
	 * Months are zero-based Calendar months. Labels and buildDate add 1, so January is stored as
	 * 0, which is why a zero end month alone is not treated as unset.
	 */
	private int startDay, startMonth, startYear, endDay, endMonth, endYear;

	private final String TAG = MistLevelActivity.class.getSimpleName();
	private String deviceId;
	private boolean isEditMode;

	private ImageView level1Image, level2Image, level3Image, level4Image;
	private TextView startTimeView, endTimeView, startDateView, endDateView,
			saveButton;

	private RadioButton dailyRadioButton, weeklyRadioButton;
	private RelativeLayout loadingLayout;
	private ImageView loadingAnimImage;
	private ImageView deleteButton;
	/**
	 * 0 means no level chosen, and saveSchedule refuses to publish until setMistLevel stores 1 to
	 * 4.
	 */
	private int mistLevel = 0;
	/**
	 * Both are computed in saveSchedule: startSeconds from the device-zone start hour and minute,
	 * durationSeconds from the end time minus the start time.
	 */
	private long startSeconds, durationSeconds = 0;
	/**
	 * 0 is no repeat, 1 daily and 2 weekly, matching the radio group listener. It is sent as the
	 * setup parameter.
	 */
	private int repeatMode = 0;
	/**
	 * The device's UTC offset in hours, possibly fractional; it defaults to 0 when the extra is
	 * absent.
	 */
	private float deviceTimezone;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private SimpleDateFormat displayTimeFormat = new SimpleDateFormat("hh:mm a");
	/**
	 * The pattern comes from a string resource. saveSchedule formats and reparses the current time
	 * with it to drop any fields the pattern lacks.
	 */
	private SimpleDateFormat timerFormat = new SimpleDateFormat(AppContext
			.getContext().getResources()
			.getString(R.string.format_timer));

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logNavigation(TAG, "onCreate");

		setContentView(R.layout.mist_level_activity);
		Intent intent = getIntent();
		deviceId = intent.getStringExtra("Device_ID");
		deviceTimezone = getIntent().getFloatExtra("device_timezone", 0);
		// All three formatters use the phone's default zone, the same zone as the Calendars built
		// below, so parsed and displayed times agree.
		timeFormat.setTimeZone(TimeZone.getDefault());
		dateFormat.setTimeZone(TimeZone.getDefault());
		displayTimeFormat.setTimeZone(TimeZone.getDefault());

		// Set the animation for menu transitions
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		TextView tv_header_title = (TextView) findViewById(R.id.tv_toolbar_title);
		tv_header_title.setText(getResources().getString(
				R.string.mist_schedule));
		deleteButton = (ImageView) findViewById(R.id.delete);

		// With no "Mode" extra, isEditMode stays false and the delete button keeps its visibility
		// from the layout.
		if (getIntent().hasExtra("Mode")) {
			if (getIntent().getStringExtra("Mode").equals("Edit")) {
				isEditMode = true;
				scheduleId = getIntent().getLongExtra("ScheduleID", 0);
				startYear = getIntent().getIntExtra("Start_year", 0);
				endYear = getIntent().getIntExtra("End_year", 0);
				startMonth = getIntent().getIntExtra("Start_month", 0);
				endMonth = getIntent().getIntExtra("End_month", 0);
				startDay = getIntent().getIntExtra("Start_date", 0);
				endDay = getIntent().getIntExtra("End_date", 0);
				repeatMode = getIntent().getIntExtra("Repeat_mode", 0);
				mistLevel = getIntent().getIntExtra("Mist_level", 0);
				startHour = getIntent().getIntExtra("Start_hour", 0);
				endHour = getIntent().getIntExtra("End_hour", 0);
				startMinute = getIntent().getIntExtra("Start_min", 0);
				endMinute = getIntent().getIntExtra("End_min", 0);
				// The "Temp" extra seeds the count of range-spinner callbacks to skip. The
				// branches below reset it for a non-repeating schedule and copy the end date into
				// the matching daily or weekly range fields for repeating ones.
				ignoredSelections = getIntent().getIntExtra("Temp", 0);
				day = getIntent().getIntExtra("day", -1);
				deleteButton.setVisibility(View.VISIBLE);
				deleteButton.setOnClickListener(this);
				if (repeatMode == 0) {
					ignoredSelections = 0;
				} else if (repeatMode == 1) {
					dailyEndDay = endDay;
					dailyEndMonth = endMonth;
					dailyEndYear = endYear;
				} else if (repeatMode == 2) {
					weeklyEndDay = endDay;
					weeklyEndMonth = endMonth;
					weeklyEndYear = endYear;
				}
			} else {
				isEditMode = false;
				deleteButton.setVisibility(View.GONE);
			}
		}

		loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
		loadingAnimImage = (ImageView) findViewById(R.id.anim_image);
		level1Image = (ImageView) findViewById(R.id.level_1);
		level2Image = (ImageView) findViewById(R.id.level_2);
		level3Image = (ImageView) findViewById(R.id.level_3);
		level4Image = (ImageView) findViewById(R.id.level_4);
		startTimeView = (TextView) findViewById(R.id.start_time);
		endTimeView = (TextView) findViewById(R.id.end_time);
		startDateView = (TextView) findViewById(R.id.start_date);
		endDateView = (TextView) findViewById(R.id.end_date);

		dailyRadioButton = (RadioButton) findViewById(R.id.daily_radio_button);
		weeklyRadioButton = (RadioButton) findViewById(R.id.weekly_radio_button);
		RadioGroup scheduleGroup = (RadioGroup) findViewById(R.id.schedule_group);
		scheduleGroup
				.setOnCheckedChangeListener((radioGroup, checkedId) -> {
					switch (checkedId) {
						case R.id.daily_radio_button:
							repeatMode = 1;
							dateTarget = 2;
							setRangeSpinnerEnabled(dailyRangeSpinner);
							break;
						case R.id.dont_repeat_radio_button:
							repeatMode = 0;
							dateTarget = 1;
							setRangeSpinnerEnabled(null);
							break;
						case R.id.weekly_radio_button:
							dateTarget = 2;
							repeatMode = 2;
							setRangeSpinnerEnabled(weeklyRangeSpinner);
							break;
					}
				});

		// Each adapter below is built over its own array and reads through to it. Writing slot 0
		// or 1 and calling notifyDataSetChanged therefore changes the text that spinner shows.
		dailyRangeItems = getResources().getStringArray(R.array.schedule_range);
		weeklyRangeItems = getResources().getStringArray(
				R.array.schedule_range);

		dailyRangeSpinner = (CustomSpinner) findViewById(R.id.daily_range_spinner);
		weeklyRangeSpinner = (CustomSpinner) findViewById(R.id.weekly_range_spinner);

		dailyRangeAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, dailyRangeItems);
		weeklyRangeAdapter = new ArrayAdapter<>(this,
				android.R.layout.simple_spinner_item, weeklyRangeItems);
		dailyRangeSpinner.setAdapter(dailyRangeAdapter);
		weeklyRangeSpinner.setAdapter(weeklyRangeAdapter);
		dailyRangeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		weeklyRangeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		if (isEditMode) {
			startDateView.setText((String.format("%02d", startDay))
					+ "/"
					+ (String.format("%02d", startMonth + 1)));

			// A zero end day, month or year is treated as unset and falls back to the start value.
			// A January end month is also 0, so the month falls back only when the year is unset too.
			if (endDay == 0) {
				endDay = startDay;
			}
			if (endMonth == 0 && endYear == 0) {
				endMonth = startMonth;
			}
			if (endYear == 0) {
				endYear = startYear;
			}
			endDateView.setText((String.format("%02d", endDay)) + "/"
					+ (String.format("%02d", endMonth + 1)));

			try {
				// The numbers are joined unpadded, so 7 and 5 give "7:5". HH:mm accepts that, and
				// the display format then shows it as "07:05" with the AM/PM marker.
				Date date = timeFormat.parse(startHour + ":" + startMinute);
				String newStartTime = displayTimeFormat.format(date);
				startTimeView.setText(newStartTime);

				Date newDate = timeFormat.parse(endHour + ":" + endMinute);
				String newEndTime = displayTimeFormat.format(newDate);
				endTimeView.setText(newEndTime);

			} catch (final ParseException e) {
				e.printStackTrace();
			}

			String selectDate = "";
			// Each case disables the other range spinner, checks the matching radio button and
			// sets dateTarget. Checking the button also fires the listener above, which sets the
			// same values.
			switch (repeatMode) {
				case 0:
					setRangeSpinnerEnabled(null);
					dateTarget = 1;

					scheduleGroup
							.check(R.id.dont_repeat_radio_button);
					// For a non-repeating schedule this label only feeds the log line below.
					Calendar c = Calendar.getInstance(TimeZone.getDefault(),
							Locale.getDefault());
					c.set(Calendar.DAY_OF_MONTH, endDay);
					c.set(Calendar.MONTH, endMonth);
					c.set(Calendar.YEAR, endYear);
					selectDate = dateFormat.format(c.getTime());
					break;
				case 1:
					// An all-zero daily end means the range is open-ended ("forever"). Otherwise
					// the stored end date is formatted as the label for spinner slot 1.
					if (dailyEndDay == 0 && dailyEndMonth == 0 && dailyEndYear == 0) {
						selectDate = getString(R.string.spinner_mist_schedule_forever);
						// In the dated branch the "Temp" count is kept, so the selection callback
						// that follows setSelection(1) can be consumed by the listener instead of
						// opening the date picker.
						ignoredSelections = 0;
					} else {
						c = Calendar.getInstance(TimeZone.getDefault(),
								Locale.getDefault());
						c.set(Calendar.DAY_OF_MONTH, dailyEndDay);
						c.set(Calendar.MONTH, dailyEndMonth);
						c.set(Calendar.YEAR, dailyEndYear);
						selectDate = dateFormat.format(c.getTime());
					}
					setRangeSpinnerEnabled(dailyRangeSpinner);
					dateTarget = 2;
					scheduleGroup.check(R.id.daily_radio_button);
					if (dailyEndDay == 0 && dailyEndMonth == 0 && dailyEndYear == 0) {
						dailyRangeItems[0] = selectDate;
						dailyRangeAdapter.notifyDataSetChanged();
						dailyRangeSpinner.setSelection(0);
					} else {
						dailyRangeItems[1] = selectDate;
						dailyRangeAdapter.notifyDataSetChanged();
						dailyRangeSpinner.setSelection(1);
					}
					break;
				case 2:
					// Same as the daily case, using the weekly end fields and spinner.
					if (weeklyEndDay == 0 && weeklyEndMonth == 0 && weeklyEndYear == 0) {
						selectDate = getString(R.string.spinner_mist_schedule_forever);
						ignoredSelections = 0;
					} else {
						c = Calendar.getInstance(TimeZone.getDefault(),
								Locale.getDefault());
						c.set(Calendar.DAY_OF_MONTH, weeklyEndDay);
						c.set(Calendar.MONTH, weeklyEndMonth);
						c.set(Calendar.YEAR, weeklyEndYear);
						selectDate = dateFormat.format(c.getTime());
					}

					setRangeSpinnerEnabled(weeklyRangeSpinner);
					dateTarget = 2;
					scheduleGroup.check(R.id.weekly_radio_button);

					if (weeklyEndDay == 0 && weeklyEndMonth == 0 && weeklyEndYear == 0) {
						weeklyRangeItems[0] = selectDate;
						weeklyRangeAdapter.notifyDataSetChanged();
						weeklyRangeSpinner.setSelection(0);
					} else {
						weeklyRangeItems[1] = selectDate;
						weeklyRangeAdapter.notifyDataSetChanged();
						weeklyRangeSpinner.setSelection(1);
					}
					break;
			}
			Log.d(MistLevelActivity.class.getName(), "selectDate = "
					+ selectDate);

			setMistLevel(mistLevel);

		} else {
			// A new schedule starts as non-repeating with both range spinners disabled. Start and
			// end are set to one minute from now, so the initial duration is zero.
			setRangeSpinnerEnabled(null);
			Calendar c = Calendar.getInstance(TimeZone.getDefault(),
					Locale.getDefault());
			c.add(Calendar.MINUTE, 1);
			int mHour = c.get(Calendar.HOUR_OF_DAY);
			int mMinute = c.get(Calendar.MINUTE);
			int mMonth = c.get(Calendar.MONTH);
			int mDay = c.get(Calendar.DAY_OF_MONTH);
			int mYear = c.get(Calendar.YEAR);

			startDay = endDay = mDay;
			startMonth = endMonth = mMonth;
			startYear = endYear = mYear;

			startHour = endHour = mHour;
			startMinute = endMinute = mMinute;

			startDateView.setText((String.format("%02d", mDay)) + "/"
					+ (String.format("%02d", mMonth + 1)));
			endDateView.setText((String.format("%02d", mDay)) + "/"
					+ (String.format("%02d", mMonth + 1)));
			try {

				Date date = timeFormat.parse(startHour + ":" + startMinute);
				String newStartTime = displayTimeFormat.format(date);
				startTimeView.setText(newStartTime);
				endTimeView.setText(newStartTime);
			} catch (final ParseException e) {
				e.printStackTrace();
			}

		}

		saveButton = (TextView) findViewById(R.id.save_schedule);
		level1Image.setOnClickListener(this);
		level2Image.setOnClickListener(this);
		level3Image.setOnClickListener(this);
		level4Image.setOnClickListener(this);
		startTimeView.setOnClickListener(this);
		endTimeView.setOnClickListener(this);
		startDateView.setOnClickListener(this);
		endDateView.setOnClickListener(this);
		saveButton.setOnClickListener(this);

		// Listeners are attached only after the spinners' selections have been set above.
		dailyRangeSpinner.setOnItemSelectedListener(dailyItemListener);

		weeklyRangeSpinner.setOnItemSelectedListener(weeklyItemListener);

	}

	/**
	 * Position 0 stores an all-zero end, which computeDayNumber sends as end_date 0. Position 1
	 * opens the range-end date picker, unless ignoredSelections is still above zero, in which case
	 * that callback only decrements it. An all-zero end makes the picker open on today.
	 */
	private AdapterView.OnItemSelectedListener dailyItemListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView,
								   View selectedItemView, int position, long id) {

			if (position == 0) {

				dateTarget = 2;
				dailyEndDay = 0;
				dailyEndMonth = 0;
				dailyEndYear = 0;
			} else if (position == 1 && ignoredSelections == 0) {
				dateTarget = 2;
				showDatePicker(dailyEndYear, dailyEndMonth, dailyEndDay, dateTarget);

			} else if (position == 1) {
				ignoredSelections--;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {

		}

	};

	/**
	 * Mirrors dailyItemListener for the weekly end fields.
	 */
	private AdapterView.OnItemSelectedListener weeklyItemListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> adapterView,
								   View selectedItemView, int position, long id) {

			if (position == 0) {
				dateTarget = 2;
				weeklyEndDay = 0;
				weeklyEndYear = 0;
				weeklyEndMonth = 0;

			} else if (position == 1 && ignoredSelections == 0) {
				dateTarget = 2;
				showDatePicker(weeklyEndYear, weeklyEndMonth, weeklyEndDay, dateTarget);

			} else if (position == 1) {
				ignoredSelections--;
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}

	};

	@Override
	protected void onDestroy() {
		AppLog.logNavigation(TAG, "onDestroy");
		super.onDestroy();
	}

	private CustomSpinner dailyRangeSpinner;

	private CustomSpinner weeklyRangeSpinner;

	private ArrayAdapter<String> dailyRangeAdapter;

	private ArrayAdapter<String> weeklyRangeAdapter;

	/**
	 * 0 targets the start date, 1 the end date and 2 the repeat range end. showDatePicker
	 * overwrites it with the last target it opened, and computeDayNumber later reads that value.
	 */
	private int dateTarget;
	private int startHour, startMinute;
	private int endHour, endMinute;

	/**
	 * All zeros in a set means the repeat range has no end date.
	 */
	private int dailyEndDay, dailyEndMonth, dailyEndYear;
	private int weeklyEndDay, weeklyEndMonth, weeklyEndYear;
	/**
	 * Slot 0 is the "forever" entry and slot 1 the "until" entry, whose text is replaced by a
	 * chosen date.
	 */
	private String[] dailyRangeItems = new String[2];
	private String[] weeklyRangeItems = new String[2];
	// Number of spinner selection callbacks to skip before opening the date picker
	private int ignoredSelections = 0;

	/**
	 * Disables both range spinners and then enables only the one passed in; null leaves both
	 * disabled.
	 */
	private void setRangeSpinnerEnabled(Spinner enabledSpinner) {
		dailyRangeSpinner.setEnabled(false);
		weeklyRangeSpinner.setEnabled(false);
		if (enabledSpinner != null) {
			enabledSpinner.setEnabled(true);
		}
	}

	/**
	 * The register here pairs with the unregister in onStop, so onRemovalEvent can receive events
	 * only between onStart and onStop.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// onStop unregisters, but nothing registered: the removal handler below never ran
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	protected void onStop() {

		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

		super.onStop();
	}

	/**
	 * Delivered on the main thread. It reacts only when the notification title equals this
	 * screen's deviceId. It then shows the removal message and opens DashBoardActivity without
	 * finishing this activity.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRemovalEvent(Notification removalEvent) {
		Log.e(TAG, "RemovalEvent received. regId="
				+ removalEvent.getTitle());
		if (null != removalEvent.getTitle()
				&& deviceId != null
				&& deviceId.equals(removalEvent.getTitle())) {
			Toast.makeText(
					AppContext.getContext(),
					getString(R.string.removed_device_message,
							removalEvent.getMessage()), Toast.LENGTH_LONG)
					.show();
			startActivity(new Intent(this, DashBoardActivity.class));
		}
	}

	/**
	 * The overlay stays visible until a reply callback calls this with false.
	 */
	private void setLoading(boolean isLoading) {
		if (isLoading) {
			loadingLayout.setVisibility(View.VISIBLE);
			Animation rotation = AnimationUtils.loadAnimation(this,
					R.anim.image_rotate);
			loadingAnimImage.startAnimation(rotation);
		} else {
			loadingAnimImage.clearAnimation();
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * The date views pass targets 0 and 1, so picking a start or end date sets dateTarget away
	 * from 2.
	 */
	@Override
	public void onClick(View view) {

		switch (view.getId()) {
			case R.id.start_time:
				showTimePicker(startHour, startMinute, true);

				break;
			case R.id.end_time:
				showTimePicker(endHour, endMinute, false);
				break;
			case R.id.start_date:
				showDatePicker(startYear, startMonth, startDay, 0);
				break;
			case R.id.end_date:
				showDatePicker(endYear, endMonth, endDay, 1);
				break;
			case R.id.level_1:
				setMistLevel(1);
				break;
			case R.id.level_2:
				setMistLevel(2);
				break;
			case R.id.level_3:
				setMistLevel(3);
				break;
			case R.id.level_4:
				setMistLevel(4);
				break;
			case R.id.save_schedule:
				saveSchedule();
				break;
			case R.id.delete:
				confirmDelete();
				break;
		}

	}

	/**
	 * Selects one of four levels by giving only that image its selected drawable. Any other value
	 * changes nothing, so a 0 from the edit extras leaves no level chosen.
	 */
	private void setMistLevel(int level) {
		switch (level) {
			case 1:
				level1Image
						.setImageResource(R.drawable.level1_selected);
				level2Image
						.setImageResource(R.drawable.level2);
				level3Image
						.setImageResource(R.drawable.level3);
				level4Image
						.setImageResource(R.drawable.level4);
				mistLevel = 1;
				break;
			case 2:
				level1Image
						.setImageResource(R.drawable.level1);
				level2Image.setImageResource(R.drawable.level2_selected);
				level3Image
						.setImageResource(R.drawable.level3);
				level4Image
						.setImageResource(R.drawable.level4);
				mistLevel = 2;
				break;
			case 3:
				level1Image
						.setImageResource(R.drawable.level1);
				level2Image
						.setImageResource(R.drawable.level2);
				level3Image.setImageResource(R.drawable.level3_selected);
				level4Image
						.setImageResource(R.drawable.level4);
				mistLevel = 3;
				break;
			case 4:
				level1Image
						.setImageResource(R.drawable.level1);
				level2Image
						.setImageResource(R.drawable.level2);
				level3Image
						.setImageResource(R.drawable.level3);
				level4Image.setImageResource(R.drawable.level4_selected);
				mistLevel = 4;
				break;
		}
	}

	/**
	 * The final false makes the dialog use 12-hour mode. On confirmation the chosen hour and
	 * minute replace the start or end fields, and the label is redrawn through the same
	 * parse-and-format step as onCreate.
	 */
	private void showTimePicker(final int timeHour, final int time_minute,
								final boolean isStart) {
		final TimePickerDialog timepikerDialog = new TimePickerDialog(this,
				(view, hourOfDay, minute) -> {
                    Log.d("Time", hourOfDay + ":" + minute);
                    if (isStart) {
                        startHour = hourOfDay;
                        startMinute = minute;
                        try {
                            Date date = timeFormat.parse(startHour + ":"
                                    + startMinute);
                            String newStartTime = displayTimeFormat.format(date);
                            startTimeView.setText(newStartTime);
                        } catch (final ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        endHour = hourOfDay;
                        endMinute = minute;
                        try {
                            Date date = timeFormat.parse(endHour + ":"
                                    + endMinute);
                            String newStartTime = displayTimeFormat.format(date);
                            endTimeView.setText(newStartTime);
                        } catch (final ParseException e) {
                            e.printStackTrace();
                        }
                    }

                }, timeHour, time_minute, false);
		timepikerDialog.setTitle(R.string.select_time);
		timepikerDialog.show();

	}

	/**
	 * A year of 0, as in an all-zero range end, opens the dialog on today's date instead.
	 */
	private void showDatePicker(int year, int month, int day, final int target) {
		dateTarget = target;
		if (year == 0) {
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		final DatePickerDialog datepickerDialog = new DatePickerDialog(this,
				(datepicker, year1, month1, dayOfMonth) -> {
                    // Target 0 or 1 overwrites the start or end fields and their dd/MM label.
                    // Target 2 stores the date as the range end of the current repeat mode and
                    // writes it into spinner slot 1.
                    if (target == 0) {
                        startDay = dayOfMonth;
                        startMonth = month1;
                        startYear = year1;
                        startDateView.setText(String.format("%02d", dayOfMonth)
                                + "/" + String.format("%02d", month1 + 1));
                    } else if (target == 1) {
                        endDay = dayOfMonth;
                        endMonth = month1;
                        endYear = year1;
                        endDateView.setText(String.format("%02d", dayOfMonth)
                                + "/" + String.format("%02d", month1 + 1));
                    } else if (target == 2) {

                        Calendar c = Calendar.getInstance(TimeZone.getDefault(),
                                Locale.getDefault());
                        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        c.set(Calendar.MONTH, month1);
                        c.set(Calendar.YEAR, year1);
                        String selectedDate = dateFormat.format(c.getTime());
                        Log.d(MistLevelActivity.class.getName(),
                                "selectedDate = " + selectedDate);
                        Log.d(MistLevelActivity.class.getName(),
                                "selectedDate = " + selectedDate
                                        + "------------ date = " + dailyEndDay
                                        + "month = " + (dailyEndMonth + 1)
                                        + " --------- year = " + dailyEndYear);

                        // With repeatMode 0 a target-2 pick stores nothing. The spinner listener
                        // is removed around setSelection(1) and put back afterwards.
                        if (repeatMode == 1) {
                            dailyEndDay = dayOfMonth;
                            dailyEndMonth = month1;
                            dailyEndYear = year1;
                            dailyRangeItems[1] = selectedDate;
                            dailyRangeAdapter.notifyDataSetChanged();
                            dailyRangeSpinner.setOnItemSelectedListener(null);
                            dailyRangeSpinner.setSelection(1);
                            dailyRangeSpinner
                                    .setOnItemSelectedListener(dailyItemListener);
                        } else if (repeatMode == 2) {
                            weeklyEndDay = dayOfMonth;
                            weeklyEndMonth = month1;
                            weeklyEndYear = year1;
                            weeklyRangeItems[1] = selectedDate;
                            weeklyRangeAdapter.notifyDataSetChanged();
                            weeklyRangeSpinner.setOnItemSelectedListener(null);
                            weeklyRangeSpinner.setSelection(1);
                            weeklyRangeSpinner
                                    .setOnItemSelectedListener(weeklyItemListener);
                        }

                    }
                }, year, month, day);
		datepickerDialog.setTitle(R.string.select_date);
		datepickerDialog.show();
	}

	/**
	 * Expects a 1-based month. The parts are joined unpadded with "/", " " and ":", and the result
	 * is parsed with the resource pattern, so parsing depends on that pattern accepting this
	 * layout. Any exception returns null.
	 */
	private Date buildDate(int year, int month, int day, int hours, int minutes) {
		Date date = null;
		String dateStr = year + "/" + month + "/" + day + " " + hours + ":"
				+ minutes;
		SimpleDateFormat timerFormat = new SimpleDateFormat(AppContext
				.getContext().getResources()
				.getString(R.string.format_timer));
		try {
			date = timerFormat.parse(dateStr);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Set only by the delete confirmation. It skips the date and time validation, forces a zero
	 * duration and selects the delete messages in the reply callbacks.
	 */
	private boolean isDeleting = false;

	/**
	 * Validates the fields and builds and publishes the command. Each failed check shows a toast
	 * and returns before anything is sent.
	 */
	private void saveSchedule() {
		Date startTime = buildDate(startYear, startMonth + 1, startDay,
				startHour, startMinute);
		Date endTime = buildDate(endYear, endMonth + 1, endDay, endHour,
				endMinute);

		// "Now" is taken one minute ahead, matching the default start a new schedule gets. A parse
		// failure falls back to the current instant.
		Date currentTime = null;
		try {
			Calendar c = Calendar.getInstance();
			c.add(Calendar.MINUTE, 1);
			currentTime = timerFormat.parse(timerFormat.format(c.getTime()));
		} catch (final ParseException e) {
			e.printStackTrace();
			currentTime = new Date();
		}

		if (!isDeleting) {

			Calendar c1 = Calendar.getInstance();
			Calendar c2 = Calendar.getInstance();
			c1.setTime(currentTime);
			c2.setTime(startTime);

			// The first check compares through CommonUtils.compareDates and reports a date
			// problem. The second compares the full Dates and reports a time problem.
			if (CommonUtils.compareDates(c1, c2) > 0) {
				Toast.makeText(
						this,
						AppContext
								.getContext()
								.getResources()
								.getString(
										R.string.start_date_warning_message),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (currentTime.compareTo(startTime) > 0) {
				Toast.makeText(
						this,
						AppContext
								.getContext()
								.getResources()
								.getString(
										R.string.start_time_warning_message),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The same two Calendars are reused to check that the end is not before the start.
			c1.setTime(startTime);
			c2.setTime(endTime);
			if (CommonUtils.compareDates(c1, c2) > 0) {
				Toast.makeText(
						this,
						AppContext
								.getContext()
								.getResources()
								.getString(
										R.string.end_date_warning_message),
						Toast.LENGTH_SHORT).show();
				return;
			}

			if (startTime.compareTo(endTime) > 0) {
				Toast.makeText(
						this,
						AppContext
								.getContext()
								.getResources()
								.getString(R.string.end_time_warning_message),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		String foreverStr = AppContext
				.getContext()
				.getResources()
				.getString(R.string.spinner_mist_schedule_forever);
		String untilStr = AppContext
				.getContext()
				.getResources()
				.getString(R.string.spinner_mist_schedule_until);
		// The selected item text is read from both spinners, but each check below applies only
		// when its radio button is checked.
		String dailyRangeStr = dailyRangeSpinner.getSelectedItem().toString();
		String weeklyRangeStr = weeklyRangeSpinner.getSelectedItem().toString();

		// The range check runs only when the selected label is neither the "forever" nor the
		// "until" text, which means a concrete date was picked into slot 1.
		if (dailyRadioButton.isChecked() && !isDeleting
				&& !(dailyRangeStr.contains(foreverStr))
				&& !(dailyRangeStr.contains(untilStr))) {
			// Both sides are built at 00:00, so a range end on the start day itself passes and
			// only an earlier day is rejected.
			Date repeatStartTime = buildDate(startYear, startMonth + 1,
					startDay, 0, 0);
			Date repeatEndTime = buildDate(dailyEndYear, dailyEndMonth + 1, dailyEndDay, 0, 0);
			if (repeatStartTime.compareTo(repeatEndTime) > 0) {
				Toast.makeText(
						this,
						getString(R.string.daily_repeat_warning_message),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		if (weeklyRadioButton.isChecked() && !isDeleting
				&& !(weeklyRangeStr.contains(foreverStr))
				&& !(weeklyRangeStr.contains(untilStr))) {
			Date repeatStartTime = buildDate(startYear, startMonth + 1,
					startDay, 0, 0);
			Date repeatEndTime = buildDate(weeklyEndYear, weeklyEndMonth + 1, weeklyEndDay, 0, 0);
			if (repeatStartTime.compareTo(repeatEndTime) > 0) {
				Toast.makeText(
						this,
						getString(R.string.weekly_repeat_warning_message),
						Toast.LENGTH_SHORT).show();
				return;
			}
		}

		// Only the clock times count, not the dates. For example, 22:30 to 01:15 gives (1-22)*3600
		// + (15-30)*60 = -76500, and adding 86400 gives 9900 seconds.
		durationSeconds = (endHour - startHour) * 3600
				+ (endMinute - startMinute) * 60;
		// An end time before the start time runs past midnight, not a negative length.
		if (durationSeconds < 0) {
			durationSeconds += 24 * 3600;
		}
		if (isDeleting) {
			durationSeconds = 0;
		}
		// Without a level nothing is published, even when deleting.
		if (mistLevel == 0) {
			Toast.makeText(
					this,
					getResources().getString(
							R.string.select_mist_level_message),
					Toast.LENGTH_SHORT).show();
		} else {
			setLoading(true);

			// The start is built in the phone's zone, then read back below in the device's zone.
			Calendar c = Calendar.getInstance(TimeZone.getDefault(),
					Locale.getDefault());
			c.set(Calendar.YEAR, startYear);
			c.set(Calendar.MONTH, startMonth);
			c.set(Calendar.DAY_OF_MONTH, startDay);
			c.set(Calendar.HOUR_OF_DAY, startHour);
			c.set(Calendar.MINUTE, startMinute);
			// The device offset arrives as fractional hours and becomes a "GMT±HH:MM" id. The
			// offset is rounded to whole minutes, and the hours and minutes are zero-padded after
			// an explicit sign. For example, -3.0 gives "-03" and "00", so the id is
			// "GMT-03:00".
			int zoneTotalMinutes = Math.round(deviceTimezone * 60);
			int zoneAbsMinutes = Math.abs(zoneTotalMinutes);

			String timeZone = (zoneTotalMinutes < 0 ? "-" : "+")
					+ String.format("%02d", zoneAbsMinutes / 60) + ":"
					+ String.format("%02d", zoneAbsMinutes % 60);
			Calendar calendar = Calendar.getInstance(TimeZone
					.getTimeZone("GMT" + timeZone), Locale.getDefault());
			// The same instant read in the device zone. With the phone on UTC at 08:00 and a
			// +05:30 device, startHour becomes 13 and startMinute 30. These values replace the
			// fields.
			calendar.setTimeInMillis(c.getTimeInMillis());
			startHour = calendar.get(Calendar.HOUR_OF_DAY);
			startMinute = calendar.get(Calendar.MINUTE);
			// A save always recomputes day from the device-zone weekday, 0 for Sunday to 6 for
			// Saturday. A delete keeps the "day" extra unless that extra is negative.
			if (day < 0 || !isDeleting) {
				day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
			}
			AppLog.debug("Schedule Day Submit ", "" + day);
			// With the example above, 13*3600 + 30*60 gives 48600.
			startSeconds = startHour * 3600 + startMinute * 60;
			// Both day numbers are computed in the phone's default zone.
			int sDay = computeDayNumber(true,timeZone);
			int eDay = computeDayNumber(false,timeZone);

			// For example:
			// "schedule&value=9900&level=2&setup=1&date=3&start_time=48600&start_date=…&end_date=0&sch_id=0",
			// where end_date 0 is an open-ended daily range.
			String commandStr = "schedule" + "&value=" + durationSeconds
					+ "&level=" + mistLevel + "&setup=" + repeatMode + "&date="
					+ day + "&start_time=" + startSeconds + "&start_date="
					+ sDay + "&end_date=" + eDay + "&sch_id="
					+ scheduleId;
			AppLog.debug("Schedule Command", commandStr);
			// This activity is passed as the callback, so the reply arrives in onResponseWithValue
			// or onResponse.
			MqttSessionManager.getInstance().publishCommand(deviceId,
					commandStr, this);
		}

	}

	/**
	 * Returns the chosen date as whole days since the epoch, rounded to the nearest day. The
	 * calendar is cleared first, so it holds the chosen date's midnight, not the current time of
	 * day (which would round an afternoon to the next day). A repeat range end of all zeros means
	 * no end and is sent as 0.
	 */
	private int computeDayNumber(boolean isStart,String timeZone) {
		int dayNumber = 0;
		Calendar c = Calendar.getInstance(TimeZone.getDefault(),
				Locale.getDefault());
		c.clear();
		if (isStart) {
			c.set(Calendar.YEAR, startYear);
			c.set(Calendar.MONTH, startMonth);
			c.set(Calendar.DAY_OF_MONTH, startDay);

			// Rounding maps local midnight to its calendar day. In a UTC+05:30 zone, midnight is
			// 18:30 UTC on the previous day, about 0.77 of that day, which rounds up. In a
			// UTC-03:00 zone it is 03:00 UTC, 0.125 of the day, which rounds down.
			dayNumber = (int) Math.round(c.getTimeInMillis() / 1000.0 / 86400);
		} else {
			// Only dateTarget 2 uses the repeat range end. Any other value uses the end date
			// fields.
			if (dateTarget == 2) {
				// Any repeatMode other than 1 reads the weekly end fields.
				if(repeatMode == 1) {
					if (dailyEndDay == 0 && dailyEndMonth == 0 && dailyEndYear == 0) {
						dayNumber = 0;
					} else {
						c.set(Calendar.YEAR, dailyEndYear);
						c.set(Calendar.MONTH, dailyEndMonth);
						c.set(Calendar.DAY_OF_MONTH, dailyEndDay);

						dayNumber = (int) Math.round(c.getTimeInMillis() / 1000.0 / 86400);
					}
				}else{
					if (weeklyEndYear == 0 && weeklyEndMonth == 0 && weeklyEndDay == 0) {
						dayNumber = 0;
					} else {
						c.set(Calendar.YEAR, weeklyEndYear);
						c.set(Calendar.MONTH, weeklyEndMonth);
						c.set(Calendar.DAY_OF_MONTH, weeklyEndDay);

						dayNumber = (int) Math.round(c.getTimeInMillis() / 1000.0 / 86400);
					}
				}

			} else {
				c.set(Calendar.YEAR, endYear);
				c.set(Calendar.MONTH, endMonth);
				c.set(Calendar.DAY_OF_MONTH, endDay);

				dayNumber = (int) Math.round(c.getTimeInMillis() / 1000.0 / 86400);
			}
		}

		return dayNumber;
	}

	/**
	 * Handling waits 3000 ms on a Handler bound to the calling thread's looper. finish is then
	 * called whatever the reply.
	 */
	@Override
	public void onResponseWithValue(String mobileId, String deviceId,
									String command, String type, String value) {
		new Handler().postDelayed(() -> {
            setLoading(false);
            // MqttSessionManager passes (mac, command name, reply value, command id, sent command):
            // the name is in deviceId and the result in command.
            if(deviceId.startsWith("schedule")){

                // A result of "0" counts as success. A successful save also logs the start and end
                // labels to the analytics tracker.
                if (command.equals("0") && !isDeleting) {
                    Toast.makeText(this, getResources().getString(R.string.schedule_saved_msg), Toast.LENGTH_SHORT).show();
                    EventParams params = new EventParams();
                    params.setStartTime(startTimeView.getText().toString());
                    params.setValue(endTimeView.getText().toString());
                    AnalyticsTracker.getInstance().logEvent("Humidifier", "schedule", params);
                } else if (command.equals("0") && isDeleting) {

                    Toast.makeText(this, getResources().getString(R.string.schedule_delete_msg), Toast.LENGTH_SHORT).show();

                } else {
                    if (!isDeleting) {
                        Toast.makeText(this, getResources().getString(R.string.schedule_save_fail_msg), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, getResources().getString(R.string.schedule_delete_fail), Toast.LENGTH_SHORT).show();
                    }
                }
            }

			finish();
		}, 3000);

	}

	/**
	 * Every reply through this path is shown as a failure. Nothing runs if the activity is already
	 * finishing or destroyed.
	 */
	@Override
	public void onResponse(String mobileId, String deviceId, String command,
						   String status) {
		if (!this.isFinishing() && !this.isDestroyed()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    setLoading(false);
                    if (!isDeleting) {
                        Toast.makeText(
                                getApplicationContext(),
                                getResources()
                                        .getString(
                                                R.string.schedule_save_fail_msg),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.schedule_delete_fail),
                                Toast.LENGTH_SHORT).show();
                    }

                    finish();
                }
            });
        }

	}

	/**
	 * The dialog cannot be dismissed without choosing. Yes sends the delete through saveSchedule,
	 * which still needs a nonzero mist level to publish.
	 */
	private void confirmDelete() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.schedule_delete_confirm_msg);
		builder.setCancelable(false)
				.setPositiveButton(R.string.yes,
						(dialog, which) -> {
							setLoading(true);
							durationSeconds = 0;
							isDeleting = true;
							saveSchedule();
						})
				.setNegativeButton(R.string.no,
						(dialog, which) -> {
							// User cancelled the dialog
							dialog.cancel();
						});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}

	/**
	 * The weekday sent as the date parameter. It is -1 until set from the "day" extra in edit mode
	 * or computed in saveSchedule.
	 */
	private int day = -1;
}
