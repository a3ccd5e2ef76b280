/*
 * Shows a dialog listing discovered remote devices so the user can pick one. newInstance copies
 * the given list into the arguments, and onCreate reads it back into devices. onViewCreated binds
 * the list view and wraps that same list in an adapter, so updateDevices can merge new results in
 * place and refresh the rows. Tapping a row hands the device to the host activity and closes the
 * dialog. updateDevices relies on onCreate and onViewCreated having run, since it uses both
 * devices and adapter.
 */
package com.jalbebex.smartNursery.thermometer.fragments.devicesetup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceFoundDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * The adapter is built on this very ArrayList, so changing it and then calling
     * notifyDataSetChanged updates the rows.
     */
    private ArrayList<RemoteDevice> devices;

    private RemoteDeviceAdapter adapter;

    @BindView(R.id.listview_device_found)
    ListView mListView;

    /**
     * Set in onViewCreated and released in onDestroyView; it stays null if the view was never
     * created.
     */
    Unbinder unbinder;

    public static DeviceFoundDialogFragment newInstance(List<RemoteDevice> remoteDeviceList) {
        Bundle args = new Bundle();
        // Copies into an ArrayList because putParcelableArrayList takes that type, whatever List
        // the caller passed.
        ArrayList<RemoteDevice> list = new ArrayList<>();
        list.addAll(remoteDeviceList);
        args.putParcelableArrayList("args_list", list);
        DeviceFoundDialogFragment fragment = new DeviceFoundDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.logNavigation("DeviceFoundDialogFragment", "onCreate");
        devices = getArguments().getParcelableArrayList("args_list");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_found, container);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        unbinder = ButterKnife.bind(this, view);
        adapter = new RemoteDeviceAdapter(getActivity(), devices);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content is set, so it is
        // done here on the freshly created dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // Sizes the dialog to three quarters of the screen width, with height following its
        // content. For example, a 1080 px wide display gives 810 px. This runs on every resume, so
        // the size is applied again each time.
        int width = (int) (size.x * 0.75);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation("DeviceFoundDialogFragment", "onDestroy");
        super.onDestroy();
    }

    public void updateDevices(List<RemoteDevice> remoteDeviceList) {
        // Null or empty input leaves the list and the view untouched.
        if (remoteDeviceList == null || remoteDeviceList.isEmpty()) {
            return;
        }

        List<RemoteDevice> mixedDevices = new ArrayList<>();
        mixedDevices.addAll(remoteDeviceList);
        // New results go in first and the current ones after, so when both hold the same device
        // address, the entry already shown replaces the new one in the map.
        mixedDevices.addAll(devices);
        Map<String, RemoteDevice> bufferMap = new HashMap<>();
        for (RemoteDevice device : mixedDevices) {
            bufferMap.put(device.getDeviceAddress(), device);
        }
        // HashMap keeps no fixed order, so rows may change position after each merge.
        ArrayList<RemoteDevice> distinctList = new ArrayList<>(bufferMap.values());
        devices.clear();
        devices.addAll(distinctList);
        adapter.notifyDataSetChanged();
    }

    /**
     * The host activity must implement DeviceSelectedListener, or the cast throws
     * ClassCastException. The device is delivered before the dialog is dismissed.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((DeviceSelectedListener) getActivity()).onDeviceSelected(adapter.getItem(position));
        dismiss();
    }

    public interface DeviceSelectedListener {
        void onDeviceSelected(RemoteDevice device);
    }

    private class RemoteDeviceAdapter extends ArrayAdapter<RemoteDevice> {

        public RemoteDeviceAdapter(Context context, ArrayList<RemoteDevice> remoteDevices) {
            super(context, 0, remoteDevices);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when no recycled view is passed in; a recycled row is
                // reused and only its text is replaced.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.device_found_item, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.device_found_item);
            RemoteDevice device = getItem(position);
            textView.setText(device.getDeviceName());

            return convertView;
        }
    }
}
