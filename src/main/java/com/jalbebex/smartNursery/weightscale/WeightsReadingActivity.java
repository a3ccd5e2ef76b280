/*
 * Shows the weight readings pulled from one BLE scale and lets the user assign the selected ones
 * to a profile. onCreate reads the device id, name and MAC from the intent and wires the views.
 * onResume starts a filtered 10-second scan, onDevicesFound connects to the matching MAC, and
 * onConnectEvent with onDeviceData runs a notify/write handshake (random number, verification
 * code, time offset) before weight packets arrive. Readings are grouped by day in readingsByDate,
 * with dates giving the group order, and both persist as JSON in shared preferences between
 * visits. Picking a profile stores each selected reading as a local event, uploads the batch and
 * removes those readings from the list.
 */
package com.jalbebex.smartNursery.weightscale;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.le.ScanFilter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.app.ConnectionType;
import com.jalbebex.framework.error.CodedException;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.core.connectivityManager.BleManager;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.EventListRequest;
import com.jalbebex.framework.api.request.EventListRequest.EventEntry;
import com.jalbebex.framework.api.response.DataArrayResponse;
import com.jalbebex.framework.service.connectivity.ConnectivityService;
import com.jalbebex.framework.service.connectivity.DiscoveryCallback;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.framework.service.database.DeviceDatabase;
import com.jalbebex.framework.service.model.DeviceProfile;
import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartNursery.songs.ScaleProfileDatabase;
import com.jalbebex.smartNursery.event.Notification;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.weightscale.adapter.ProfileListAdapter;
import com.jalbebex.smartNursery.weightscale.adapter.WeightReadingsAdapter;
import com.jalbebex.smartNursery.weightscale.model.WeightReading;
import com.jalbebex.smartnursery.R;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click listener for the select-all controls and as the BLE discovery callback, so
 * the connectivity service reports scan, connect and data events straight into this activity.
 */
