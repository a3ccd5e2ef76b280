/*
 * Shows one profile's appointments in a list, with an empty-state view when there are none, and
 * lets the user add, edit and delete them. The host activity must implement SchedulerNavigator,
 * which opens the other screens and delivers activity results here while the fragment is
 * registered. On each resume the list is reused if already filled, or else loaded from the
 * network, or from the local repository when offline. After refreshList the fragment and
 * SchedulersAdapter share one List object, so removals and updates made through the adapter also
 * change this fragment's appointments.
 */
package com.jalbebex.smartNursery.thermometer.calendar.scheduler.oldversion;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.OnClick;

import com.android.volley.TimeoutError;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.calendar.CalendarApiClient;
import com.jalbebex.smartNursery.thermometer.calendar.ActivityResultListener;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.Appointment;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.SchedulerNavigator;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.AppointmentItemListener;
import com.jalbebex.smartNursery.thermometer.persistances.CalendarRepository;
import com.jalbebex.smartNursery.thermometer.views.ConfirmListener;
import com.jalbebex.smartNursery.thermometer.views.MessageDialog;
import com.jalbebex.smartNursery.utils.NetworkUtils;
import com.jalbebex.smartNursery.utils.ToastUtils;
import com.jalbebex.smartNursery.widgets.LoadingDialog;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

public class SchedulerListFragment extends BaseFragment implements ActivityResultListener {
    private String profileId;
    /**
     * Starts empty rather than null, so setAppointments can copy into it and onResume can test its
     * size before any load.
     */
    private List<Appointment> appointments = new ArrayList<>();
    @BindView(R.id.rcv_scheduler_list)
    RecyclerView rcvSchedulersList;
    @BindView(R.id.view_empty_list)
    View vEmptyList;
    private SchedulersAdapter adapter;
    private SchedulerNavigator activityListener;
    private LoadingDialog loadingDialog;

    public static SchedulerListFragment newInstance(String profileId, List<Appointment> appointments) {
        SchedulerListFragment fragment = new SchedulerListFragment();
        fragment.setProfileId(profileId);
        fragment.setAppointments(appointments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter and dialog are created once per fragment instance and reused on every
        // resume; the dialog cannot be cancelled by the user and is closed only by the load and
        // delete callbacks.
        adapter = new SchedulersAdapter(getActivity());
        loadingDialog = new LoadingDialog(getContext());
        loadingDialog.setCancelable(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failed cast is rethrown with a message naming the required interface, so attaching
            // to any other activity fails at once.
            activityListener = (SchedulerNavigator) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement SchedulerActivityListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_scheduler, container, false);
    }

    private void updateEmptyState(boolean isEmpty) {
        // Exactly one of the list and the empty view is visible at a time.
        if (isEmpty) {
            rcvSchedulersList.setVisibility(View.GONE);
            vEmptyList.setVisibility(View.VISIBLE);
        } else {
            vEmptyList.setVisibility(View.GONE);
            rcvSchedulersList.setVisibility(View.VISIBLE);
        }
    }

    @OnClick(R.id.btn_add_scheduler)
    public void clickAddScheduler() {
        // Calls openAddAppointment with no appointment and 0, where the edit path passes the
        // appointment and 1.
        activityListener.openAddAppointment(null, 0, 0L);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activityListener != null) {
            // Registration happens on every resume and is undone only in onDestroy.
            activityListener.setHeaderAction(R.drawable.ic_scheduler_cal, view -> activityListener.openCalendar(profileId, appointments));
            activityListener.addAppointmentListener(this);
        }

        // The layout manager and adapter are reattached on each resume, since the view may be
        // recreated while the adapter instance lives on.
        rcvSchedulersList.setLayoutManager(new LinearLayoutManager(getActivity()));
        rcvSchedulersList.setAdapter(adapter);
        adapter.setActionListener(itemActionListener);
        // A non-empty list, such as one passed to newInstance, is shown as it is without a network
        // call.
        if (appointments == null || appointments.size() == 0) {
            loadAppointments();
        } else {
            refreshList();
        }
    }

    private void loadAppointments() {
        if (NetworkUtils.isNetworkAvailable(getContext())) {
            loadingDialog.show();
            CalendarApiClient.getInstance(getContext()).getAppointments(response -> {
                // The response can arrive after the fragment is detached or its views are gone.
                if (!isAdded()) {
                    return;
                }
                loadingDialog.dismiss();
                // The dialog is dismissed before this check so it cannot stay on screen when the
                // views are already gone.
                if (getView() == null) {
                    return;
                }
                if (response == null || response.getStatus() != 200) {
                    ToastUtils.showToast(getContext(), getString(R.string.error_msg));
                } else {
                    if (response.getData() != null) {
                        // Contents are replaced in place so the List object the adapter already
                        // holds stays the same, and null entries from the server are skipped. When
                        // data is null the old items are kept and only redrawn.
                        appointments.clear();
                        for (Appointment appt : response.getData()) {
                            if (appt != null) {
                                appointments.add(appt);
                            }
                        }
                    }
                    refreshList();
                }

            }, error -> {
                if (!isAdded()) {
                    return;
                }
                loadingDialog.dismiss();
                AppLog.debug("Appointments", error.getMessage());

                // Timeouts get their own message; every other failure shows the generic error.
                if (error instanceof TimeoutError) {
                    ToastUtils.showToast(getContext(), R.string.connection_timeout);
                } else {
                    ToastUtils.showToast(getContext(), getString(R.string.error_msg));
                }
            });

        } else {
            // Offline: fall back to the locally stored appointments
            appointments = CalendarRepository.getInstance().getAllAppointments();
            // Unlike the online path, this swaps in a new List reference, which refreshList then
            // hands to the adapter.
            refreshList();
        }
    }

