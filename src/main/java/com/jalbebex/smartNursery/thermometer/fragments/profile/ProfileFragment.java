/*
 * Shows one child's profile with name, age, avatar, a paged timeline of readings and a badge
 * counting reminders whose schedule has not yet ended. On each resume, populateProfile resets
 * paging, installs a new adapter and an endless-scroll listener, and requests the first page;
 * further pages are requested as the list scrolls. Reading responses come back through
 * messageHandler and are merged by id into events, sorted newest first and given to the adapter,
 * while failures show an error. The edit menu and the setting and reading-history rows hand the
 * profile to the host activity through ThermoDeviceCallback.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.DeviceSettingsRequest;
import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.framework.api.response.EventsResponse;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.audioMonitoring.soundLog.EndlessScrollListener;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.base.MessageFragment;
import com.jalbebex.smartNursery.thermometer.base.ThermoSupportedActivity;
import com.jalbebex.smartNursery.thermometer.callback.ThermoDeviceCallback;
import com.jalbebex.smartNursery.thermometer.calendar.CalendarApiClient;
import com.jalbebex.smartNursery.thermometer.calendar.SyncAlarmService;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.Reminder;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.ReminderActivity;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartNursery.thermometer.persistances.CalendarRepository;
import com.jalbebex.smartNursery.thermometer.util.DateUtil;
import com.jalbebex.smartNursery.thermometer.util.ListSorter;
import com.jalbebex.smartNursery.thermometer.views.adapters.ProfileTimeLineAdapter;
import com.jalbebex.smartNursery.utils.NetworkUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ProfileFragment extends MessageFragment<EventsResponse> {

    /**
     * Page offset sent with the next reading request; reset to 0 whenever the timeline is rebuilt
     * or the view is destroyed.
     */
    private int currentPage = 0;

    /**
     * Page count from the latest reading response; it limits how far the scroll listener keeps
     * requesting.
     */
    private int totalPages;

    @BindView(R.id.no_reading_profile)
    TextView mNoReading;

    @BindView(R.id.name_profile)
    TextView mNameTextView;

    @BindView(R.id.year_profile)
    TextView mYearOldTextView;

    @BindView(R.id.avatar_profile)
    CircleImageView mAvatar;

    @BindView(R.id.recycler_view_profile)
    RecyclerView mRecyclerView;

    @BindView(R.id.container_recycler_profile)
    View mTimeLineContainer;

    @BindView(R.id.switch_degree_profile)
    SwitchCompat mSwitch;

    @BindView(R.id.tv_reminder_number)
    TextView tvNumberReminder;

    private ProfileTimeLineAdapter adapter;

    private ThermoProfile profile;

    private ThermoDeviceCallback callback;

    /**
     * Readings merged from every page loaded since the last rebuild; mergeEvents may replace it
     * with a new list.
     */
    private List<EventItem> events = new ArrayList<>();

    /**
     * Stores the profile under arg_profile, which onCreate reads when profile is not yet set.
     */
    public static ProfileFragment newInstance(ThermoProfile profile) {
        Bundle args = new Bundle();
        args.putSerializable("arg_profile", profile);

        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ProfileFragment", "onCreate");
        // Required for onCreateOptionsMenu to be called so that the edit menu appears.
        setHasOptionsMenu(true);
        if (profile == null) {
            profile = (ThermoProfile) getArguments().getSerializable("arg_profile");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_edit_profile, menu);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement ThermoDeviceCallback; otherwise attaching fails
            // with a ClassCastException.
            callback = (ThermoDeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement OnDashBoardActivityListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_profile_menu:
                // The edit item hands the current profile to the host; other items fall through to
                // the default handling.
                callback.onProfileEdited(profile);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // registerMessageHandler runs before populateProfile starts the first reading request,
        // whose result is posted to messageHandler.
        registerMessageHandler();
        populateProfile();
        loadReminders();
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("ProfileFragment", "onDestroy");
        super.onDestroy();
    }

    private void populateProfile() {
        // Skips everything when the fragment is detached or its views are not bound yet, since
        // every step below touches views.
        if (!isAdded() || mAvatar == null) return;

        // Each resume starts paging again from the first page with an empty event list.
        currentPage = 0;
        totalPages = 0;

        mNameTextView.setText(profile.getName());
        events = new ArrayList<>();

        mYearOldTextView.setText(DateUtil.getAgeText(getActivity(), profile.getDateOfBirth()));

        adapter = new ProfileTimeLineAdapter();
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.setAdapter(adapter);
        // Removing earlier listeners stops repeated resumes from stacking scroll listeners that
        // would each request another page.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int pageIndex, int withPageSize, RecyclerView view) {
                // currentPage is raised before loadReadings, so the new value is the offset of the
                // request.
                if (currentPage <= totalPages) {
                    currentPage++;
                    loadReadings();
                }
            }
        });

        mAvatar.setImageResource(R.drawable.placeholder);

        SmartNurseryApplication.loadImage(profile.getAvatarPath(), mAvatar);

        loadReadings();

        // setChecked reaches onSwitchChange through the bound listener only when the state
        // changes, and the adapter already exists by this point.
        mSwitch.setChecked(SmartNurseryApplication.isFahrenheit());

        // The title is set after a 200 ms delay. The fragment may be detached by then, so the
        // activity and the profile are checked again.
        new Handler().postDelayed(() -> {
            if (getActivity() != null && getActivity() instanceof ThermoSupportedActivity && profile != null)
                ((ThermoSupportedActivity) getActivity()).setActivityTitle(getString(R.string.profile_name, profile.getName()));
        }, 200L);
    }

    private void loadReminders() {
        // When online, reminders are fetched from the server, synced into local alarms and
        // counted; when offline, the locally stored reminders for this profile are counted
        // instead.
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            CalendarApiClient.getInstance(getContext()).getReminder(profile.getProfileId(), response -> {
                // The response may arrive after the fragment has left its activity, so isAdded
                // guards the use of the context and the views.
                if (isAdded()) {
                    AppLog.debug("Reminder", "Get list success");
                    if (response.getReminders() != null) {
                        SyncAlarmService.syncRemindersForProfile(getContext(), response.getReminders(), profile.getProfileId());
                    }
                    if (tvNumberReminder != null) {
                        updateReminderCount(response.getReminders());
                    }
                }
            }, error -> {
                AppLog.debug("Reminder", error.getMessage());
                if (isAdded() && tvNumberReminder != null) {
                    // A failed fetch passes null, which gives a count of 0 and hides the badge.
                    updateReminderCount((List<Reminder>) null);
                }
            });
        } else {
            updateReminderCount(CalendarRepository.getInstance().getRemindersByProfileId(profile.getProfileId()));
        }
    }

    // Counts reminders whose start plus times * frequency hours still lies in the future
    private void updateReminderCount(List<Reminder> reminders) {
        int count = 0;
        if (reminders != null) {
            long currentTime = System.currentTimeMillis();
            // One Calendar is reused for every reminder, and setTime moves it to each parsed
            // start.
            Calendar calendar = Calendar.getInstance();

            for (Reminder reminder : reminders) {
                Date start = Util.parseDate(reminder.getReminderStartTime(), "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                if (start != null) {
                    calendar.setTime(start);
                }

                // Example: a start of 08:00 with times 3 and frequency 4 adds 12 hours, so the
                // reminder counts until 20:00; with a frequency of 0 or less, the start time
                // itself is compared with now.
                int scheduleTime = 0;
                if (reminder.getFrequency() > 0) {
                    int time = reminder.getTimes();
                    int frequency = reminder.getFrequency();
                    scheduleTime = time * frequency;
                }

                if (scheduleTime > 0) {
                    calendar.add(Calendar.HOUR, scheduleTime);
                }

                if (calendar.getTimeInMillis() > currentTime) {
                    count++;
                }
            }
        }

        if (count > 0) {
            // Shown with two digits, so 7 reads 07; a count of zero hides the badge.
            tvNumberReminder.setText(String.format(Locale.getDefault(), "%02d", count));
            tvNumberReminder.setVisibility(View.VISIBLE);
        } else {
            tvNumberReminder.setVisibility(View.GONE);
        }
    }

    @OnCheckedChanged(R.id.switch_degree_profile)
    public void onSwitchChange(boolean isChecked) {
        // Passes the switch state to adapter.setFahrenheit; this needs the adapter that
        // populateProfile creates.
        adapter.setFahrenheit(isChecked);
    }

    private void loadReadings() {
        if (adapter != null) {
            // Shows the adapter's last row while the request runs; handleReadings and onLoadFailed
            // hide it again.
            adapter.setLastRowVisible(true);
        }
        String token = SharedPreferenceManager.getInstance().getStringOrEmpty("api_key");
        // The request names the profile's device registration id, uses the profile id as
        // description and currentPage as offset, and asks for at most 200 items.
        DeviceSettingsRequest deviceSettingsRequest = new DeviceSettingsRequest(token, profile.getDevice().getRegistrationId());
        deviceSettingsRequest.setDescription(profile.getProfileId());
        deviceSettingsRequest.setOffset(currentPage);
        deviceSettingsRequest.setLimit(200);
        deviceSettingsRequest.setSubtitle("78");
        DeviceManager.getInstance(getActivity()).getEventsLongTimeout(deviceSettingsRequest, new Response.Listener<EventsResponse>() {
            @Override
            public void onResponse(EventsResponse response) {
                // Results are not handled inside the callback. They are posted to messageHandler,
                // the response in obj with a code in arg1, and an error is posted as an empty
                // message.
                Message msg = new Message();
                msg.arg1 = 100;
                msg.obj = response;
                messageHandler.sendMessage(msg);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                messageHandler.sendEmptyMessage(110);
            }
        });
    }

    @Override
    protected void onFinishMessage() {
        // After the base handling, this case is treated as a failed load.
        super.onFinishMessage();
        onLoadFailed();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets paging and drops the loaded readings so that a new view starts empty.
        currentPage = 0;
        events = new ArrayList<>();
    }

    @Override
    protected void onObjectMessage(EventsResponse response) {
        super.onObjectMessage(response);
        // A reading response delivered through messageHandler continues in handleReadings.
        handleReadings(response);
    }

    private void onLoadFailed() {
        // Skipped when the fragment is detached, since getString and the views need an attached
        // fragment.
        if (isAdded()) {
            showMessage(getString(R.string.load_profile_is_failed));
            Log.d("ProfileFragment", "onErrorResponse");
            // Visibility follows what is already in events, so earlier pages stay visible when a
            // later page fails.
            updateTimelineVisibility();
            if (adapter != null) {
                adapter.setLastRowVisible(false);
            }
        }
    }

    private void handleReadings(EventsResponse response) {
        if (isAdded()) {
            // totalPages is updated on every response so that the scroll listener knows when to
            // stop.
            totalPages = Integer.valueOf(response.getTotalPages());
            Log.d("ProfileFragment", "onResponse");
            if (response.getEvents() != null && response.getEvents().length > 0) {
                mergeEvents(response.getEvents());
                // mergeEvents may rebuild events from HashMap values, which have no order, so
                // sorting after every merge restores newest-first order.
                ListSorter.sortByDateDescending(events);
                adapter.setReadings(events);
                updateTimelineVisibility();
            } else {
                // An empty page leaves events unchanged and only refreshes the visibility.
                updateTimelineVisibility();
            }
            if (adapter != null) {
                adapter.setLastRowVisible(false);
            }
        }
    }

    private void updateTimelineVisibility() {
        // The timeline and the no-reading text are shown one at a time; the null checks allow
        // calls after the views are unbound.
        boolean isTimelineVisible = !events.isEmpty();
        if (mTimeLineContainer != null) {
            mTimeLineContainer.setVisibility(isTimelineVisible ? View.VISIBLE : View.GONE);
        }
        if (mNoReading != null) {
            mNoReading.setVisibility(isTimelineVisible ? View.GONE : View.VISIBLE);
        }
    }

    @OnClick
    public void onScheduleClick() {
        // Opens the reminder screen for this profile's id and name.
        ReminderActivity.start(getActivity(), profile.getProfileId(), profile.getName());
    }

    @OnClick
    public void onReadingHistoryClick() {
        callback.onProfileDeleted(profile);
    }

    @OnClick
    public void onSettingClick() {
        callback.onProfileEdited(profile);
    }

    // Events already loaded win over ones with the same id from a later page
    private void mergeEvents(EventItem[] executedEvents) {
        ArrayList<EventItem> temp = new ArrayList<>(Arrays.asList(executedEvents));
        // The first non-empty page is taken as it is; handleReadings then sorts it.
        if (events.isEmpty()) {
            events.addAll(temp);
        } else {
            // Example: loaded ids 1 and 2 plus a page with ids 2 and 3 give ids 1, 2 and 3, with 2
            // kept from the loaded list.
            Map<Integer, EventItem> map = new HashMap<>();
            for (EventItem item : events) {
                map.put(item.getId(), item);
            }

            for (EventItem item : temp) {
                int key = item.getId();
                if (!map.containsKey(key)) {
                    map.put(key, item);
                }
            }
            events = new ArrayList<>(map.values());
        }
    }

    /**
     * Gives the host the profile this fragment shows.
     */
    public ThermoProfile getProfile() {
        return profile;
    }
}
