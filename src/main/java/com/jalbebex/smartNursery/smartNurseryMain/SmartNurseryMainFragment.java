/*
 * Builds a scrollable list of device categories from three parallel resource arrays (names,
 * descriptions, image resources) and opens a different activity for each tapped row. The row's
 * position alone picks the target, so the order of entries in the branch array decides which
 * screen each row opens. The fragment behaves differently depending on its host. Under
 * DashBoardActivity, pull-to-refresh asks MqttSessionManager for the device list and flags the
 * dashboard as refreshing, and resuming notifies the dashboard. Under SmartNurseryMainActivity,
 * resuming only sets the host's title.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.adapter.SmartNurseryAdapter;
import com.jalbebex.smartNursery.audioMonitoring.activity.AudioDeviceListActivity;
import com.jalbebex.smartNursery.doorsensor.SensorFeatureActivity;
import com.jalbebex.smartNursery.humidifier.HumidifierFeatureActivity;
import com.jalbebex.smartNursery.humidifier.acitivity.HumidifierListActivity;
import com.jalbebex.smartNursery.mqtt.MqttSessionManager;
import com.jalbebex.smartNursery.projector.activity.ProjectorFeatureActivity;
import com.jalbebex.smartNursery.thermometer.activities.DeviceListActivity;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.DeviceInfo;
import com.jalbebex.smartNursery.utils.RecyclerItemClickListener;
import com.jalbebex.smartNursery.weightscale.SmartScaleFeatureActivity;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

public class SmartNurseryMainFragment extends Fragment {

    private SmartNurseryAdapter adapter;
    private List<FeatureItem> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private String[] branchNames;
    private String[] descriptions;
    private TypedArray imageArray;
    /**
     * Rewritten on every onCreateView as screen height minus action bar height, for example 1920 -
     * 168 = 1752. It is static, so the last computed value is shared by all instances, and it
     * stays 0 until a view has been created once.
     */
    public static int cardWidth = 0;

    /**
     * One Intent reused for every tap; each click only swaps its target class with setClass before
     * starting it.
     */
    private Intent navIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("SmartNurseryMainFragment", "onCreate");
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.smart_nursery_main_fragment, container, false);
        navIntent = new Intent();

        // The loop runs over branchNames, so descriptions must have at least as many entries or
        // descriptions[i] throws ArrayIndexOutOfBoundsException.
        branchNames = getActivity().getResources().getStringArray(R.array.branch);
        descriptions = getActivity().getResources().getStringArray(R.array.description);
        imageArray = getResources().obtainTypedArray(R.array.imgURL);

        cardWidth = CommonUtils.getInstance().getScreenHeight(getActivity()) - CommonUtils.getInstance().getActionBarHeight(getActivity());
        // The items field outlives the view, so without clearing, a recreated view would append a
        // second copy of every entry.
        items.clear();
        for (int i = 0; i < branchNames.length; i++) {
            // getResourceId returns the fallback -1 when the i-th imgURL entry is not a resource
            // reference.
            FeatureItem item = new FeatureItem(branchNames[i], descriptions[i], imageArray.getResourceId(i, -1));
            items.add(item);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.smart_nursery_main_frg_rcView);

        adapter = new SmartNurseryAdapter(items);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(AppContext.getContext(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The cases follow the order of R.array.branch: position 0 opens audio devices and
                // position 6 opens the thermometer device list. Any position of 7 or above matches
                // no case and does nothing.
                switch (position) {
                    case 0:
                        navIntent.setClass(AppContext.getContext(), AudioDeviceListActivity.class);
                        startActivity(navIntent);
                        break;
                    case 1:
                        navIntent.setClass(AppContext.getContext(), ProjectorFeatureActivity.class);
                        startActivity(navIntent);
                        break;
                    case 2:
                        navIntent.setClass(AppContext.getContext(), HumidifierListActivity.class);
                        startActivity(navIntent);
                        break;
                    case 3:
                        navIntent.setClass(AppContext.getContext(), SmartScaleFeatureActivity.class);
                        startActivity(navIntent);
                        break;
                    case 4:
                        navIntent.setClass(AppContext.getContext(), SensorFeatureActivity.class);
                        startActivity(navIntent);
                        break;
                    case 5:
                        // Sets the shared DeviceInfo type to AIR_PURIFIER before
                        // HumidifierFeatureActivity starts, so the type is already in place when
                        // that activity is created. No other case sets it here.
                        DeviceInfo.getInstance().setDeviceType(DeviceInfo.DeviceType.AIR_PURIFIER);
                        navIntent.setClass(AppContext.getContext(), HumidifierFeatureActivity.class);
                        startActivity(navIntent);
                        break;
                    case 6:
                        navIntent.setClass(AppContext.getContext(), DeviceListActivity.class);
                        startActivity(navIntent);
                        break;
                }
            }

            // Long presses are deliberately ignored.
            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));


        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_device_list);
        // The swipe gesture works only under DashBoardActivity; under any other host it stays
        // disabled.
        refreshLayout.setEnabled(getActivity() instanceof DashBoardActivity);
        refreshLayout.setOnRefreshListener(() -> {
            // The host is checked again when the refresh fires. If the fragment is detached,
            // getActivity() is null, instanceof is false, and the refresh does nothing.
            if (getActivity() instanceof DashBoardActivity) {
                // This only requests the list and raises the dashboard's isRefreshing flag;
                // nothing here stops the spinner.
                MqttSessionManager.getInstance().fetchDeviceList();
                ((DashBoardActivity) getActivity()).isRefreshing = true;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each known host type gets its own resume action; under any other host, resuming does
        // nothing extra.
        if (getActivity() instanceof SmartNurseryMainActivity)
            ((SmartNurseryMainActivity) getActivity()).setTitle2(getString(R.string.device_list));
        else if (getActivity() instanceof DashBoardActivity)
            ((DashBoardActivity) getActivity()).onDeviceListResumed();
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("SmartNurseryMainFragment", "onDestroy");
        super.onDestroy();
    }

}
