/*
 * Binds one device card in a dashboard RecyclerView: it shows the device's availability and name,
 * resets the light, music and projector indicators to off, and fills a "last action" line. bind
 * casts each item to AudioRecordItem. A zero position makes it call loadLastEvent, which asks
 * DeviceManager for the single latest event and hands that event's alert and parsed UTC time to
 * showLastAction; a nonzero position is shown directly. onClick closes the side menu, opens device
 * settings, or opens the device through the dashboard activity. The bound item stays in a field so
 * that late network replies for a recycled holder are dropped.
 */
package com.jalbebex.smartNursery.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jalbebex.framework.api.DeviceManager;
import com.jalbebex.framework.api.request.DeviceSettingsRequest;
import com.jalbebex.framework.api.response.EventItem;
import com.jalbebex.framework.api.response.EventsResponse;
import com.jalbebex.smartNursery.projector.view.StateView;
import com.jalbebex.smartNursery.projector.view.StatusView;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.smartNurseryMain.DeviceSettingsActivity;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.utils.TimeFormatter;
import com.jalbebex.smartnursery.R;

public class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private StatusView statusView;
    private StateView lightState, musicState, projectorState;
    private TextView temperatureValue, humidityValue, deviceNameView, lastActionView, lastActionDesView;
    private ImageView moreButton, closeMenuButton, settingsButton;
    private RelativeLayout menuLayout, containerLayout, dreamMissionLayout;
    private DashBoardActivity activity;
    /**
     * Copied from the bound device in bind; deviceId is sent with the event request and both are
     * passed to openDevice.
     */
    private String deviceName, deviceId;
    /**
     * Current binding; the callbacks in loadLastEvent compare against it to find out whether the
     * holder has been rebound since the request went out.
     */
    private ProfileItem item;

    public DeviceViewHolder(View itemView, DashBoardActivity activity) {
        super(itemView);
        this.activity = activity;
        statusView = (StatusView) itemView.findViewById(R.id.statusView);
        lightState = (StateView) itemView.findViewById(R.id.stateViewLight);
        musicState = (StateView) itemView.findViewById(R.id.statusViewMusic);
        projectorState = (StateView) itemView.findViewById(R.id.stateViewProjector);
        temperatureValue = (TextView) itemView.findViewById(R.id.textViewTemperatureValue);
        humidityValue = (TextView) itemView.findViewById(R.id.textViewHumidityValue);
        moreButton = (ImageView) itemView.findViewById(R.id.imageViewDashboardMore);
        settingsButton = (ImageView) itemView.findViewById(R.id.img_setting);
        menuLayout = (RelativeLayout) itemView.findViewById(R.id.layoutMenu);
        containerLayout = (RelativeLayout) itemView.findViewById(R.id.container);
        closeMenuButton = (ImageView) itemView.findViewById(R.id.imageViewCloseMenu);
        deviceNameView = (TextView) itemView.findViewById(R.id.textViewDeviceName);
        dreamMissionLayout = (RelativeLayout) itemView.findViewById(R.id.rl_dreammission);
        lastActionView = (TextView) itemView.findViewById(R.id.tv_last_action);
        lastActionDesView = (TextView) itemView.findViewById(R.id.tv_last_action_des);
        // A tap on the whole row has no case of its own in onClick, so it falls through to the
        // default branch and opens the device.
        itemView.setOnClickListener(this);
    }

    /**
     * Listeners and indicator states are set again on every bind because recycled holders keep
     * whatever state the previous item left behind.
     */
    public void bind(ProfileItem item) {
        this.item = item;
        statusView.setStatus(item.getDevice().isAvailable());
        lightState.setState(false);
        projectorState.setState(false);
        musicState.setState(false);
        moreButton.setOnClickListener(this);
        closeMenuButton.setOnClickListener(this);
        deviceNameView.setText(item.getDevice().getName());

        dreamMissionLayout.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        deviceName = item.getDevice().getName();
        deviceId = item.getDevice().getRegistrationId();

        // Throws ClassCastException for any ProfileItem that is not an AudioRecordItem. Position 0
        // means nothing is stored yet, so the latest event is fetched from the network.
        if (((AudioRecordItem) item).getPosition() == 0) {
            loadLastEvent(0);
        } else {
            showLastAction(((AudioRecordItem) item).getPosition(), ((AudioRecordItem) item).getTimestamp());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageViewCloseMenu:
                closeMenuButton.setColorFilter(Color.argb(255, 128, 128, 128));
                if (menuLayout.getVisibility() == View.VISIBLE) {
                    moreButton.setVisibility(View.VISIBLE);
                    menuLayout.setVisibility(View.GONE);
                    // Slides the card back to its resting horizontal offset once the menu is
                    // hidden.
                    containerLayout.animate().translationX(0.0F);
                }
                closeMenuButton.setColorFilter(null);
                break;
            case R.id.img_setting:
                Intent intent = new Intent(activity, DeviceSettingsActivity.class);
                // Appending "" stores the registration id as a String extra, whatever type the
                // getter returns.
                intent.putExtra("DEVICE_ID", item.getDevice().getRegistrationId() + "");
                intent.putExtra("DEVICE_NAME", item.getDevice().getName());
                intent.putExtra("DEVICE_FIRMWARE", item.getDevice().getFirmwareVersion());
                intent.putExtra("DEVICE_MAC", item.getDevice().getMacAddress());
                activity.startActivity(intent);
                break;
            // Reached by the more button, the dream mission layout and the row itself, because
            // none of them has its own case.
            default:
                activity.openDevice(deviceName, deviceId, item.getDevice().getDeviceModelId());
        }
    }


    /**
     * offset selects how far back in the event list to read; with limit 1, offset 0 returns only
     * the newest matching event.
     */
    public void loadLastEvent(int offset) {
        // If no api_key is saved, an empty string is sent.
        DeviceSettingsRequest request = new DeviceSettingsRequest(SharedPreferenceManager.getInstance().getString("api_key", ""), deviceId);
        request.setOffset(offset);
        request.setLimit(1);
        // Restricts results to subtitles 29 and 30, the same numbers that showLastAction labels as
        // opened and closed.
        request.setSubtitle("29,30");
        // Captured so the callbacks can tell whether this holder was rebound to another item
        // before the reply arrived.
        final ProfileItem requestedItem = item;
        DeviceManager.getInstance(activity).getEventsLongTimeout(request, new Response.Listener<EventsResponse>() {
            @Override
            public void onResponse(EventsResponse response) {
                // Stale reply: the holder now shows a different item, so writing here would put
                // another device's event on this card.
                if (requestedItem != item) {
                    return;
                }
                EventItem[] events = response.getEvents();
                if (events != null && events.length > 0) {
                    int alertId = events[0].getAlert();
                    String date = events[0].getTimeStamp();
                    // The UTC date string becomes epoch milliseconds for TimeFormatter.
                    long timestamp = CommonUtils.getInstance().parseUtcDate(date).getTime();
                    showLastAction(alertId, timestamp);
                } else {
                    lastActionView.setText("No events");
                    lastActionDesView.setText("");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The stack trace is printed even for stale replies; only the UI update is
                // skipped.
                error.printStackTrace();
                if (requestedItem != item) {
                    return;
                }
                lastActionView.setText("Error!");
                lastActionDesView.setText("");
            }
        });
    }

    /**
     * Maps alert 29 to opened, 30 to closed and 31 to battery; any other code leaves the action
     * empty, so the formatted strings are filled with a blank action. For example, alert 30 fills
     * latest_action with the closed text, and latest_action_des gets that text plus the timestamp
     * formatted with the pattern "MMM dd".
     */
    private void showLastAction(int alertId, long timestamp) {
        String action = "";
        switch (alertId) {
            case 29:
                action = activity.getString(R.string.opened);
                break;
            case 30:
                action = activity.getString(R.string.closed);
                break;
            case 31:
                action = activity.getString(R.string.battery);
                break;
        }
        lastActionView.setText(String.format(activity.getString(R.string.latest_action), action));
        lastActionDesView.setText(String.format(activity.getString(R.string.latest_action_des), action, new TimeFormatter().formatDateAndTime(timestamp, "MMM dd")));
    }
}
