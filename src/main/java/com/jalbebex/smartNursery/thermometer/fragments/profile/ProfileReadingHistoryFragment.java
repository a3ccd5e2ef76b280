/*
 * Shows one thermometer profile's temperature readings as a scrolling list and a line chart, and
 * lets the user delete, move or share selected readings. Readings arrive page by page from
 * DeviceManager.getEvents, are merged by id into readings, sorted newest first, and pushed to both
 * the adapter and the chart. Delete and move run through server calls whose results come back
 * through messageHandler: a move posts the readings to the target profile, then deletes them here,
 * and the delete success removes them locally. Share writes a chart image and an HTML table to
 * external storage and offers them through a chooser.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.AuthTokenRequest;
import com.jalbebex.framework.api.request.DeviceSettingsRequest;
import com.jalbebex.framework.api.request.EventDeleteRequest;
import com.jalbebex.framework.api.request.EventListRequest;
import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.framework.api.response.EventsResponse;
import com.jalbebex.smartNursery.audioMonitoring.soundLog.EndlessScrollListener;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.base.MessageFragment;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.thermometer.persistances.ThermoProfileRepository;
import com.jalbebex.smartNursery.thermometer.util.DateUtil;
import com.jalbebex.smartNursery.thermometer.util.ListSorter;
import com.jalbebex.smartNursery.thermometer.util.TemperatureUtils;
import com.jalbebex.smartNursery.thermometer.views.adapters.EventHistoryAdapter;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ProfileReadingHistoryFragment extends MessageFragment<EventsResponse>
		implements EventHistoryAdapter.SelectionListener {

	private static final String TAG_NAME = "ReadingHistoryFragment";
	/**
	 * Assigned by the generated ViewBinder once the view exists; null before that and after
	 * unbinding, which is why updateChart checks mChart.
	 */
	@BindView(R.id.chart_history)
	CombinedChart mChart;
	@BindView(R.id.avatar_history)
	CircleImageView mAvatar;
	@BindView(R.id.name_history)
	TextView mNameTextView;
	@BindView(R.id.age_history)
	TextView mAgeTextView;
	@BindView(R.id.recycler_view_profile_history)
	RecyclerView mRecyclerView;
	@BindView(R.id.thermo_history_tv_date)
	TextView tvDate;

	/**
	 * Replaced wholesale by the adapter through onSelectionChanged; delete and move both act on
	 * whatever list is held here when they run.
	 */
	private List<EventItem> selectedReadings = new ArrayList<>();

	private ThermoProfile profile;
	private EventHistoryAdapter adapter;
	/**
	 * Read once when the fragment object is constructed, so a unit change made while this fragment
	 * lives is not reflected in the chart, table or labels.
	 */
	private boolean useFahrenheit = SmartNurseryApplication.isFahrenheit();
	/**
	 * Master list of loaded readings, kept sorted newest first; the adapter, the chart and the
	 * shared HTML table all read from it.
	 */
	private List<EventItem> readings = new ArrayList<>();
	/**
	 * Timestamps parallel to readings by index, rebuilt in updateChart so that chart x value i can
	 * be labelled with reading i's date.
	 */
	private List<String> readingDates = new ArrayList<>();
	/**
	 * Page count reported by the last successful load; onLoadMore stops requesting once
	 * currentPage exceeds it.
	 */
	private int totalPages;
	/**
	 * Page index sent as the request offset; starts at 0 and grows by one per endless-scroll
	 * trigger.
	 */
	private int currentPage = 0;

	/**
	 * The profile must travel in the arguments because onCreate reads it back from there; a
	 * fragment made without this factory has no profile and fails in onCreate.
	 */
	public static ProfileReadingHistoryFragment newInstance(ThermoProfile profile) {
		Bundle args = new Bundle();
		args.putSerializable("args_profile", profile);
		ProfileReadingHistoryFragment fragment = new ProfileReadingHistoryFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.info(TAG_NAME, "onCreate");
		profile = (ThermoProfile) getArguments().getSerializable("args_profile");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profile_reading_history, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Text the chart shows until updateChart supplies data, and again whenever no readings are
		// loaded.
		mChart.setNoDataText(getString(R.string.no_chart_data_available));

		// The date label shows today's date, not the date of any reading.
		tvDate.setText(Util.formatDate(new Date(), "dd MMM yyyy"));

		SmartNurseryApplication.loadImage(profile.getAvatarPath(), mAvatar);
		mNameTextView.setText(profile.getName());
		mAgeTextView.setText(DateUtil.getAgeText(getContext(), profile.getDateOfBirth()));

		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(layoutManager);

		adapter = new EventHistoryAdapter(getContext());
		adapter.setLastRowVisible(false);
		adapter.setListener(this);
		mRecyclerView.setAdapter(adapter);
		// Loads the next page when the list nears its end; the loop ends once currentPage passes
		// totalPages, e.g. with totalPages 2 the scroll loads pages 1, 2 and 3, then stops.
		mRecyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {

			@Override
			public void onLoadMore(int current_page, int totalItemsCount, RecyclerView view) {
				if (currentPage <= totalPages) {
					currentPage++;
					loadReadings();
				}
			}
		});

		// First load, for page currentPage, which is 0 on a new fragment and after onDestroyView.
		loadReadings();
	}

	@Override
	public void onSelectionChanged(List<EventItem> readings) {
		// Keeps the adapter's list reference itself, so later changes the adapter makes to that
		// list are visible here.
		selectedReadings = readings;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Resetting paging and lists means a recreated view reloads from page 0 instead of merging
		// into stale data.
		currentPage = 0;
		readings = new ArrayList<>();
		selectedReadings = new ArrayList<>();
	}

	@OnClick(R.id.delete_profile_history)
	public void onDeleteClick() {
		if (selectedReadings.isEmpty())
			showToast(R.string.select_readings);
		else
			showDeleteConfirmDialog();
	}

	@OnClick(R.id.move_profile_history)
	public void onMoveClick() {
		if (selectedReadings.isEmpty())
			showToast(R.string.select_readings);
		else
			showMoveDialog();
	}

	private void showDeleteConfirmDialog() {
		(new AlertDialog.Builder(getActivity())).setMessage(R.string.delete_from_log)
				.setNegativeButton(R.string.no, null)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteReadings(true);
					}
				})
				.create().show();
	}

	/**
	 * isLoading only picks the progress text; both callers pass true. Selected ids are joined with
	 * commas, e.g. ids 5, 9 and 12 give "5,9,12". Success sends message 1000, which removes the
	 * readings locally; failure only hides progress and shows a toast, leaving the list unchanged.
	 */
	private void deleteReadings(boolean isLoading) {
		if (isLoading) {
			showProgress(R.string.loading);
		} else {
			showProgress(R.string.delete_progress);
		}
		String token = SharedPreferenceManager.getInstance().getString("api_key", null);
		EventDeleteRequest request = new EventDeleteRequest(token, profile.getDevice().getMacAddress());
		StringBuilder eventCode = new StringBuilder();
		for (int i = 0; i < selectedReadings.size(); i++) {
			eventCode.append(selectedReadings.get(i).getId());
			if (i!=selectedReadings.size()-1) eventCode.append(",");
		}
		request.setEventIds(eventCode.toString());
		AppLog.debug(TAG_NAME, "Event Code: " + request.getEventIds());
		DeviceManager.getInstance(getActivity()).deleteEvents(request, response -> {
					messageHandler.sendEmptyMessage(1000);
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.error(TAG_NAME, error.getMessage(), new Object[0]);
						hideProgress();
						if (error instanceof TimeoutError) {
							showToast(R.string.delete_event_time_out);
						} else {
							showToast(R.string.delete_error);
						}
					}
				});
	}

	private void loadReadings() {
		// An item count of 1 or less counts as no readings loaded yet, so a full progress
		// indicator is shown; otherwise the adapter's last row is shown instead and hidden again
		// when the result arrives.
		if (adapter.getItemCount() <= 1)
			showProgress(R.string.loading);
		else adapter.setLastRowVisible(true);
		String token = SharedPreferenceManager.getInstance().getString("api_key", null);
		DeviceSettingsRequest request = new DeviceSettingsRequest(token, profile.getDevice().getMacAddress());
		request.setDescription(profile.getProfileId());
		request.setOffset(currentPage);
		// Each request asks for at most 200 events of event code "78" for this profile's id, on
		// the device identified by its MAC address.
		request.setLimit(200);
		request.setEventCode("78");
		DeviceManager.getInstance(getActivity()).getEvents(request, new Response.Listener<EventsResponse>() {
			@Override
			public void onResponse(EventsResponse response) {
				AppLog.debug(TAG_NAME, "Load Event Ok");
				// The response travels through messageHandler with arg1 set to 100 and the
				// response as obj; a failed load sends what 110 instead.
				Message message = new Message();
				message.arg1 = 100;
				message.obj = response;
				messageHandler.sendMessage(message);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				AppLog.error(TAG_NAME, error.getMessage(), new Object[0]);
				messageHandler.sendEmptyMessage(110);
			}
		});
	}

	@Override
	protected void onFinishMessage() {
		super.onFinishMessage();
		hideProgress();

		// The callback can arrive after the fragment is detached; getString and the message need
		// an attached fragment, so they are skipped then.
		if (isAdded()) {
			if (adapter != null) {
				adapter.setLastRowVisible(false);
			}

			showMessage(getString(R.string.connection_failed));
		}
	}

	@Override
	protected void onObjectMessage(EventsResponse eventsResponse) {
		super.onObjectMessage(eventsResponse);
		hideProgress();
		if (isAdded()) {
			if (adapter != null) {
				adapter.setLastRowVisible(false);
			}
			// totalPages is updated even when the page holds no events, which lets onLoadMore stop
			// once pages run out.
			totalPages = Integer.valueOf(eventsResponse.getTotalPages());
		if (eventsResponse.getEvents() != null && eventsResponse.getEvents().length > 0) {
				mergeReadings(eventsResponse.getEvents());
				// The adapter and chart are refreshed only when this page added events; an empty
				// page leaves them as they were.
				adapter.setItems(readings, false);
				updateChart();
				AppLog.debug(TAG_NAME, "Items: " + eventsResponse.getEvents().length);
			}
			AppLog.debug(TAG_NAME, "Total Items: " + (adapter.getItemCount() - 1));
			AppLog.debug(TAG_NAME, "Page: " + currentPage);
			AppLog.debug(TAG_NAME, "Total Page: " + totalPages);
			AppLog.debug(TAG_NAME, "Total Event: " + eventsResponse.getTotalEvents());
		}
	}

	@Override
	protected void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
			case 1000:
				hideProgress();
				// removeAll matches by EventItem equality, so it only removes entries that compare
				// equal to the selected objects.
				readings.removeAll(selectedReadings);
				// readings stays sorted after removal; this keeps the chart's index order and the
				// date labels in step.
				sortReadings();
				adapter.setItems(readings, true);
				updateChart();
				break;
			case 1002:
				Log.d(TAG_NAME, "onResponse success");
				hideProgress();
				// moved readings are removed from this profile
				deleteReadings(true);
				showMessage(getString(R.string.move_reading_successful));
				break;
		}
	}

	@OnClick(R.id.share_profile_history)
	public void onShareClick() {
		// The image path must match where mChart.saveToPath("chart", "/Chart") writes, which is
		// chart.png under the external storage Chart folder, since the chooser attaches this file.
		File file = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/Chart/chart.png");
		if (!file.exists()) {
			try {
				File dir = new File(file.getParent());
				dir.mkdirs();
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mChart.saveToPath("chart", "/Chart");
		// Rewritten on every share so the HTML table reflects the readings currently loaded.
		writeChartDataHtml();
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.setType("message/rfc822");
		PackageManager packageManager = context.getPackageManager();
		// Candidate apps are found with a text/plain ACTION_SEND query, while the chooser's base
		// intent is typed message/rfc822.
		Intent testIntent = new Intent(Intent.ACTION_SEND);
		testIntent.setType("text/plain");
		Intent openInChooser = Intent.createChooser(intent, getString(R.string.share));
		List<ResolveInfo> resInfo = packageManager.queryIntentActivities(testIntent, 0);
		List<LabeledIntent> intentList = new ArrayList<>();
		for (int j = 0; j < resInfo.size(); j++) {
			ResolveInfo resolveInfo = resInfo.get(j);
			String packageName = resolveInfo.activityInfo.packageName;
			// An app whose package contains "android.email" takes over the chooser's base intent
			// itself, turned into a multiple send carrying both the chart image and the HTML
			// table.
			if (packageName.contains("android.email")) {
				intent.setPackage(packageName);
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putExtra(Intent.EXTRA_SUBJECT,
						SmartNurseryApplication.getFormattedString(R.string.email_title_format, profile.getName()));
				intent.setType("image/jpeg");
				File htmlFile = new File(Environment.getExternalStorageDirectory().getPath()
						+ "/Chart/chart_data.html");
				ArrayList<Uri> imageUris = new ArrayList<>();
				imageUris.add(Uri.fromFile(file));
				imageUris.add(Uri.fromFile(htmlFile));
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						imageUris);
			} else if (packageName.contains("whatsapp") || packageName.contains("android.gm")) {
				Intent shareIntent = new Intent();
				shareIntent.setComponent(new ComponentName(packageName, resolveInfo.activityInfo.name));
				shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						SmartNurseryApplication.getFormattedString(R.string.email_title_format, profile.getName()));
				shareIntent.setType("image/jpeg");
				File htmlFile = new File(Environment.getExternalStorageDirectory().getPath()
						+ "/Chart/chart_data.html");
				ArrayList<Uri> imageUris = new ArrayList<>();
				imageUris.add(Uri.fromFile(file));
				if (packageName.contains("android.gm")) {
					imageUris.add(Uri.fromFile(htmlFile));
				}
				shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
						imageUris);
				intentList.add(new LabeledIntent(shareIntent, packageName, resolveInfo.loadLabel(packageManager), resolveInfo.icon));
			}
		}
		openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new LabeledIntent[intentList.size()]));
		startActivity(openInChooser);
	}

	private void writeChartDataHtml() {
		// The table is placed inside a single paragraph of a minimal HTML page; the file is
		// created first if absent and then overwritten.
		String file = String.format("<html><body><p>%s</p></body></html>", buildReadingsTable());
		File f = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/Chart/chart_data.html");
		if (!f.exists()) {
			try {
				File dir = new File(f.getParent());
				dir.mkdirs();
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			FileOutputStream fos = new FileOutputStream(Environment
					.getExternalStorageDirectory().getPath()
					+ "/Chart/chart_data.html");
			OutputStreamWriter out = new OutputStreamWriter(fos);
			try {
				out.append(file);
				out.close();
				fos.flush();
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Builds a two-column table, date taken and temperature, with one row per reading in the
	 * current list order, so newest first. Values are stored in Celsius; the unit flag picks a
	 * converted Fahrenheit string or the Celsius value formatted as a decimal.
	 */
	private String buildReadingsTable() {
		StringBuilder html = new StringBuilder();
		html.append("<table style=\\\"width:100\\%\\\" cellspacing=\\\"0\\\" cellpadding=\\\"0\\\" border=\\\"1\\\" align=\\\"center\\\">");
		html.append("<tr>");
		String thdate = String.format("<th align=\\\"center\\\">%s</th>", "Date taken");
		String thTemp = String.format("<th align=\\\"center\\\">%s</th>", "Temperature");
		html.append(thdate);
		html.append(thTemp);
		html.append("<tr>");
		for (EventItem event : readings) {
			html.append("<tr>");
			String date = String.format("<td align=\\\"center\\\">%s</td>",
					DateUtil.formatDayAndTime(event.getTimeStamp()));
			String temp;
			if (useFahrenheit) {
				temp = SmartNurseryApplication.getFormattedString(R.string.fahrenheit_format,
						TemperatureUtils.convertCelsiusStringToFahrenheit(event.getValue()));
			} else {
				temp = SmartNurseryApplication.getFormattedString(R.string.celsius_format, TemperatureUtils.formatDecimalString(event.getValue()));
			}
			temp = String.format("<td align=\\\"center\\\">%s</td>", temp);
			html.append(date);
			html.append(temp);
			html.append("<tr>");
		}
		html.append("</table>");
		return html.toString();
	}

	private void updateChart() {
		// Rebuilt from readings before the formatter below runs, so label index i always matches
		// entry index i from buildLineData.
		readingDates = new ArrayList<>();
		for (EventItem reading : readings) {
			readingDates.add(reading.getTimeStamp());
		}
		if (mChart != null) {
			mChart.setExtraRightOffset(30f);
			mChart.setExtraLeftOffset(30f);
			// Both axes are hidden but still given fixed ranges because entries bind to the left
			// axis and its range decides vertical scaling: 70 to 125 in Fahrenheit, 20 to 50 in
			// Celsius.
			mChart.getDescription().setEnabled(false);
			mChart.setDrawGridBackground(false);
			mChart.setDrawBarShadow(false);
			mChart.setDrawValueAboveBar(true);
			mChart.setHighlightFullBarEnabled(false);
			mChart.getDescription().setEnabled(false);

			Legend l = mChart.getLegend();
			l.setWordWrapEnabled(true);
			l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
			l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
			l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
			l.setDrawInside(true);
			l.setEnabled(false);

			YAxis rightAxis = mChart.getAxisRight();
			rightAxis.setDrawGridLines(false);
			rightAxis.setEnabled(false);
			if (useFahrenheit) {
				rightAxis.setAxisMinimum(70f);
				rightAxis.setAxisMaximum(125f);
			} else {
				rightAxis.setAxisMinimum(20f);
				rightAxis.setAxisMaximum(50f);
			}
			YAxis leftAxis = mChart.getAxisLeft();
			leftAxis.setDrawGridLines(false);
			leftAxis.setEnabled(false);
			if (useFahrenheit) {
				leftAxis.setAxisMinimum(70f);
				leftAxis.setAxisMaximum(125f);
			} else {
				leftAxis.setAxisMinimum(20f);
				leftAxis.setAxisMaximum(50f);
			}
			XAxis xAxis = mChart.getXAxis();
			xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
			xAxis.setAxisMinimum(0f);
			xAxis.setGranularity(1f);
			xAxis.setAxisLineColor(Color.WHITE);
			xAxis.setTextColor(Color.WHITE);
			xAxis.setGridColor(Color.WHITE);
			// x values are reading indexes, labelled with the reading's date
			xAxis.setValueFormatter((value, axis) -> readingDates.isEmpty() ?
					"" : DateUtil.reformatIsoDate(readingDates.get((int) value % readingDates.size())
					, "MMM dd"));

			CombinedData data = new CombinedData();
			if (!readings.isEmpty()) {
				data.setData(buildLineData());
			}
			// The quarter-unit margin keeps the last point from sitting on the chart's right edge.
			xAxis.setAxisMaximum(data.getXMax() + 0.25f);
			mChart.setData(data);
			mChart.invalidate();
			// fitScreen resets any earlier zoom before zooming again, so repeated updates do not
			// compound. The zoom grows with the count: 14 readings give scaleX 2 and a 3x
			// horizontal zoom, about seven readings per screen, anchored at the left.
			mChart.fitScreen();
			float scaleX = (float) readings.size() / 7f;
			mChart.zoom(1.0f + scaleX, 1.0f, 0f, 0f);
		}
	}

	/**
	 * Entry x is the reading's list index, not its time, so points are evenly spaced whatever the
	 * gaps between readings; y is the temperature in the current unit, parsed back from the
	 * formatted string.
	 */
	private LineData buildLineData() {
		LineData d = new LineData();

		ArrayList<Entry> entries = new ArrayList<>();
		for (int index = 0; index < readings.size(); index++) {
			String temp = useFahrenheit ?
					TemperatureUtils.convertCelsiusStringToFahrenheit(readings.get(index).getValue()) :
					TemperatureUtils.formatDecimalString(readings.get(index).getValue());
			entries.add(new Entry(index, Float.valueOf(temp)));
		}

		LineDataSet set = new LineDataSet(entries, "");
		set.setColor(Color.WHITE);
		set.setLineWidth(1f);
		set.setCircleColor(Color.WHITE);
		set.setCircleRadius(5f);
		set.setCircleColorHole(Color.WHITE);
		set.setFillColor(Color.parseColor("#29abe2"));
		set.setCircleHoleRadius(3f);
		// Point labels format the plotted y value with the same unit string as the table, so chart
		// and share output agree.
		set.setValueFormatter((value, entry, dataSetIndex, viewPortHandler) -> {
			if (useFahrenheit) {
				return SmartNurseryApplication.getFormattedString(R.string.fahrenheit_format, entry.getY());
			} else {
				return SmartNurseryApplication.getFormattedString(R.string.celsius_format, entry.getY());
			}
		});
		set.setDrawValues(true);
		set.setMode(LineDataSet.Mode.CUBIC_BEZIER);
		set.setDrawCircles(true);
		set.setValueTextSize(10f);
		set.setValueTextColor(Color.WHITE);
		set.setAxisDependency(YAxis.AxisDependency.LEFT);
		d.addDataSet(set);

		return d;
	}

	private void showMoveDialog() {
		// Lists the device's other profiles as move targets; removePosition records where the
		// current profile sits so children can be trimmed to match the adapter.
		List<ThermoProfile> children = ThermoProfileRepository.getProfilesByDevice(profile.getDevice());
		ArrayAdapter<String> profileAdapter = new ArrayAdapter<>(
				getActivity(), R.layout.single_choice_layout);
		int removePosition = 0;
		for (int i = 0; i < children.size(); i++) {
			ThermoProfile child = children.get(i);
			if (child.getId() == profile.getId()) {
				removePosition = i;
			} else {
				profileAdapter.add(child.getName());
			}
		}
		if (profileAdapter.getCount() == 0) {
			showToast(R.string.have_one_profile_warning);
		} else {
			// After this removal children lines up index for index with the dialog entries, e.g.
			// [A, current, C] shows A and C, and checked position 1 picks C.
			children.remove(removePosition);
			(new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom)).setTitle(R.string.choose_profile_to_move)
					.setSingleChoiceItems(profileAdapter, 0, (dialog, which) -> {

					})
					.setPositiveButton(R.string.move, (dialog, which) -> {
						int checkedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
						ThermoProfile selectedProfile = children.get(checkedPosition);
						// A target device with no stored auth token needs one fetched first;
						// otherwise the move posts directly.
						if (TextUtils.isEmpty(selectedProfile.getDevice().getDeviceAuthToken())) {
							requestTokenAndMove(selectedProfile);
						} else {
							moveReadings(selectedProfile);
						}
					})
					.setNegativeButton(R.string.cancel, null)
					.create().show();
		}
	}

	private void requestTokenAndMove(ThermoProfile selectedProfile) {
		showProgress(R.string.loading);
		String token = SharedPreferenceManager.getInstance().getStringOrDefault("api_key", null);
		AppLog.debug("Get Device Token", selectedProfile.getDevice().getDeviceId());
		String macAddress = selectedProfile.getDevice().getMacAddress();
		AuthTokenRequest request = new AuthTokenRequest(
				token, macAddress);
		DeviceManager.getInstance(getActivity()).getDeviceToken(request,
				response -> {
					if (isAdded()) {
						hideProgress();
						// The token comes back encrypted and is decrypted with the device's MAC
						// address, then saved so a later move to this device skips the fetch.
						selectedProfile.getDevice().setDeviceAuthToken(response.decryptAuthToken(selectedProfile.getDevice().getMacAddress()));
						ThermoProfileRepository.saveDevice(selectedProfile.getDevice());
						moveReadings(selectedProfile);
					}
				},
				error -> {
					if (isAdded()) {
						hideProgress();
						if (error instanceof TimeoutError) {
							showToast(R.string.connection_timeout);
						} else {
							showMessage(error.getMessage());
						}
					}
				});
	}

	/**
	 * Each selected reading is recreated on the target profile with the same value and capture
	 * time, reformatted from the "Z" suffixed form to one without it. The post uses the target
	 * device's auth token, and success sends message 1002, which deletes the originals from this
	 * profile.
	 */
	private void moveReadings(ThermoProfile selectedProfile) {
		showProgress(R.string.loading);
		ArrayList<EventListRequest.EventEntry> entryArray = new ArrayList<>();
		for (EventItem selectedItem : selectedReadings) {
			EventListRequest.EventEntry entry = new EventListRequest().new EventEntry();
			entry.setAlert("78");
			entry.setProfileId(selectedProfile.getProfileId());
			entry.setValue(selectedItem.getValue());
			entry.setCapturedAt(DateUtil.reformatDate(selectedItem.getTimeStamp(), "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss"));
			entryArray.add(entry);
		}
		AppLog.debug(TAG_NAME, "Selected Item: " + selectedReadings.size());
		EventListRequest request = new EventListRequest();
		request.setEvents(entryArray);
		ThermometerDevice device = selectedProfile.getDevice();
		DeviceManager.getInstance(getActivity()).postDeviceEvents(
				device.getDeviceAuthToken(), request,
				response -> {
					if (response.getData() != null && response.getData().length > 0) {
						AppLog.debug(TAG_NAME, response.getData()[0]);
						AppLog.debug(TAG_NAME, "Moved: " + response.getData().length);
					} else {
						AppLog.debug(TAG_NAME, "null data of response after moved event");
					}
					messageHandler.sendEmptyMessage(1002);
				},
				error -> {
					hideProgress();
					Log.d(TAG_NAME, "onErrorResponse Failed");
					showToast(R.string.move_reading_failed);
				});
	}


	/**
	 * Duplicate ids keep the reading already held, e.g. held ids {1, 2} plus new {2, 3} give {1,
	 * 2, 3}. The HashMap loses order, so sorting afterwards is required.
	 */
	private void mergeReadings(EventItem[] eventsResponse) {
		ArrayList<EventItem> newEvents = new ArrayList<>(Arrays.asList(eventsResponse));
		if (readings.isEmpty()) {
			readings.addAll(newEvents);
		} else {
			HashMap<Integer, EventItem> itemMap = new HashMap<>();
			for (EventItem event : readings) {
				itemMap.put(event.getId(), event);
			}
			for (EventItem event : newEvents) {
				int eventCode = event.getId();
				if (!itemMap.containsKey(eventCode)) {
					itemMap.put(eventCode, event);
				}
			}
			readings = new ArrayList<>(itemMap.values());
		}
		sortReadings();
	}

	private void sortReadings() {
		ListSorter.sortByDateDescending(readings);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Hides any progress left showing by a request that had not returned when the fragment
		// stopped.
		hideProgress();
	}

	@Override
	public void onDestroy() {
		AppLog.info(TAG_NAME, "onDestroy");
		super.onDestroy();
	}
}
