/*
 * Fills a list view with one row per remote device, showing each device's address next to a
 * looping loading indicator. The adapter keeps a reference to the caller's list and does not copy
 * it, so the rows follow whatever that list holds when the view asks again. getCount treats a null
 * list as empty. Rows are inflated once and then reused through convertView.
 */
package com.jalbebex.smartNursery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.framework.service.connectivity.RemoteDevice;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.List;

public class AccessPointListAdapter extends BaseAdapter {

    private Context context;
    private List<RemoteDevice> devices = new ArrayList<RemoteDevice>();
    private List<RemoteDevice> connectedDevices = new ArrayList<RemoteDevice>();
    private List<RemoteDevice> discoveredDevices = new ArrayList<RemoteDevice>();
    /**
     * Loaded once in the constructor and attached to the progress image of every row, so all rows
     * share one animation instance.
     */
    private Animation loadingAnimation;

    private int selectedPosition = -1;

    public AccessPointListAdapter(Context context, List<RemoteDevice> devices) {
        this.context = context;
        loadingAnimation = AnimationUtils.loadAnimation(this.context,
                R.anim.loading);

        this.devices = devices;

    }

    @Override
    public int getCount() {
        if (devices != null)
            return devices.size();
        else
            return 0;

    }

    @Override
    public Object getItem(int position) {
        // Positions outside 0 to size minus one return null instead of throwing.
        if (position < 0 || position >= devices.size())
            return null;

        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {

        // Every row reports the same id, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Object accessPoint = getItem(position);
        RelativeLayout deviceInfoLayout;

        // A recycled row is reused as it is. Only its name text and visibility are reset below, so
        // any other state from its previous device stays.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            deviceInfoLayout = (RelativeLayout) inflater.inflate(
                    R.layout.device_acess_point_list_item, null);
        } else {
            deviceInfoLayout = (RelativeLayout) convertView;
        }

        TextView textView = (TextView) deviceInfoLayout
                .findViewById(R.id.device_name);

        ImageView progressImageView = (ImageView) deviceInfoLayout
                .findViewById(R.id.prg_device);
        progressImageView.setAnimation(loadingAnimation);

        if (accessPoint instanceof RemoteDevice) {

            RemoteDevice remoteDevice = devices.get(position);

            // A null device collapses the row, stops it from taking clicks and returns it early.
            if (remoteDevice == null) {
                deviceInfoLayout.setClickable(false);
                deviceInfoLayout.setVisibility(View.GONE);

                return deviceInfoLayout;
            } else {

                // Visibility is restored because a recycled row may have been set to GONE for an
                // earlier null entry.
                deviceInfoLayout.setVisibility(View.VISIBLE);

                textView.setText(remoteDevice.getDeviceAddress());

            }
        }

        // Applied to every row, including those where the device branch above was skipped.
        textView.setSelected(true);

        return deviceInfoLayout;
    }
}
