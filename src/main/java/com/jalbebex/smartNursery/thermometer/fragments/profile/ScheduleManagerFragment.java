/*
 * Shows a profile's avatar, name and birth date and offers two actions: reminders for this profile
 * and the general scheduler. The profile is read in onCreate from the arguments under args_profile
 * and used once the view is created, so the argument must be set before the fragment is added.
 * onAttach requires the host activity to implement ThermoDeviceCallback.
 */
package com.jalbebex.smartNursery.thermometer.fragments.profile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.smartNurseryMain.SmartNurseryApplication;
import com.jalbebex.smartNursery.thermometer.base.BaseFragment;
import com.jalbebex.smartNursery.thermometer.callback.ThermoDeviceCallback;
import com.jalbebex.smartNursery.thermometer.calendar.reminder.ReminderActivity;
import com.jalbebex.smartNursery.thermometer.calendar.scheduler.SchedulerActivity;
import com.jalbebex.smartNursery.thermometer.models.ThermoProfile;
import com.jalbebex.smartnursery.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class ScheduleManagerFragment extends BaseFragment {

    @BindView(R.id.birthday_schedule)
    TextView mBirthday;

    @BindView(R.id.name_schedule)
    TextView mName;

    @BindView(R.id.avatar_schedule)
    CircleImageView mAvatar;

    private ThermoDeviceCallback callback;

    private ThermoProfile profile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("ScheduleManagerFragment", "onCreate");
        // The key here is args_profile, so callers must store the profile under exactly that name;
        // a null arguments bundle throws a NullPointerException.
        profile = (ThermoProfile) getArguments().getSerializable("args_profile");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_schedule_manager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the bound views exist and fills them from the profile read in onCreate; the
        // birth date is shown as the stored string.
        SmartNurseryApplication.loadImage(profile.getAvatarPath(), mAvatar);
        mName.setText(profile.getName());
        mBirthday.setText(profile.getDateOfBirth());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Casting the activity fails with a ClassCastException when the host does not
            // implement ThermoDeviceCallback.
            callback = (ThermoDeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement OnDashBoardActivityListener");
        }
    }

    @OnClick
    public void clickReminder() {
        // Passes the profile id and name so that the reminder screen opens for this child.
        ReminderActivity.start(getActivity(), profile.getProfileId(), profile.getName());
    }

    @OnClick
    public void clickScheduler(){
        // The scheduler is started without any profile data.
        SchedulerActivity.start(getActivity());
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("ScheduleManagerFragment", "onDestroy");
        super.onDestroy();
    }
}
