/*
 * Backs an expandable list of weight readings grouped by day: dates gives the group order and
 * readingsByDate maps each date string to that day's readings. attach must supply an inflater and
 * the hosting activity before any view is requested. Group headers turn today's and yesterday's
 * dates into localized words. Each reading row shows its weight in the stored unit, a baby or
 * parent icon, a selection check and a delete button that hands the row's positions to the
 * WeightsReadingActivity. Every group is expanded as its header is drawn.
 */
package com.jalbebex.smartNursery.weightscale.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartNursery.weightscale.WeightsReadingActivity;
import com.jalbebex.smartNursery.weightscale.model.WeightReading;
import com.jalbebex.smartnursery.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Locale;

public class WeightReadingsAdapter extends BaseExpandableListAdapter {

    /**
     * Every string in dates must be a key here, as lookups use dates.get(groupPosition) directly.
     */
    private Hashtable<String, ArrayList<WeightReading>> readingsByDate;
    private ArrayList<String> dates;
    private LayoutInflater inflater;
    private String todayLabel;
    private String yesterdayLabel;
    private Activity activity;
    private String weightUnit = null;
    private NumberFormat numberFormat;

    public WeightReadingsAdapter(Hashtable<String, ArrayList<WeightReading>> readingsByDate, ArrayList<String> dates) {
        super();
        this.readingsByDate = readingsByDate;
        this.dates = dates;
        Calendar calendar = Calendar.getInstance();
        // The labels are built once here as day, short month name and year joined by " - ", and
        // getGroupView recognizes today and yesterday only when a date string matches this format.
        this.todayLabel = calendar.get(Calendar.DATE) + " - " + new SimpleDateFormat("MMM").format(calendar.getTime()) + " - " + calendar.get(Calendar.YEAR);
        Calendar yesterday = (Calendar) calendar.clone();
        yesterday.add(Calendar.DATE, -1);
        this.yesterdayLabel = yesterday.get(Calendar.DATE) + " - " + new SimpleDateFormat("MMM").format(yesterday.getTime()) + " - " + yesterday.get(Calendar.YEAR);
        // The unit preference is read only once, so a later change shows only in a new adapter.
        this.weightUnit = SharedPreferenceManager.getInstance().getString("WEIGHT_UNITS", null);
        // English locale with exactly two decimals, so 11.023 formats as "11.02" and 3.5 as
        // "3.50".
        this.numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        this.numberFormat.setMaximumFractionDigits(2);
        this.numberFormat.setMinimumFractionDigits(2);
    }

    public void attach(final LayoutInflater inflater, final Activity activity) {
        this.inflater = inflater;
        this.activity = activity;
    }