    private void refreshList() {
        // The adapter keeps this reference, so from here on both sides edit the same list.
        adapter.setAppointments(appointments);
        updateEmptyState(adapter.getItemCount() == 0);
    }

    @Override
    public void onDestroy() {
        if (activityListener != null) {
            // Unregistering stops the activity from delivering results to a destroyed fragment.
            activityListener.removeAppointmentListener(this);
        }
        super.onDestroy();
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setAppointments(List<Appointment> appointments) {
        // A null argument leaves the current list untouched; otherwise the items are copied, so
        // later changes to the caller's list do not reach this fragment.
        if (appointments != null) {
            this.appointments.clear();
            this.appointments.addAll(appointments);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode 0 is Activity.RESULT_CANCELED, so cancelled results and results without data
        // are ignored.
        if (data != null && resultCode != 0) {
            Appointment newAppt = (Appointment) data.getSerializableExtra("appointment");
            int pos = appointments.indexOf(newAppt);
            // A returned appointment replaces the equal one in the adapter, or is inserted at the
            // top if none matches. Without one, a row is removed only when indexOf found a
            // position.
            if (newAppt != null) {
                adapter.updateAppointment(newAppt);
            } else if (pos >= 0) {
                adapter.removeAt(pos);
            }
        }
    }

    /**
     * Receives the row buttons from SchedulersAdapter: the delete button fires
     * onAppointmentSelected and the edit button fires onAppointmentDeleted.
     */
    private AppointmentItemListener itemActionListener = new AppointmentItemListener() {
        @Override
        public void onAppointmentSelected(Appointment appt, int pos) {
            // Deletion waits for confirmation. The row position travels through the dialog as its
            // data and comes back in onConfirm or onCancel.
            MessageDialog dialog = new MessageDialog(getActivity());
            ConfirmListener callback = new ConfirmListener<Integer>() {

                @Override
                public void onConfirm(Integer data) {
                    deleteAppointment(data);
                }

                @Override
                public void onCancel(Integer data) {
                    cancelDelete(data);
                }

                // Nothing has changed yet, so cancelling needs no work.
                public void cancelDelete(Integer pos) {
                }

                public void deleteAppointment(final Integer pos) {
                    loadingDialog.show();
                    // The appointment is looked up by position when the user confirms, not when
                    // the dialog opens.
                    final Appointment appt = adapter.getAppointment(pos);
                    CalendarApiClient.getInstance(getContext()).deleteAppointment(appt.getAppointmentId(),
                            response -> {
                                if (isAdded()) {
                                    loadingDialog.dismiss();
                                    // Only a 200 response removes the appointment locally; any
                                    // other response leaves the repository and the row as they are
                                    // and shows a toast.
                                    if (response != null && response.getStatus() == 200) {
                                        // Remove from local db
                                        CalendarRepository.getInstance().deleteAppointment(appt);
                                        adapter.removeAt(pos);
                                        // Rechecked because removing the last row must switch to
                                        // the empty view.
                                        updateEmptyState(adapter.getItemCount() == 0);
                                    } else {
                                        ToastUtils.showToast(getContext(), R.string.error_msg);
                                    }
                                }
                            }, error -> {
                                // Callbacks that arrive after the fragment is detached skip the
                                // dialog and toast work, since getContext returns null by then.
                                if (isAdded()) {
                                    loadingDialog.dismiss();

                                    if (error instanceof TimeoutError) {
                                        ToastUtils.showToast(getContext(), R.string.connection_timeout);
                                    } else {
                                        ToastUtils.showToast(getContext(), getString(R.string.error_msg));
                                    }
                                    AppLog.debug("Appointment", error.getMessage());
                                }
                            });
                }
            };

            dialog.setMessage(getString(R.string.delete_scheduler_msg))
                    .setCancelText(getString(R.string.cancel))
                    .setOkText(getString(R.string.delete)).setData(pos).setCallback(callback)
                    .show();
        }

        @Override
        public void onAppointmentDeleted(Appointment appointment, int pos) {
            // Calls openAddAppointment with this appointment and 1, where clickAddScheduler passes
            // null and 0.
            activityListener.openAddAppointment(appointment, 1, 0L);
        }
    };
}
