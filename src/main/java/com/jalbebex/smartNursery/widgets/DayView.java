package com.jalbebex.smartNursery.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jalbebex.smartnursery.R;

/**
 * One hour of a schedule day: the part of the hour between the segment's start and end minute is
 * filled, darker for a higher mist level. A level of 0 or an empty segment draws nothing.
 */
public class DayView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int startMinute;
    private int endMinute;
    private int level;

    public DayView(Context context) {
        super(context);
    }

    public DayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Minutes are within the hour (0-60).
     */
    public void setSegment(int startMinute, int endMinute, int level) {
        this.startMinute = Math.max(0, Math.min(60, startMinute));
        this.endMinute = Math.max(0, Math.min(60, endMinute));
        this.level = level;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (level <= 0 || endMinute <= startMinute) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft() + width * startMinute / 60f;
        float right = getPaddingLeft() + width * endMinute / 60f;
        int color = getResources().getColor(R.color.main_blue);
        int alpha = Math.min(255, 64 * Math.min(level, 4));
        paint.setColor((color & 0x00FFFFFF) | (alpha << 24));
        canvas.drawRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom(), paint);
    }
}