    /**
     * Swaps the data without notifying the list, so callers must refresh it afterwards.
     */
    public void setData(Hashtable<String, ArrayList<WeightReading>> readingsByDate, ArrayList<String> dates) {
        this.readingsByDate = readingsByDate;
        this.dates = dates;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.readingsByDate.get(this.dates.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, final boolean isLastChild,
            View convertView, ViewGroup parent) {
        ReadingViewHolder childHolder;
        final WeightReading childreading = this.readingsByDate.get(this.dates.get(groupPosition)).get(childPosition);
        if (convertView == null) {
            childHolder = new ReadingViewHolder();
            convertView = this.inflater.inflate(R.layout.expchildlayout, null);
            childHolder.valueText = (TextView) convertView.findViewById(R.id.childitemvalue);
            childHolder.checkIcon = (ImageView) convertView.findViewById(R.id.selectChildReading);
            childHolder.timeText = (TextView) convertView.findViewById(R.id.child_item_timestamp);
            childHolder.labelIcon = (ImageView) convertView.findViewById(R.id.baby_label);
            childHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.deleteRow);
            convertView.setTag(childHolder);
        } else {
            childHolder = (ReadingViewHolder) convertView.getTag();
        }
        // Positions are written on every bind so a reused row's holder always names the reading it
        // currently shows.
        childHolder.childPosition = childPosition;
        childHolder.groupPosition = groupPosition;
        childHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon's grandparent is taken as the row root carrying the holder tag, so the
                // row layout must keep the icon two RelativeLayouts deep, and the attached
                // activity must be a WeightsReadingActivity.
                RelativeLayout layout1 = (RelativeLayout) view.getParent();
                RelativeLayout layout = (RelativeLayout) layout1.getParent();
                ReadingViewHolder holder = (ReadingViewHolder) layout.getTag();
                ((WeightsReadingActivity) activity).removeReading(holder.groupPosition, holder.childPosition);
            }
        });
        if (this.readingsByDate.get(this.dates.get(groupPosition)).get(childPosition).isSelected()) {
            childHolder.checkIcon.setImageResource(R.drawable.check_reading);
        } else {
            childHolder.checkIcon.setImageResource(R.drawable.uncheck_reading);
        }
        // A reading of 10 or less gets the baby icon: "8.2" shows the baby icon and "10.5" the
        // parent icon.
        if (Double.valueOf(childreading.getValue()) <= 10) {
            childHolder.labelIcon.setImageResource(R.drawable.babyreading);
        } else {
            childHolder.labelIcon.setImageResource(R.drawable.parentreading);
        }
        // "KG" shows the stored value unchanged, "STLB" splits it into whole stones and
        // two-decimal pounds, and any other unit, null included, converts kilograms to pounds.
        if (weightUnit != null && weightUnit.equals("KG")) {
            childHolder.valueText.setText(childreading.getValue() + " kg ");
        } else if (weightUnit != null && weightUnit.equals("STLB")) {
            double weight = Double.parseDouble(childreading.getValue());
            double[] stonePounds = CommonUtils.getInstance().toStonePounds(weight);
            childHolder.valueText.setText((int) stonePounds[0] + ":" + numberFormat.format(stonePounds[1]) + " stlb ");
        } else {
            double weight = Double.parseDouble(childreading.getValue());
            // For example, 5 kg times 2.2046 gives 11.023, shown as "11.02 lb".
            weight *= 2.2046;
            childHolder.valueText.setText(numberFormat.format(weight) + " lb");
        }

        Calendar innerCal = Calendar.getInstance();
        innerCal.setTimeInMillis(childreading.getTimeStamp());
        String timeformat = null;
        // Preference value 1 gives 24-hour time; any other value gives 12-hour time with an AM/PM
        // marker.
        if (SharedPreferenceManager.getInstance().getInt("time_format", 0) == 1) {
            timeformat = "HH:mm";
        } else {
            timeformat = "hh:mm a";
        }

        childHolder.timeText.setText(Util.formatDate(innerCal.getTime(), timeformat));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.readingsByDate.get(this.dates.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.readingsByDate.get(this.dates.get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return this.dates.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // one id per day, so a removed day's rows do not stay on another day
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.expgrouplayout, null);
        }
        TextView item = (TextView) convertView.findViewById(R.id.groupheader);
        // Headers equal to today's or yesterday's label, ignoring case, show the localized words;
        // other headers show the date string as stored.
        if (todayLabel.equalsIgnoreCase(dates.get(groupPosition))) {
            item.setText(activity.getString(R.string.today));
        } else if (yesterdayLabel.equalsIgnoreCase(dates.get(groupPosition))) {
            item.setText(activity.getString(R.string.yesterday));
        } else {
            item.setText(dates.get(groupPosition));
        }

        ExpandableListView eLV = (ExpandableListView) parent;
        // The parent must be an ExpandableListView; expanding the group each time its header is
        // drawn keeps every day open.
        eLV.expandGroup(groupPosition);
        return convertView;

    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Caches a row's views plus the group and child positions it last showed, which the delete
     * handler reads back.
     */
    private static class ReadingViewHolder {
        TextView valueText;
        ImageView checkIcon;
        TextView timeText;
        ImageView labelIcon;
        ImageView deleteIcon;
        int childPosition;
        int groupPosition;
    }
}
