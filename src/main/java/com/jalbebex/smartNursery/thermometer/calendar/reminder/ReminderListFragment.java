/*
 * Shows one profile's reminders, loaded from the calendar API when the network is up and from the
 * local repository otherwise. The host activity must implement ReminderActivityListener: it opens
 * the add or edit screen, supplies repeat options, and forwards activity results back here while
 * the fragment is registered between onResume and onDestroy. The view switches between loading,
 * empty and listing states through setViewState. Deleting asks for confirmation, calls the API,
 * then cancels the alarms, removes the local copy and drops the row. Results from the add or edit
 * screen update or remove a single item in the adapter.
 */
package com.jalbebex.smartNursery.thermometer.calendar.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.TimeoutError;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.calendar.ActivityResultListener;
import com.jalbebex.smartNursery.thermometer.calendar.AlarmUtils;
import com.jalbebex.smartNursery.thermometer.calendar.CalendarApiClient;
import com.jalbebex.smartNursery.thermometer.persistances.CalendarRepository;
import com.jalbebex.smartNursery.thermometer.views.ConfirmListener;
import com.jalbebex.smartNursery.thermometer.views.MessageDialog;
import com.jalbebex.smartNursery.utils.NetworkUtils;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartNursery.widgets.LoadingDialog;
import com.jalbebex.smartnursery.R;

import java.util.List;

/**
 * Show list of all reminders
 */

public class ReminderListFragment extends BaseFragment implements ActivityResultListener {

    /**
     * Set in onAttach from the host activity; every navigation request and the repeat-options
     * check go through it.
     */
    private ReminderActivityListener activityListener;

    @BindView(R.id.rcv_reminder_list)
    RecyclerView rcvRemindersList;

    @BindView(R.id.view_empty_list)
    View vEmptyList;

    @BindView(R.id.imv_progress_bar)
    ImageView imvProgressBar;

    /**
     * Bundle keys under which both ids survive recreation of the fragment.
     */
    private static final String STATE_PROFILE_ID = "state_profile_id";
    private static final String STATE_DEVICE_ID = "state_device_id";

    private String profileId;
    private String deviceId;
    private ReminderListAdapter adapter;
    /**
     * Non-cancelable dialog shown only while a delete request is in flight.
     */
    private LoadingDialog progressDialog;

    /**
     * Both ids are kept on this instance and saved in its instance state. profileId selects which reminders load, and
     * deviceId is only passed on to the add and edit screen.
     */
    public static ReminderListFragment newInstance(String profileId, String deviceId) {
        ReminderListFragment fragment = new ReminderListFragment();
        fragment.setProfileId(profileId);
        fragment.setDeviceId(deviceId);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.info("ReminderListFragment", "onCreate");
        if (savedInstanceState != null) {
            // The current field values serve as defaults, so a bundle without these keys keeps
            // whatever newInstance set.
            profileId = savedInstanceState.getString(STATE_PROFILE_ID, profileId);
            deviceId = savedInstanceState.getString(STATE_DEVICE_ID, deviceId);
        }
        // The adapter is created once per fragment instance, so its items outlive view recreation
        // and let onResume skip a reload.
        adapter = new ReminderListAdapter(getActivity());
        progressDialog = new LoadingDialog(getContext());
        progressDialog.setCancelable(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PROFILE_ID, profileId);
        outState.putString(STATE_DEVICE_ID, deviceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reminder_list, container, false);
        return view;
    }

