/*
 * Fills one thermometer row in a RecyclerView from a ThermometerDevice. It shows name, online
 * state, a battery level with a matching icon, and a count of new readings. Taps on reading,
 * settings and the lower container are forwarded to a ThermoActionListener supplied by the owner.
 */
package com.jalbebex.smartNursery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartnursery.R;

/**
 * View holder for thermometer item for recycler view
 */

public class ThermoViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.name_thermo_device_item)
    TextView name;

    @BindView(R.id.online_status_thermo)
    TextView online;

    @BindView(R.id.battery_status_thermo)
    TextView battery;

    @BindView(R.id.setting_thermo)
    View setting;

    @BindView(R.id.image_thermo)
    ImageView image;

    @BindView(R.id.reading_thermo)
    TextView reading;

    @BindView(R.id.reading_device_item_container)
    View bottomContainer;

    private Context context;

    private ThermoActionListener listener;

    public ThermoViewHolder(Context context, View itemView, ThermoActionListener listener) {
        super(itemView);
        this.context = context;
        // Fills the @BindView fields through ThermoViewHolder$$ViewBinder, so the fields must stay
        // non-private.
        ButterKnife.bind(this, itemView);
        this.listener = listener;
    }

    public void bind(ThermometerDevice device) {
        image.setImageResource(device.getImageResId());
        name.setText(device.getName());
        battery.setText("74%");
        if (device.isConnected()) {
            online.setText(context.getString(R.string.online));
            online.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_online_indicator, 0, 0, 0);
            int batteryValue = device.getBattery();
            battery.setText(batteryValue + "%");
            // Battery 0 hides the label. Otherwise 35 or less shows the low icon, 85 or more the
            // full one, and values in between, such as 36 or 84, the half one.
            if (batteryValue == 0) {
                battery.setVisibility(View.INVISIBLE);
            } else {
                battery.setVisibility(View.VISIBLE);
                if (batteryValue <= 35) {
                    battery.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_low_indicator, 0, 0, 0);
                } else if (batteryValue >= 85) {
                    battery.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_full_indicator, 0, 0, 0);
                } else {
                    battery.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery_half_indicator, 0, 0, 0);
                }
            }
        } else {
            online.setText(context.getString(R.string.offline));
            online.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_offline_indicator, 0, 0, 0);
            // Offline rows hide the battery entirely, whatever value the device holds.
            battery.setVisibility(View.INVISIBLE);
        }
        // A null or empty results list shows the no-reading text and disables the label, so it
        // does not deliver clicks. Three results pass "3" into the new-reading format.
        if (device.getResults() == null || device.getResults().isEmpty()) {
            reading.setText(context.getString(R.string.no_new_reading));
            reading.setEnabled(false);
        } else {
            reading.setText(context.getString(R.string.new_reading_format, String.valueOf(device.getResults().size())));
            reading.setEnabled(true);
        }

        // Listeners are reassigned on every bind so a recycled holder reports the device it
        // currently shows.
        reading.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onReadingClick(device);
            }
        });

        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSettingClick(device);
            }
        });

        bottomContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onContainerClick(device);
            }
        });
    }

    /**
     * Implemented by the row's owner to react to the three tap targets.
     */
    public interface ThermoActionListener {
        void onSettingClick(ThermometerDevice device);

        void onReadingClick(ThermometerDevice device);

        void onContainerClick(ThermometerDevice device);
    }
}