public class WeightsReadingActivity extends Activity implements
		View.OnClickListener, DiscoveryCallback {
	private TextView scaleNameText;
	private ImageView loadingImage;
	private Button saveButton, cancelButton;
	private LinearLayout allProfilesLayout;
	private ListView profileListView;
	private TextView toolbarTitle;
	ScaleProfileDatabase profileDb;
	DeviceDatabase deviceDb;
	private List<DeviceProfile> profiles;
	/**
	 * Static so that a later tap can cancel the "select readings" toast from an earlier tap before
	 * showing a new one.
	 */
	private static Toast toast;
	private LinearLayout selectAllLayout;
	private ImageView selectAllIcon;
	private WeightReadingsAdapter readingsAdapter;

	private ExpandableListView readingsListView;
	private ArrayList<Object> items = new ArrayList<Object>();
	private ArrayList<WeightReading> weightReadings = new ArrayList<WeightReading>();
	int selectedPosition = -1;
	private boolean allSelected = false, bleConnected = false;
	/**
	 * randomBytes receives bytes 1 to 4 of the scale's A1 packet in reverse order;
	 * verificationCode is a 0x20 command byte followed by four password-XOR-random bytes.
	 */
	private byte[] passwordBytes = new byte[4], randomBytes = new byte[4],
			verificationCode = new byte[5];
	private ImageView modeImage;
	private View modeDivider;
	/**
	 * Display order of the day groups; every entry must also be a key of readingsByDate, because
	 * the loops below index the map through this list while bounding them by either size.
	 */
	private ArrayList<String> dates = new ArrayList<>();
	/**
	 * Hashtable keys have no order, so the dates list supplies it; each value list is sorted
	 * newest first after every load or new packet.
	 */
	private Hashtable<String, ArrayList<WeightReading>> readingsByDate = new Hashtable<>();
	private String deviceId = null, macAddress, apiKey, loginEmail, deviceName,
			weightUnit = null;

	/**
	 * The literal 'Z' only prints a letter; onCreate sets the UTC zone so the formatted
	 * captured_at value really is UTC.
	 */
	private SimpleDateFormat isoFormat = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss'Z'");

	/**
	 * Views are wired and persisted profiles are loaded here, but no readings are shown yet; they
	 * arrive later from shared preferences or the scale through onConnectEvent and onDeviceData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLog.logNavigation("ProfileWeightsActivity", "onCreate");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
		setContentView(R.layout.activity_profileweights);
		toolbarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
		toolbarTitle.setText("Scale");
		// The device id keys the saved readings, the scale mode and the device API key; the MAC
		// address picks the scale during scanning and keys the stored password.
		deviceId = getIntent().getStringExtra("DEVICE_ID");
		deviceName = getIntent().getStringExtra("DEVICE_NAME");
		macAddress = getIntent().getStringExtra("MAC_ADDRESS");
		// captured_at is UTC (its 'Z' says so); the default time zone would send local time
		isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		apiKey = SharedPreferenceManager.getInstance().getString("api_key", null);
		loginEmail = SharedPreferenceManager.getInstance().getString("login_email", null);
		readingsListView = (ExpandableListView) findViewById(R.id.profile_expandableListView);
		scaleNameText = (TextView) findViewById(R.id.txtProfileScaleName);
		modeImage = (ImageView) findViewById(R.id.scale_mode);
		modeDivider = findViewById(R.id.mode_divider);
		// Needs deviceId and the mode views to be assigned first, since it reads the mode stored
		// under that id.
		updateModeImage();
		scaleNameText.setText(deviceName);
		saveButton = (Button) findViewById(R.id.saveProfileWeight);
		cancelButton = (Button) findViewById(R.id.cancelProfileWeight);
		profileListView = (ListView) findViewById(R.id.lv_profileslist);
		allProfilesLayout = (LinearLayout) findViewById(R.id.ll_allprofiles);
		profileDb = ScaleProfileDatabase.getInstance();
		deviceDb = DeviceDatabase.getInstance();
		selectAllLayout = (LinearLayout) findViewById(R.id.ll_selectAllReadings);
		selectAllIcon = (ImageView) findViewById(R.id.iv_selectAllReadings);
		selectAllLayout.setOnClickListener(this);
		selectAllIcon.setOnClickListener(this);
		// Profiles are scoped to both the signed-in email and this device.
		profiles = profileDb.getAllProfiles(loginEmail, deviceId);
		loadingImage = (ImageView) findViewById(R.id.loading_image);
		// The spinning loading image doubles as a state flag: while it is visible, no readings
		// have been loaded, and the scan-finished and weight-packet handlers check this before
		// loading saved data.
		Animation animation = AnimationUtils.loadAnimation(
				WeightsReadingActivity.this, R.anim.image_rotate);
		loadingImage.startAnimation(animation);
		weightUnit = SharedPreferenceManager.getInstance().getString("WEIGHT_UNITS", null);
		ProfileListAdapter adapter = new ProfileListAdapter(getApplication(),
				profiles);
		profileListView.setAdapter(adapter);

		// Tapping a profile moves every selected reading to that profile: each one becomes a local
		// Event, an upload entry, and is removed from the list.
		profileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The profile id comes from the row's view holder tag, not from the position
				// argument.
				String selectedProfileId = ((ProfileListAdapter.ProfileListViewHolder) view
						.getTag()).profileType;
				allProfilesLayout.setVisibility(View.GONE);
				// hasElements notes that any reading exists at all, deleted that at least one was
				// selected; together they decide the hint toast below.
				boolean hasElements = false, deleted = false;
				ArrayList<EventEntry> events = new ArrayList<>();
				// Bounded by the map's size while indexing through dates, which is only correct
				// while the two hold the same groups.
				for (int i = 0; i < readingsByDate.size(); i++) {
					for (int j = 0; j < readingsByDate.get(dates.get(i)).size(); j++) {
						hasElements = true;
						if (readingsByDate.get(dates.get(i)).get(j)
								.isSelected()) {
							Event event = new Event();
							event.setDeviceId(deviceId);
							event.setName("weight");
							event.setValue(selectedProfileId
									+ ","
									+ readingsByDate.get(dates.get(i)).get(j)
											.getValue());
							event.setTimeStamp(readingsByDate.get(dates.get(i))
									.get(j).getTimeStamp());
							event.setEmail(loginEmail);
							deviceDb.insertEvent(event);
							// EventEntry is an inner class, so it needs an EventListRequest
							// instance to be created.
							EventEntry eventEntry = new EventListRequest().new EventEntry();
							eventEntry.setAlert("53");
							eventEntry.setProfileId(selectedProfileId);
							eventEntry.setValue(readingsByDate.get(
									dates.get(i)).get(j).getValue());
							// Readings store epoch milliseconds; they go through a Calendar into
							// isoFormat to produce the UTC captured_at text.
							Calendar tempCal = Calendar.getInstance();
							tempCal.setTimeInMillis(readingsByDate.get(
									dates.get(i)).get(j).getTimeStamp());
							eventEntry.setCapturedAt(isoFormat.format(tempCal
									.getTime()));
							events.add(eventEntry);
							Log.d("ProfileWeightsActivity", "Event Data: "
									+ event.value + " "
									+ event.getTimeStamp());
							Log.d("ProfileWeightsActivity",
									"Event Data: getCaptured_at "
											+ eventEntry.getCapturedAt());
							// Removing at j shifts the later readings down, so the j-- below makes
							// the next pass look at the same index again and none is skipped.
							readingsByDate.get(dates.get(i)).remove(j);
							Log.d("ProfileWeightsActivity", "Deleted item pos:"
									+ i + " " + j);
							j--;
							deleted = true;
						}
					}
					// A day left empty is dropped from both the map and the date list, and i--
					// keeps the next group from being skipped after the shift.
					if (readingsByDate.get(dates.get(i)).size() == 0) {
						readingsByDate.remove(dates.get(i));
						dates.remove(i);
						i--;
					}
				}
				// Runs after the loop even when nothing was selected, in which case the request
				// carries an empty list.
				uploadReadings(events);
				// Readings existed but none were selected, so the user is prompted to select some.
				if (hasElements && !deleted) {
					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(WeightsReadingActivity.this,
							getString(R.string.select_readings),
							Toast.LENGTH_SHORT);
					toast.show();
				}
				// Once every reading has been assigned, the saved JSON for this device is cleared
				// and the app returns to a fresh dashboard task.
				if (dates.size() == 0) {
					SharedPreferenceManager.getInstance().putString("weight_json_data" + deviceId, null);
					SharedPreferenceManager.getInstance().putString("weight_json_date" + deviceId, null);
					Intent intent = new Intent(WeightsReadingActivity.this,
							DashBoardActivity.class);
					// finishAffinity closes this activity and those below it in the same task
					// before the dashboard starts.
					finishAffinity();
					startActivity(intent);
				} else {
					if (readingsAdapter != null) {
						readingsAdapter.notifyDataSetChanged();
					}
				}
			}

		});
		// Clears all selections and saves what remains, so unassigned readings survive to the next
		// visit under this device's keys.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Gson gson = new Gson();
				for (int i = 0; i < dates.size(); i++) {
					for (int j = 0; j < readingsByDate.get(dates.get(i)).size(); j++) {
						if (readingsByDate.get(dates.get(i)).get(j)
								.isSelected()) {
							readingsByDate.get(dates.get(i)).get(j)
									.setSelected(false);
						}
					}
				}
				// Both the map and the date list are saved, since the map alone would lose the
				// group order.
				String json = gson.toJson(readingsByDate);
				String dateJson = gson.toJson(dates);
				SharedPreferenceManager.getInstance().putString("weight_json_data" + deviceId, json);
				SharedPreferenceManager.getInstance().putString("weight_json_date" + deviceId, dateJson);
				finish();
			}
		});

		// Saving only reveals the profile list; the real work happens when a profile is tapped.
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				allProfilesLayout.setVisibility(View.VISIBLE);
			}
		});

		// The adapter starts with the empty collections; setData later hands it whatever the
		// loaders place in the fields.
		readingsAdapter = new WeightReadingsAdapter(readingsByDate, dates);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		readingsAdapter.attach(inflater, this);
		readingsListView.setAdapter(readingsAdapter);
		// Kept invisible until saved data or the first weight packet arrives.
		readingsListView.setVisibility(View.INVISIBLE);
		// Toggles one reading; a new selection triggers a scan for any unselected reading so that
		// the select-all icon turns on only when every reading is selected.
		readingsListView
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// Check if value is selected or not
						if (!readingsByDate.get(dates.get(groupPosition)).get(
								childPosition).isSelected()) {
							// The inner loops stop at the first unselected reading; i reaching the
							// map size means none was found.
							readingsByDate.get(dates.get(groupPosition)).get(
									childPosition).setSelected(true);
							int i = 0;
							for (; i < readingsByDate.size(); i++) {
								int j = 0;
								for (; j < readingsByDate.get(dates.get(i))
										.size(); j++) {
									if (readingsByDate.get(dates.get(i)).get(j)
											.isSelected()) {
										continue;
									} else {
										break;
									}
								}
								if (j != readingsByDate.get(dates.get(i))
										.size()) {
									break;
								}
							}
							if (i == readingsByDate.size()) {
								allSelected = true;
							} else {
								allSelected = false;
							}
						} else {
							// Deselecting any reading means not all are selected, so no scan is
							// needed.
							readingsByDate.get(dates.get(groupPosition)).get(
									childPosition).setSelected(false);
							allSelected = false;
						}

						// The icon and the rows are refreshed after either branch.
						updateSelectAllIcon(allSelected);
						readingsAdapter.notifyDataSetChanged();
						return true;
					}
				});
	}

	/**
	 * The mode byte comes from the scale's A1 packet; 0 and 1 each choose an image, while any
	 * other value, including -1 when none is stored, hides the image and divider.
	 */
	private void updateModeImage() {
		int mode = SharedPreferenceManager.getInstance().getInt("Scale_mode_" + deviceId, -1);
		if (mode == 0) {
			modeDivider.setVisibility(View.VISIBLE);
			modeImage.setImageResource(R.drawable.normalmode_readings);
		} else if (mode == 1) {
			modeDivider.setVisibility(View.VISIBLE);
			modeImage.setImageResource(R.drawable.babymothermode_readings);
		} else {
			modeDivider.setVisibility(View.INVISIBLE);
			modeImage.setImageDrawable(null);
		}
	}

	/**
	 * Posts the events with the device's own API key, stored in preferences under the device id;
	 * the response is only logged, and the readings have already been removed locally either way.
	 */
	public void uploadReadings(ArrayList<EventEntry> eventData) {
		EventListRequest request = new EventListRequest();
		request.setEvents(eventData);
		String deviceApiKey = SharedPreferenceManager.getInstance().getString(deviceId, null);
		DeviceManager.getInstance(this).postDeviceEvents(deviceApiKey, request,
				new Response.Listener<DataArrayResponse>() {
					@Override
					public void onResponse(DataArrayResponse response) {
						Log.d("ProfileWeightsActivity", "uploadWeightData success");
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("ProfileWeightsActivity", "uploadWeightData Failed");
					}
				});
	}

	/**
	 * Removes one reading and, if its day becomes empty, the day from both the map and the date
	 * list so they stay in step, then hands both to the adapter again.
	 */
	public void removeReading(int groupPosition, int childPosition) {
		readingsByDate.get(dates.get(groupPosition)).remove(childPosition);
		if (readingsByDate.get(dates.get(groupPosition)).size() == 0) {
			readingsByDate.remove(dates.get(groupPosition));
			dates.remove(groupPosition);
		}
		readingsAdapter.setData(readingsByDate, dates);
		readingsAdapter.notifyDataSetChanged();
	}

	/**
	 * Each resume registers for removal notices and BLE callbacks and starts a new scan.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The check keeps EventBus from being asked to register the same subscriber twice.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		ConnectivityService.getInstance2().registerDiscoveryCallback(
				ConnectionType.BLE, this);
		startScan();
	}

	@Override
	protected void onStop() {
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}
		super.onStop();
	}

	/**
	 * A Notification whose title equals this device id means the device was removed; the user is
	 * told and sent to the dashboard.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onRemovalEvent(Notification event) {
		Log.e("ProfileWeightsActivity",
				"RemovalEvent received. regId=" + event.getTitle());
		if (event.getTitle() != null) {
			if (deviceId != null && deviceId.equals(event.getTitle())) {
				Toast.makeText(
						AppContext.getContext(),
						getString(R.string.removed_device_message,
								event.getMessage()), Toast.LENGTH_LONG).show();
				Intent intent = new Intent(WeightsReadingActivity.this,
						DashBoardActivity.class);
				startActivity(intent);
			}
		}
	}

	/**
	 * Limits discovery to scales advertising the given 16-bit-style service UUID, then scans for
	 * 10 seconds; below API 21 the UUID is handed over as an array, otherwise as a ScanFilter.
	 */
	@SuppressLint("NewApi")
	private void startScan() {
		ConnectivityService.getInstance2().registerDiscoveryCallback(
				ConnectionType.BLE, this);
		if (Build.VERSION.SDK_INT < 21) {
			UUID[] uuids = { UUID.fromString("00007802-0000-1000-8000-00805f9b34fb") };
			BleManager.getInstance().setServiceUuids(uuids);
		} else {
			ScanFilter scanfilter = new ScanFilter.Builder()
					.setServiceUuid(
							new ParcelUuid(UUID
									.fromString("00007802-0000-1000-8000-00805f9b34fb")))
					.build();
			ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();
			filters.add(scanfilter);
			BleManager.getInstance().setScanFilters(filters);
		}
		// A failed scan is only printed, so the spinner stays until a scan-finished event or a
		// weight packet arrives.
		try {
			ConnectivityService.getInstance2().findNearbyDevices3(
					ConnectionType.BLE, 10 * 1000L);
		} catch (CodedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tracks connection state and starts the handshake once GATT services exist; the end of the
	 * scan is where saved readings are loaded if no packet has done so.
	 */
	@Override
	public void onConnectEvent(ConnectEvent connectEvent,
			RemoteDevice remoteDevice) {
		switch (connectEvent) {
		case BLE_CONNECT_SUCCESS:
			bleConnected = true;
			break;
		case BLE_CONNECT_FAILURE:
			bleConnected = false;
			break;
		case BLE_GATT_SERVICES_AVAILABLE:
			Log.d("ProfileWeightsActivity", "Gatt services available");
			// Turning on notifications for 8a82 prompts the scale's A1 random-number packet that
			// onDeviceData handles.
			BleManager.getInstance()
					.setCharacteristicNotification(
							"00008a82-0000-1000-8000-00805f9b34fb", true, false);
			break;
		case BLE_SCAN_FINISHED:
			// Only acts while nothing is loaded yet; after a weight packet has hidden the spinner
			// this branch does nothing.
			if ((loadingImage != null)
					&& (loadingImage.getVisibility() == View.VISIBLE)) {
				loadingImage.clearAnimation();
				loadingImage.setVisibility(View.GONE);
				// The local variable dates shadows the field, so the field is reached through
				// this.dates below.
				String data = SharedPreferenceManager.getInstance().getString("weight_json_data" + deviceId, null);
				String dates = SharedPreferenceManager.getInstance().getString("weight_json_date" + deviceId, null);
				if (data != null && data.length() > 0) {
					Gson gson = new Gson();
					Type readingsType = new TypeToken<Hashtable<String, ArrayList<WeightReading>>>() {
					}.getType();
					readingsByDate = gson.fromJson(data, readingsType);
					// An empty saved map with no connection leaves nothing to show, so the screen
					// closes.
					if (readingsByDate.size() == 0 && !bleConnected) {
						Toast.makeText(WeightsReadingActivity.this,
								getResources().getString(R.string.not_able_to_connect),
								Toast.LENGTH_SHORT).show();
						finish();
					}
					Type datesType = new TypeToken<ArrayList<String>>() {
					}.getType();
					this.dates = gson.fromJson(dates, datesType);
					readingsListView.setVisibility(View.VISIBLE);
					
					// Each day's readings are sorted newest first: the comparator compares two's
					// timestamp with one's.
					for (String date : this.dates) {
						Collections.sort(readingsByDate.get(date),
								new Comparator() {
									public int compare(Object arg0, Object arg1) {
										WeightReading one = (WeightReading) arg0;
										WeightReading two = (WeightReading) arg1;
										return compareReadings(one, two);
									}

									public int compareReadings(
											WeightReading one, WeightReading two) {
										return Long.compare(two.getTimeStamp(),
												one.getTimeStamp());
									}
								});
					}
					// Set data to expandable adapter
					readingsAdapter.setData(readingsByDate, this.dates);
					readingsAdapter.notifyDataSetChanged();
				} else {
					// No saved readings: without a connection the screen closes; with one it waits
					// for weight packets.
					if (!bleConnected) {
						Toast.makeText(WeightsReadingActivity.this,
								getResources().getString(R.string.not_able_to_connect),
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
			break;
		default:
			break;
		}
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Closes the GATT connection and unregisters the BLE callback that onResume and startScan set
	 * up.
	 */
	@Override
	protected void onDestroy() {
		AppLog.logNavigation("ProfileWeightsActivity", "onDestroy");
		super.onDestroy();
		BleManager.getInstance().closeGatt();
		ConnectivityService.getInstance2().unRegisterDiscoveryCallback(
				ConnectionType.BLE);
	}

	@Override
	public void onBackPressed() {
		// Once the readings are loaded, leaving by back saves them the same way cancel does
		if (loadingImage.getVisibility() != View.VISIBLE) {
			cancelButton.performClick();
		} else {
			super.onBackPressed();
		}
		// Runs on both paths, mirroring the left-slide transition used on entry.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	/**
	 * Select-all flips the flag and applies it to every reading, whichever of its two views was
	 * tapped.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_selectAllReadings:
		case R.id.iv_selectAllReadings:
			allSelected = !allSelected;
			updateSelectAllIcon(allSelected);
			for (int i = 0; i < readingsByDate.size(); i++) {
				for (int j = 0; j < readingsByDate.get(dates.get(i)).size(); j++) {
					readingsByDate.get(dates.get(i)).get(j).setSelected(allSelected);
				}
			}
			readingsAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
	}

	private void updateSelectAllIcon(boolean isSelected) {
		if (isSelected) {
			selectAllIcon.setImageResource(R.drawable.check_reading);
		} else {
			selectAllIcon.setImageResource(R.drawable.uncheck_reading);
		}
	}

	/**
	 * Connects to the first device whose address equals the intent's MAC, stopping discovery
	 * before connecting; other devices are ignored.
	 */
	@Override
	public void onDevicesFound(List<RemoteDevice> devices) {
		for (int i = 0; i < devices.size(); i++) {
			if (devices.get(i).getDeviceAddress().equals(macAddress)) {
				ConnectivityService.getInstance2().stopDiscoveryProcess2(
						ConnectionType.BLE);
				ConnectivityService.getInstance2().connectDevice(
						ConnectionType.BLE, devices.get(i));
				return;
			}
		}
	}

	@Override
	public void onDiscoveryFinished() {

	}

	@Override
	public void onConnectResult(ConnectResult arg0) {
	}

	/**
	 * Dispatches by characteristic UUID prefix: 8a82 carries the random number, 8a81 replies to
	 * the writes, 8a21 carries weight records.
	 */
	@Override
	public void onDeviceData(String serviceUUID, Object dataReceived,
			RemoteDevice re) {
		if (serviceUUID.startsWith("00008a82")) {
			byte[] data = (byte[]) dataReceived;
			// The first byte is formatted as two hex digits, so negative bytes also compare as
			// their unsigned form.
			if (String.format("%02X", data[0]).equals("A1")) {
				Log.d("ProfileWeightsActivity", "Random number received");
				randomBytes[0] = data[4];
				randomBytes[1] = data[3];
				randomBytes[2] = data[2];
				randomBytes[3] = data[1];
				// Byte 5 of the A1 packet is the scale mode, stored per device and shown at once.
				SharedPreferenceManager.getInstance().putInt("Scale_mode_" + deviceId, data[5]);
				updateModeImage();
				// the password and the pending readings are kept per scale (MAC / registration id)
				String pass = SharedPreferenceManager.getInstance().getString("Password" + macAddress.replace(":", ""), null);
				// The password is stored as Base64 under the MAC with colons removed.
				if (pass != null) {
					passwordBytes = Base64.decode(pass, Base64.DEFAULT);
				} else {
					// Without a stored password the screen closes, but only if no readings have
					// been shown yet.
					if ((loadingImage != null)
							&& (loadingImage.getVisibility() == View.VISIBLE)) {
						loadingImage.clearAnimation();
						loadingImage.setVisibility(View.GONE);
						Toast.makeText(WeightsReadingActivity.this,
								getResources().getString(R.string.not_able_to_connect),
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}
				// Verification code: stored password XOR device random number
				verificationCode[0] = 0x20;
				verificationCode[1] = (byte) (passwordBytes[3] ^ randomBytes[3]);
				verificationCode[2] = (byte) (passwordBytes[2] ^ randomBytes[2]);
				verificationCode[3] = (byte) (passwordBytes[1] ^ randomBytes[1]);
				verificationCode[4] = (byte) (passwordBytes[0] ^ randomBytes[0]);
				Log.d("ProfileWeightsActivity", "Write verification code");
				// The code is written one second later on the main thread; verificationCode is a
				// field, so the write sends whatever it holds when the Runnable runs.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						BleManager
								.getInstance()
								.writeCharacteristic(
										"00008a81-0000-1000-8000-00805f9b34fb",
										verificationCode);
					}
				}, 1 * 1000);

			}
		} else if (serviceUUID.startsWith("00008a81")) {
			byte[] data = (byte[]) dataReceived;
			// Replies on 8a81 are matched by their first byte: 21 restarts the random-number step,
			// 20 leads to the time write, 02 to weight notifications.
			String result = String.format("%02X", data[0]);
			if (result.equals("21")) {
				Log.d("ProfileWeightsActivity", "Write account ID success");
				Log.d("ProfileWeightsActivity", "Read random number from device");
				BleManager.getInstance()
						.setCharacteristicNotification(
								"00008a82-0000-1000-8000-00805f9b34fb", true,
								false);
			} else if (result.equals("20")) {
				Log.d("ProfileWeightsActivity", "Verification is success");
				Calendar cal = Calendar.getInstance();
				// Calendar months are zero-based, so this is 1 February 2010 in the local zone,
				// and set() keeps the current milliseconds.
				cal.set(2010, 1, 1, 0, 0, 0);
				long seconds = cal.getTimeInMillis();
				long currentTimeInMillis = System.currentTimeMillis();
				// Seconds since that moment, sent so that the scale's clock shares the reference
				// the weight decoder below adds back.
				long offSet = currentTimeInMillis - seconds;
				// toByteArray gives big-endian bytes with a leading 0x00 when the top bit is set;
				// an offset of 500,000,000 s (0x1DCD6500) becomes 1D CD 65 00.
				byte[] hexBytes = new BigInteger(Long.toHexString(offSet / 1000),
						16).toByteArray();
				// Command byte followed by the offset in seconds, little-endian
				byte[] timeOffsetBytes = new byte[hexBytes.length + 1];
				timeOffsetBytes[0] = 0x02;
				int j = 1;
				// Reversing gives little-endian order, so that example is written as 02 00 65 CD
				// 1D.
				for (int i = hexBytes.length - 1; i >= 0; i--) {
					timeOffsetBytes[j] = hexBytes[i];
					j++;
				}
				Log.d("ProfileWeightsActivity", "Write time offset");
				BleManager.getInstance().writeCharacteristic(
						"00008a81-0000-1000-8000-00805f9b34fb", timeOffsetBytes);
			} else if (result.equals("02")) {
				Log.d("ProfileWeightsActivity", "Writing time offset success");
				Log.d("ProfileWeightsActivity", "Measure weight data");
				// With the clock set, enabling 8a21 notifications starts the weight records.
				BleManager.getInstance()
						.setCharacteristicNotification(
								"00008a21-0000-1000-8000-00805f9b34fb", true,
								false);
			}
		} else if (serviceUUID.startsWith("00008a21")) {
			Log.d("ProfileWeightsActivity", "Weight Data received");
			byte[] data = (byte[]) dataReceived;
			String result = String.format("%02X", data[0]);
			StringBuilder weight = new StringBuilder();
			// Bytes 3, 2 and 1 are concatenated in that order, reading bytes 1 to 3 as a
			// little-endian 24-bit weight; 10 27 00 gives 0x002710, which is 10000.
			for (int i = 3; i > 0; i--) {
				weight.append(String.format("%02X", data[i]));
			}
			// Byte 4 holds the negative decimal exponent in two's complement
			String hex = String.format("%02X", data[4]);
			// val1 is the unsigned value of byte 4, from 0 to 255.
			BigInteger number = new BigInteger(hex, 16);
			String binary = number.toString(2);
			int val1 = Integer.parseInt(binary, 2);
			// The complement of a non-negative int is negative, so toBinaryString yields all 32
			// bits and substring(24) keeps the low 8 bits, which equal 255 minus val1.
			int decimal = ~val1;
			binary = Integer.toBinaryString(decimal);
			String firstChar = binary.substring(24);
			// output is therefore 256 minus val1; byte 0xFE (254) gives 2, so the 10000 above
			// becomes 100.00.
			int output = Integer.parseInt("1", 2) + Integer.parseInt(firstChar, 2);
			Log.d("ProfileWeightsActivity", "Weight value:"
					+ Integer.parseInt(weight.toString().trim(), 16));
			double value = Integer.parseInt(weight.toString().trim(), 16)
					* Math.pow(10, (-1 * output));
			// The English locale fixes '.' as the decimal mark, and the value is always shown with
			// exactly two decimals.
			NumberFormat format = NumberFormat.getInstance(Locale.ENGLISH);
			format.setMaximumFractionDigits(2);
			format.setMinimumFractionDigits(2);
			String displayWeight = format.format(value);
			Log.d("ProfileWeightsActivity", " Weight:" + value);
			Log.d("ProfileWeightsActivity", "Sum: " + output + " Decimal: "
					+ Math.pow(10, -1 * output));
			double val2 = Integer.parseInt(weight.toString().trim(), 16);
			val2 = val2 * Math.pow(10, (-1 * output));
			Log.d("ProfileWeightsActivity",
					"Weight value with trim :" + val2);
			// Bytes 8 down to 5 form a little-endian 32-bit count of seconds since the same
			// February 2010 reference the time write used.
			StringBuilder timeStamp = new StringBuilder();
			for (int i = 8; i > 4; i--) {
				timeStamp.append(String.format("%02X", data[i]));
			}
			long seconds = Long.parseLong(timeStamp.toString().trim(), 16);
			Calendar cal = Calendar.getInstance();
			cal.set(2010, 1, 1, 0, 0, 0);
			// whole seconds, as the scale counts them (set() keeps the current milliseconds)
			cal.set(Calendar.MILLISECOND, 0);
			long seconds1 = cal.getTimeInMillis();
			seconds1 += (seconds * 1000);
			cal.setTimeInMillis(seconds1);
			// The group key is the local day, the short month name in the default locale, and the
			// year, joined by " - ".
			String timeStamp1 = cal.get(Calendar.DAY_OF_MONTH) + " - "
					+ new SimpleDateFormat("MMM").format(cal.getTime()) + " - "
					+ cal.get(Calendar.YEAR);
			// The first packet on a fresh screen loads any saved readings before adding to them,
			// so new readings merge with unassigned old ones.
			if ((loadingImage != null)
					&& (loadingImage.getVisibility() == View.VISIBLE)) {
				loadingImage.clearAnimation();
				loadingImage.setVisibility(View.GONE);
				readingsListView.setVisibility(View.VISIBLE);
				String data1 = SharedPreferenceManager.getInstance().getString("weight_json_data" + deviceId, null);
				String dates1 = SharedPreferenceManager.getInstance().getString("weight_json_date" + deviceId, null);
				if (data1 != null) {
					Gson gson = new Gson();
					Type type = new TypeToken<Hashtable<String, ArrayList<WeightReading>>>() {
					}.getType();
					readingsByDate = gson.fromJson(data1, type);
					Type datesType = new TypeToken<ArrayList<String>>() {
					}.getType();
					dates = gson.fromJson(dates1, datesType);
				}
			}
			// Readings are appended to an existing day or open a new group, added at the end of
			// dates.
			if (readingsByDate.get(timeStamp1) != null) {
				WeightReading reading = new WeightReading();
				reading.setTimeStamp(cal.getTimeInMillis());
				reading.setValue(displayWeight);
				readingsByDate.get(timeStamp1).add(reading);
			} else {
				readingsByDate.put(timeStamp1, new ArrayList<WeightReading>());
				dates.add(timeStamp1);
				WeightReading reading = new WeightReading();
				reading.setTimeStamp(cal.getTimeInMillis());
				reading.setValue(displayWeight);
				readingsByDate.get(timeStamp1).add(reading);
			}

			// Every group is re-sorted newest first after each packet, not only the one that
			// changed.
			for (String date : dates) {
				Collections.sort(readingsByDate.get(date),
						new Comparator() {
							public int compare(Object arg0, Object arg1) {
								WeightReading one = (WeightReading) arg0;
								WeightReading two = (WeightReading) arg1;
								return compareReadings(one, two);
							}

							public int compareReadings(WeightReading one,
									WeightReading two) {
								return Long
										.compare(two.getTimeStamp(),
												one.getTimeStamp());
							}
						});
			}
			// Set data to expandable adapter
			readingsAdapter.setData(readingsByDate, dates);
			readingsAdapter.notifyDataSetChanged();

		}
	}
}
