/*
 * Shows a mixed list of nursery devices in a RecyclerView, picking each row's layout and holder
 * from the item's runtime class. For humidifier and audio monitoring items it also looks at a
 * prefix of the registration id or session key. getItemViewType, onCreateViewHolder and
 * onBindViewHolder share the same integer codes, so a code added to one must be handled in the
 * other two or the casts in binding fail. The items are a private copy made by copyToList, and the
 * lullaby groups are read at the same positions to set the humidifier low-water flag. Rows with
 * codes 1, 2, 5, 6, 7 and 10 cast the context to DashBoardActivity, so it must be one when such
 * items are present.
 */
package com.jalbebex.smartNursery.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalbebex.framework.service.model.Event;
import com.jalbebex.smartNursery.airPurifier.status.AirPurifierStatus;
import com.jalbebex.smartNursery.audioMonitoring.model.AudioMonitoringDevice;
import com.jalbebex.smartNursery.smartNurseryMain.DashBoardActivity;
import com.jalbebex.smartNursery.thermometer.models.ThermometerDevice;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * One event list per adapter position, read by isSubscribed at the same index as devices. It
     * may stay null, and then every humidifier flag is false.
     */
    private List<List<Event>> lullabyGroups;
    private ArrayList<ProfileItem> devices;
    /**
     * Handed to each ThermoViewHolder when it is created, so it has to be set before those rows
     * are built. Holders created earlier keep the value they were given.
     */
    private ThermoViewHolder.ThermoActionListener listener;
    private LayoutInflater inflater;
    private Context context;

    public DeviceListAdapter(Context context, Collection<ProfileItem> devices) {
        this.inflater = LayoutInflater.from(context);
        // Stores a new list rather than the caller's collection, so later changes to that
        // collection are not seen until setDevices is called.
        this.devices = copyToList(devices);
        this.context = context;
    }

    /**
     * Replaces the backing list without notifying, so the RecyclerView redraws only after the
     * caller notifies the adapter.
     */
    public void setDevices(Collection<ProfileItem> devices) {
        this.devices = copyToList(devices);
    }

    /**
     * Kept by reference, not copied. It needs an entry at every position that holds a code-3
     * humidifier, because isSubscribed calls get with that position.
     */
    public void setLullabyGroups(List<List<Event>> lullabyGroups) {
        this.lullabyGroups = lullabyGroups;
    }

    public void setListener(ThermoViewHolder.ThermoActionListener listener) {
        this.listener = listener;
    }

    /**
     * Maps each view-type code to a layout and holder: 1 projector, 2 DeviceViewHolder, 3 and 8
     * the two humidifier layouts, 4 ScaleDashboardHolder, 5 to 7 the three audio monitoring
     * layouts, and 10 air purifier. Any other code, including 9 for ThermometerDevice, gets the
     * thermometer row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.layout_row_projector, parent, false);
            vh = new ProjectorViewHolder(view, (DashBoardActivity) this.context);
        } else if (viewType == 3) {
            View view = inflater.inflate(R.layout.layout_row_humidifiernew, parent, false);
            vh = new HumidifierViewHolder(view, (Activity) this.context);
        } else if (viewType == 8) {
            View view = inflater.inflate(R.layout.layout_row_humidifier_v2, parent, false);
            vh = new HumidifierViewHolderV2(view, (Activity) this.context);
        } else if (viewType == 4) {
            View view = inflater.inflate(R.layout.layout_row_smartscale, parent, false);
            vh = new ScaleDashboardHolder(view, (Activity) this.context);
        } else if (viewType == 5) {
            View view = inflater.inflate(R.layout.layout_row_audio_monitoring, parent, false);
            vh = new ModelSpecificAudioMonitoringHolder(view, (DashBoardActivity) this.context);
        } else if (viewType == 6) {
            View view = inflater.inflate(R.layout.layout_row_audio_monitoring_163, parent, false);
            vh = new AudioMonitoringViewHolder(view, (DashBoardActivity) this.context);
        } else if (viewType == 7) {
            View view = inflater.inflate(R.layout.layout_row_audio_monitoring_164, parent, false);
            vh = new AudioMonitoringHolder(view, (DashBoardActivity) this.context);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.layout_row_opensensor, parent, false);
            vh = new DeviceViewHolder(view, (DashBoardActivity) this.context);
        } else if(viewType == 10){
            View view = inflater.inflate(R.layout.layout_row_air_purifier,parent,false);
            vh = new AirPurifierViewHolder(view, (DashBoardActivity) this.context);
        }else {
            View view = inflater.inflate(R.layout.thermo_device_item, parent, false);
            vh = new ThermoViewHolder(this.context, view, listener);
        }
        return vh;
    }

    /**
     * Re-reads the code from getItemViewType and casts both the item and the holder to the classes
     * that code implies, so a mismatch between the three methods shows up here as a
     * ClassCastException.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProfileItem profileItem = devices.get(position);
        if (getItemViewType(position) == 1) {
            ProjectorSettings projectorSettings = (ProjectorSettings) profileItem;
            ((ProjectorViewHolder) holder).bindProjector(projectorSettings);
        } else if (getItemViewType(position) == 3) {
            HumidifierViewHolder humidifierViewHolder = (HumidifierViewHolder) holder;
            // The flag is computed from this row's registration id and its position in
            // lullabyGroups, and it is set before bind is called.
            humidifierViewHolder.setLowWater(isSubscribed(profileItem.getDevice().getRegistrationId(), position));
            humidifierViewHolder.bind(profileItem);
        } else if (getItemViewType(position) == 8) {
            ((HumidifierViewHolderV2) holder).bind(profileItem);
        }else if (getItemViewType(position) == 4) {
            ((ScaleDashboardHolder) holder).bindProfile(profileItem);
        } else if (getItemViewType(position) == 2) {
            ((DeviceViewHolder) holder).bind(profileItem);
        } else if (getItemViewType(position) == 5) {
            AudioMonitoringDevice item = (AudioMonitoringDevice) profileItem;
            ((ModelSpecificAudioMonitoringHolder) holder).bindDevice(item);
        }else if (getItemViewType(position) == 6) {
            AudioMonitoringDevice item = (AudioMonitoringDevice) profileItem;
            ((AudioMonitoringViewHolder) holder).bindDevice(item);
        }else if (getItemViewType(position) == 7) {
            AudioMonitoringDevice item = (AudioMonitoringDevice) profileItem;
            ((AudioMonitoringHolder) holder).bindDevice(item);
        }else if (getItemViewType(position) == 10) {
            AirPurifierStatus item = (AirPurifierStatus) profileItem;
            ((AirPurifierViewHolder) holder).bindDevice(item);
        }else {
            ((ThermoViewHolder) holder).bind((ThermometerDevice) profileItem);
        }
    }

    /**
     * Finds the first item whose device id (CommonUtils.extractDeviceId of its registration id, what
     * the callers pass) equals deviceId, ignoring case. Items with no device or no id are skipped,
     * and nothing happens when none matches.
     */
    public void scrollToDevice(String deviceId) {
        int index = -1;
        for (int i = 0; i < devices.size(); i++) {
            ProfileItem item = devices.get(i);
            if (item.getDevice() != null && item.getDevice().getRegistrationId() != null && deviceId != null
                    && deviceId.equalsIgnoreCase(CommonUtils.getInstance().extractDeviceId(item.getDevice().getRegistrationId()))) {
                index = i;
                break;
            }
        }

        // A match only triggers notifyItemChanged, which rebinds that single row.
        if (index >= 0) notifyItemChanged(index);
    }

    /**
     * Walks the iterator index steps and returns the next element in iteration order. An index at
     * or past the end, or a negative one, yields null. Example: for [a, b, c] and index 1 it skips
     * a and returns b.
     */
    public ProfileItem elementAt(Collection<ProfileItem> collection, int index) {
        ProfileItem sc = null;
        int i = 0;
        for (Iterator<ProfileItem> iterator = collection.iterator(); iterator.hasNext(); ) {
            if (i == index) {
                sc = iterator.next();
                break;
            } else {
                iterator.next();
                i++;
            }
        }
        return sc;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The first instanceof check that matches decides the code.
        ProfileItem profileItem = devices.get(position);
        if (profileItem != null) {
            if (profileItem instanceof ProjectorSettings) {
                return 1;
            } else if (profileItem instanceof HumidifierStatus) {
                // Example: a registration id starting with "070008" gives 3, the
                // layout_row_humidifiernew row, and any other id gives 8, the V2 row. A null
                // registration id throws here.
                return profileItem.getDevice().getRegistrationId().startsWith("070008") ? 3 : 8;
            }  else if (profileItem instanceof BasicProjectorSettings) {
                return 4;
            }else if (profileItem instanceof AudioMonitoringDevice) {
                // A session key with none of the three prefixes leaves this branch and reaches the
                // final return of 2.
                if(((AudioMonitoringDevice)profileItem).getSessionKey().startsWith("070162")){
                    return 5;
                }
                if(((AudioMonitoringDevice)profileItem).getSessionKey().startsWith("070163")){
                    return 6;
                }
                if(((AudioMonitoringDevice)profileItem).getSessionKey().startsWith("070164")){
                    return 7;
                }
            } else if (profileItem instanceof AudioRecordItem) {
                    return 2;
            }else if(profileItem instanceof ThermometerDevice){
                return 9;
            }else if(profileItem instanceof AirPurifierStatus){
                return 10;
            }
        }
        // Null items and classes not matched above also end here and get the DeviceViewHolder row.
        return 2;
    }



    /**
     * Returns true when any non-null event in the group at this position has the same device id
     * and the value "1". Returns false when deviceId or lullabyGroups is null, or when no event
     * matches.
     */
    private Boolean isSubscribed(String deviceId, int position) {
        if (deviceId == null || lullabyGroups == null) return false;

        List<Event> lullabyEvents = lullabyGroups.get(position);
        for (Event event : lullabyEvents) {
            if (event != null && event.getDeviceId() != null) {
                if (event.getDeviceId().equals(deviceId) && event.getValue().equals("1")) return true;
            }
        }
        return false;
    }

    /**
     * Copies in iteration order. Each elementAt call restarts the iterator, so n items take about
     * n squared over two steps.
     */
    private ArrayList<ProfileItem> copyToList(Collection<ProfileItem> collection) {
        ArrayList<ProfileItem> list = new ArrayList<>();
        for (int i = 0; i < collection.size(); i++) {
            list.add(elementAt(collection, i));
        }
        return list;
    }
}
