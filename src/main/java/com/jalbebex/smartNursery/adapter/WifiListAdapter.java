/*
 * Supplies Wi-Fi access point entries to an AdapterView, one row per entry showing the entry's
 * toString text. The list is kept by reference, so the caller's changes appear once the adapter is
 * notified.
 */
package com.jalbebex.smartNursery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbebex.framework.core.connectivityManager.camera.WifiListEntry;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;

public class WifiListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<WifiListEntry> accessPoints;
	private int selectedPosition = -1;

	public WifiListAdapter(Context context, ArrayList<WifiListEntry> accessPoints) {
		this.context = context;
		this.accessPoints = accessPoints;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so getView is not asked for any row.
		return accessPoints != null ? accessPoints.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions return null instead of throwing.
		return position >= 0 && position < accessPoints.size() ? accessPoints.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public void setSelectedPosition(int position) {
		this.selectedPosition = position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout itemView;

		// Reuses the recycled row when one is given. Only a new row is inflated, and it is
		// inflated with no parent.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = (LinearLayout) inflater.inflate(R.layout.wifi_access_point_list_item, null);
		} else {
			itemView = (LinearLayout) convertView;
		}

		WifiListEntry current = accessPoints.get(position);
		itemView.setVisibility(View.VISIBLE);

		TextView tvWifi = (TextView) itemView.findViewById(R.id.tv_wifi);
		if (tvWifi != null) {
			tvWifi.setText(current.toString());
			tvWifi.setSelected(true);
		}

		return itemView;
	}
}
