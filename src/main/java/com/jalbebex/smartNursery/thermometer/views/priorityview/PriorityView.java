package com.jalbebex.smartNursery.thermometer.views.priorityview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalbebex.smartnursery.R;

/**
 * Row of three priority icons, low, medium and high, of which the user selects one. Priorities
 * count from 1 here; Appointment stores them from 0.
 */
public class PriorityView extends LinearLayout {
    public static final int PRIORITY_LOW = 1;
    public static final int PRIORITY_MEDIUM = 2;
    public static final int PRIORITY_HIGH = 3;

    private static final int[] ICONS = {R.drawable.green, R.drawable.yellow, R.drawable.red};
    private static final int[] COLORS = {R.color.green, R.color.orange, R.color.red};
    private static final float UNSELECTED_ALPHA = 0.3f;

    private final ImageView[] icons = new ImageView[ICONS.length];
    private int selectedValue = PRIORITY_LOW;

    public PriorityView(Context context) {
        this(context, null);
    }

    public PriorityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        int margin = (int) (16 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < ICONS.length; i++) {
            final int value = i + 1;
            ImageView icon = new ImageView(context);
            LayoutParams params = new LayoutParams(size, size);
            if (i > 0) {
                params.leftMargin = margin;
            }
            icon.setLayoutParams(params);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            icon.setImageResource(ICONS[i]);
            icon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setPriority(value);
                }
            });
            icons[i] = icon;
            addView(icon);
        }
        updateIcons();
    }

    /**
     * Selects priority 1 (low) to 3 (high); other values are ignored.
     */
    public void setPriority(int priority) {
        if (priority >= PRIORITY_LOW && priority <= PRIORITY_HIGH) {
            selectedValue = priority;
            updateIcons();
        }
    }

    /**
     * The selected priority, 1 (low) to 3 (high). Low until another one is chosen.
     */
    public int getSelectedValue() {
        return selectedValue;
    }

    private void updateIcons() {
        for (int i = 0; i < icons.length; i++) {
            boolean selected = i + 1 == selectedValue;
            icons[i].setAlpha(selected ? 1f : UNSELECTED_ALPHA);
            icons[i].setSelected(selected);
        }
    }

    /**
     * Icon of a priority 1 to 3; values out of range are clamped.
     */
    public static int getIconResource(int priority) {
        return ICONS[toIndex(priority)];
    }

    /**
     * The same icons under the name the older scheduler list uses.
     */
    public static int getPriorityIcon(int priority) {
        return getIconResource(priority);
    }

    /**
     * Colour resource of a priority 1 to 3; values out of range are clamped.
     */
    public static int getPriorityColor(int priority) {
        return COLORS[toIndex(priority)];
    }

    private static int toIndex(int priority) {
        return Math.max(PRIORITY_LOW, Math.min(PRIORITY_HIGH, priority)) - 1;
    }
}