    /**
     * Get list of reminder
     */
    private void loadReminders() {
        // The spinner is shown first; every branch below ends by switching to EMPTY or LISTING.
        setViewState(ViewState.LOADING);
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            CalendarApiClient.getInstance(getContext()).getReminder(profileId,
                    response -> {
                        // Callbacks can arrive after the fragment is detached, and touching views
                        // or resources then would fail, so the result is dropped.
                        if (isAdded()) {
                            AppLog.debug("Reminder", "Get list success");
                            // A null response keeps the items already in the adapter; the state is
                            // still chosen from the count.
                            if (response != null) {
                                adapter.setReminders(response.getReminders());
                            }
                            setViewState(adapter.getItemCount() == 0 ? ViewState.EMPTY : ViewState.LISTING);
                        }
                    }, error -> {
                        if (isAdded()) {
                            // A timeout gets its own message and every other error the generic
                            // one; either way any items already listed stay visible.
                            if (error instanceof TimeoutError) {
                                ToastUtils.showToast(getContext(), R.string.connection_timeout);
                            } else {
                                ToastUtils.showToast(getContext(), getString(R.string.error_msg));
                            }
                            AppLog.debug("Reminder", error.getMessage());
                            setViewState(adapter.getItemCount() == 0 ? ViewState.EMPTY : ViewState.LISTING);
                        }
                    });
        } else {
            // No network, so get from local repository
            List<Reminder> reminders = CalendarRepository.getInstance().getRemindersByProfileId(profileId);
            adapter.setReminders(reminders);
            setViewState(adapter.getItemCount() == 0 ? ViewState.EMPTY : ViewState.LISTING);
        }

    }

    /**
     * Exactly one of list, empty placeholder and spinner is visible after each call.
     */
    private void setViewState(ViewState state) {
        switch (state) {
            case EMPTY:
                rcvRemindersList.setVisibility(View.GONE);
                vEmptyList.setVisibility(View.VISIBLE);
                imvProgressBar.setVisibility(View.GONE);
                break;
            case LISTING:
                vEmptyList.setVisibility(View.GONE);
                rcvRemindersList.setVisibility(View.VISIBLE);
                imvProgressBar.setVisibility(View.GONE);
                break;
            case LOADING:
                vEmptyList.setVisibility(View.GONE);
                rcvRemindersList.setVisibility(View.GONE);
                imvProgressBar.setVisibility(View.VISIBLE);
                break;
        }

    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    @OnClick(R.id.btn_add_reminder)
    public void clickAddReminder() {
        activityListener.openAddReminder(profileId, deviceId, null);
    }

    /**
     * Row click opens the edit screen with the tapped reminder; delete goes through a confirmation
     * dialog first.
     */
    private ReminderItemListener itemListener = new ReminderItemListener() {
        @Override
        public void onReminderClick(Reminder reminder, int position) {
            activityListener.openAddReminder(profileId, deviceId, reminder);
        }

        @Override
        public void onReminderDelete(Reminder reminder, int position) {
            MessageDialog<Integer> confirmDialog = new MessageDialog<>(getActivity());
            ConfirmListener<Integer> confirmListener = new ConfirmListener<Integer>() {
                @Override
                public void onCancel(Integer data) {
                    // Do nothing
                }

                @Override
                public void onConfirm(Integer data) {
                    // The position travels as the dialog's data and is read back on confirm, where
                    // the reminder is looked up again from the adapter.
                    int position = data;
                    progressDialog.show();
                    Reminder reminderToDelete = adapter.getReminder(position);
                    CalendarApiClient.getInstance(getContext()).deleteReminder(reminderToDelete.getReminderId(),
                            response -> {
                                if (isAdded()) {
                                    progressDialog.dismiss();
                                    // Only status 200 counts as success; any other status or a
                                    // null body leaves the item and the alarms untouched.
                                    if (response != null && response.getStatus() == 200) {
                                        // Local cleanup order: alarms are cancelled, the stored
                                        // copy is deleted, then the row is removed and the view
                                        // state recomputed, e.g. removing the last item switches
                                        // to EMPTY.
                                        AlarmUtils.cancelReminderAlarms(getContext(), reminderToDelete);
                                        CalendarRepository.getInstance().deleteReminder(reminderToDelete);
                                        adapter.removeAt(position);
                                        setViewState(adapter.getItemCount() == 0 ? ViewState.EMPTY : ViewState.LISTING);
                                    } else {
                                        ToastUtils.showToast(getContext(), R.string.error_msg);
                                    }
                                }
                            }, error -> {
                                if (isAdded()) {
                                    progressDialog.dismiss();
                                    if (error instanceof TimeoutError) {
                                        ToastUtils.showToast(getContext(), R.string.connection_timeout);
                                    } else {
                                        ToastUtils.showToast(getContext(), getString(R.string.error_msg));
                                    }
                                    AppLog.debug("Reminder", error.getMessage());
                                }
                            });

                }
            };
            confirmDialog.setMessage(getString(R.string.delete_reminder_msg))
                    .setCancelText(getString(R.string.cancel))
                    .setOkText(getString(R.string.delete))
                    .setData(position)
                    .setCallback(confirmListener)
                    .show();
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface makes this cast fail, and it is
            // rethrown with a shorter message.
            activityListener = (ReminderActivityListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement ReminderActivityListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activityListener != null) {
            activityListener.registerListener(this);
        }
        // The manager, adapter and item listener are attached on every resume, since views may
        // have been recreated while the adapter was kept.
        rcvRemindersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcvRemindersList.setAdapter(adapter);
        adapter.setListener(itemListener);
        // A reload happens when nothing is listed or the host has no repeat options yet; otherwise
        // the cached items are shown as they are.
        if (adapter.getItemCount() == 0 || activityListener.getRepeatOptions() == null) {
            loadReminders();
        } else {
            // In this branch the count is above zero, so the state resolves to LISTING.
            setViewState(adapter.getItemCount() == 0 ? ViewState.EMPTY : ViewState.LISTING);
        }

    }

    @Override
    public void onDestroy() {
        AppLog.info("ReminderListFragment", "onDestroy");
        // Unregistering here pairs with the registration in onResume so the host stops forwarding
        // results to a destroyed fragment.
        if (activityListener != null) {
            activityListener.unregisterListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or a missing intent leaves the list unchanged.
        if (data == null || resultCode == Activity.RESULT_CANCELED) {
            return;
        }
        Reminder reminder = (Reminder) data.getSerializableExtra(AddReminderFragment.EXTRA_REMINDER);
        if (reminder == null) {
            return;
        }
        // A missing delete flag defaults to false, so the returned reminder is treated as added or
        // edited.
        boolean isDelete = data.getBooleanExtra(AddReminderFragment.EXTRA_IS_DELETE_REMINDER, false);
        if (isDelete) {
            adapter.removeReminder(reminder);
        } else {
            adapter.updateReminder(reminder);
        }
    }

    private enum ViewState {
        LOADING, EMPTY, LISTING
    }
}
