/*
 * Custom view that draws today's midnight-to-midnight timeline. It has a row of hour and sub-hour
 * ticks with time labels below, a dark band above filled with coloured air quality segments, and a
 * white marker at the current time. onMeasure sizes the width from the screen and the current
 * hour. Each onDraw runs drawHourGrid first, because that sets originX and hourWidth, which the
 * segment, marker and getCurrentTimePosition maths need. The draw listener fires after each frame
 * so a container can scroll to the marker.
 */
package com.jalbebex.smartNursery.airPurifier.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class AirQualityChart extends View {


    /**
     * Called at the end of every onDraw, after originX and hourWidth hold this frame's values.
     */
    public interface OnDrawListener {
        public void onDrawn();
    }


    private Context context;

    private final String TAG = "AirQualityChart";

    private Paint textPaint, backgroundPaint, gridPaint, segmentPaint, indicatorPaint, barPaint;

    /**
     * startTime and endTime are the local midnights bounding the day the view was built.
     * cursorTime is reused as the loop clock for ticks and labels.
     */
    private Calendar startTime, endTime, nowCalendar, cursorTime;

    /**
     * originX is the x of the midnight tick and hourWidth the pixel distance between hour ticks.
     * drawHourGrid recomputes both on every draw.
     */
    private float originX, hourWidth, chartHeight, barHeight, strokeWidth, bandHeight, margin, tickInset, hourSpacing;

    /**
     * setDataObjects sorts this list newest start first, and drawSegments relies on that order.
     */
    private List<TimeSegment> dataPoints;

    private Rect backgroundRect;

    private Rect currentLabelBounds;

    /**
     * Measured in onMeasure from a "hh:mm a" sample and used as the fixed label slot width for
     * both ticks and labels.
     */
    private Rect labelBounds;

    private int backgroundColor;

    private OnDrawListener drawListener;

    private String timeFormat = "hh:mm a";

    public AirQualityChart(Context context) {
        super(context);
        this.context = context;
        initPaints();
    }

    public AirQualityChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints();
    }

    public AirQualityChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaints();
    }

    private void initPaints() {
        chartHeight = CommonUtils.dpToPx(55, getContext());
        barHeight = CommonUtils.dpToPx(12, getContext());
        strokeWidth = CommonUtils.dpToPx(0.5f, getContext());
        bandHeight = CommonUtils.dpToPx(10, getContext());
        margin = CommonUtils.dpToPx(10, getContext());
        tickInset = CommonUtils.dpToPx(3.5f, getContext());
        hourSpacing = CommonUtils.dpToPx(20, getContext());

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(Color.parseColor("#484848"));

        segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.parseColor("#fefefe"));

        gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        gridPaint.setColor(Color.parseColor("#faffffff"));
        gridPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.parseColor("#666666"));
        textPaint.setTextSize(CommonUtils.spToPx(8, getContext()));

        backgroundColor = getContext().getResources().getColor(R.color.air_chart_bg_color);

        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        indicatorPaint.setColor(Color.WHITE);

        indicatorPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        indicatorPaint.setStrokeWidth(CommonUtils.dpToPx(1.3f, getContext()));

        startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        startTime.set(Calendar.MILLISECOND, 0);

        endTime = Calendar.getInstance();
        endTime.setTimeInMillis(startTime.getTimeInMillis());
        // The day ends at the following midnight, and both loops include that end, so there are 25
        // hour ticks and labels from 00:00 to the next 00:00.
        endTime.add(Calendar.DATE, 1);

        nowCalendar = Calendar.getInstance();
        cursorTime = Calendar.getInstance();
        backgroundRect = new Rect();
        currentLabelBounds = new Rect();
        labelBounds = new Rect();

        // Preference index 1 selects the 24-hour format, and any other value keeps the 12-hour
        // one. In edit mode the preference store is skipped.
        if (!isInEditMode()) {
            int timeFormatInd = SharedPreferenceManager.getInstance().getInt("time_format", 0);
            timeFormat = timeFormatInd == 1 ? "HH:mm" : "hh:mm a";
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minwDefault = getPaddingLeft() + getPaddingRight()
                + getMeasuredWidth();

        if (context != null) {
            Display display = ((WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            Point rotationAdjustedPoint = new Point();
            display.getSize(rotationAdjustedPoint);
            // The full display width, not the padded measured width, becomes the minimum.
            minwDefault = rotationAdjustedPoint.x;

        }

        String text = Util.formatDate(cursorTime.getTime(), "hh:mm a");
        textPaint.getTextBounds(text, 0, text.length(), labelBounds);
        float width = CommonUtils.dpToPx(20, getContext()) + labelBounds.width();

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Leaves room up to about two hours past now. At 10:00 with a 60px slot, the width is 12 ×
        // 60 + 10 = 730px, and the larger of this and the screen width is requested.
        int minw = (int) ((hour + 2) * width + (width / 6.0f));

        AppLog.debug(TAG, "minwDefault: " + minwDefault + ", minw: "
                + minw + ", hour: " + hour);

        int w = resolveSizeAndState(Math.max(minwDefault, minw),
                widthMeasureSpec, 1);
        // Asks for 80dp of height, giving the labels the 25dp below the 55dp chart area.
        int h = resolveSizeAndState(
                (int) CommonUtils.dpToPx(80, getContext()),
                heightMeasureSpec, 0);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackground(canvas);

        if (!isInEditMode()) {
            // Re-read each frame so a changed time format preference shows on the next draw.
            int timeFormatInd = SharedPreferenceManager.getInstance().getInt("time_format", 0);
            timeFormat = timeFormatInd == 1 ? "HH:mm" : "hh:mm a";
        }


        String text = Util.formatDate(cursorTime.getTime(), timeFormat);
        textPaint.getTextBounds(text, 0, text.length(), currentLabelBounds);

        nowCalendar = Calendar.getInstance();
        // Zeroed so that drawHourGrid recomputes both from the current label size.
        originX = 0;
        hourWidth = 0;
        drawHourGrid(canvas);
        drawBand(canvas);
        drawSegments(canvas);
        drawTimeLabels(canvas);

        drawCurrentTimeIndicator(canvas);

        if (drawListener != null) {
            drawListener.onDrawn();
        }
    }

    private void drawBackground(Canvas canvas) {
        canvas.drawColor(backgroundColor);
    }

    private void drawCurrentTimeIndicator(Canvas canvas) {
        float msInHour = 24f * 60 * 60 * 1000;
        // This is milliseconds per pixel, because a day spans hourWidth × 24 pixels. With
        // hourWidth at 100px that is 36,000 ms per pixel, so 06:00 lands 600px right of originX.
        float msInPixel = msInHour / (hourWidth * 24);
        float x = originX + (nowCalendar.getTimeInMillis() - startTime.getTimeInMillis()) * 1f / msInPixel;
        // The marker line stops at the bottom of the short ticks, 41.5dp with the default sizes,
        // where its 6dp dot is drawn.
        float y = chartHeight - margin - tickInset;
        canvas.drawLine(x, 0, x, y, indicatorPaint);
        canvas.drawCircle(x, y, CommonUtils.dpToPx(6, getContext()), indicatorPaint);

    }

    private void drawBand(Canvas canvas) {
        float left = getLeft() + getPaddingLeft();
        // With the default sizes the band spans 13dp to 23dp, one margin above the tick row, which
        // starts at 33dp.
        float top = chartHeight - (barHeight + margin) - (bandHeight + margin);
        float right = getRight() - getPaddingRight();
        float bottom = top + bandHeight;

        canvas.drawRect(left, top, right, bottom, barPaint);
    }

    private void drawSegments(Canvas canvas) {
        if (dataPoints != null) {
            float y1 = chartHeight - (barHeight + margin) - (bandHeight + margin);
            float y2 = y1 + bandHeight;
            float msInHour = 24f * 60 * 60 * 1000;
            float msInPixel = msInHour / (hourWidth * 24);
            long now = System.currentTimeMillis();
            for (int i = 0; i < dataPoints.size(); i++) {
                TimeSegment _dataPoint = dataPoints.get(i);
                // Segments that start in the future are skipped, and one still running is cut at
                // the current time.
                if (_dataPoint.start.getMillis() > now) {
                    continue;
                }
                DateTime end = _dataPoint.end.getMillis() > now ? new DateTime() : _dataPoint.end;
                float x1 = originX + (_dataPoint.start.getMillis() - startTime.getTimeInMillis()) / msInPixel;
                float x2 = originX + (end.getMillis() - startTime.getTimeInMillis()) / msInPixel;
                // The list runs newest first, so the previous entry is the next later segment.
                // Ending this segment at that one's start keeps 5-minute segments from overlapping
                // when samples are closer together.
                if (i > 0 && end.getMillis() > dataPoints.get(i - 1).start.getMillis()) {
                    x2 = originX + (dataPoints.get(i - 1).start.getMillis() - startTime.getTimeInMillis()) / msInPixel;
                }

                segmentPaint.setColor(_dataPoint.color);
                canvas.drawRect(x1, y1, x2, y2, segmentPaint);


            }
        }
    }

    private void drawHourGrid(Canvas canvas) {
        float startX = 0, parts, x = 0, _parts = 0, _deltaSpace = 0;
        cursorTime.setTimeInMillis(startTime.getTimeInMillis());
        float y1 = chartHeight - barHeight - margin;
        float y2 = y1 + barHeight;
        // Each pass draws one hour. The first slot is one label width wide and later ones add
        // hourSpacing, so hourWidth equals the label width plus 20dp.
        while (cursorTime.getTimeInMillis() <= endTime.getTimeInMillis()) {
            x += labelBounds.width() + _deltaSpace; // give extra space for text
            if (originX == 0) {
                originX = x;
            }
            if (hourWidth == 0) {
                if (startX > 0) {
                    hourWidth = x - startX;
                }
            }
            // Each hour after the first gets five inner ticks at 10-minute steps. The first slot,
            // from the left edge to midnight, gets three ticks at quarters.
            _parts = (x - startX) / 6f; // 1 parts per 10 minutes
            if (startX == 0) {
                _parts = (x - startX) / 4f; // 4 parts for 1st hour
            }

            parts = _parts;
            for (float _x = startX + parts; _x < x; _x += parts) {
                canvas.drawLine(_x, y1 + tickInset, _x, y2 - tickInset, gridPaint);
            }
            canvas.drawLine(x, y1, x, y2, gridPaint);
            startX = x;
            _deltaSpace = hourSpacing; // set extra space
            cursorTime.add(Calendar.HOUR_OF_DAY, 1);
        }
        // Ticks continue past the last hour to the view's right edge, using the last spacing.
        if (_parts > 0) {
            for (float _x = startX + _parts; _x < getWidth(); _x += _parts) {
                canvas.drawLine(_x, y1 + tickInset, _x, y2 - tickInset, gridPaint);
            }

        }

    }

    private void drawTimeLabels(Canvas canvas) {
        float _deltaSpace = 0;
        cursorTime.setTimeInMillis(startTime.getTimeInMillis());
        float y1 = chartHeight;
        // Fills the label strip under the chart with the light background colour before any text
        // is drawn.
        backgroundRect.set((int) 0, (int) y1, getWidth(), getHeight());
        canvas.drawRect(backgroundRect, backgroundPaint);
        float _x = 0;
        while (cursorTime.getTimeInMillis() <= endTime.getTimeInMillis()) {
            String text = Util.formatDate(cursorTime.getTime(), timeFormat);
            _x += labelBounds.width() + _deltaSpace; // give extra space for text
            // Centres labels vertically in the strip below chartHeight, nudged down by a quarter
            // of the text height.
            float y = (getHeight() - chartHeight) / 2 + chartHeight + currentLabelBounds.height() / 4f;
            // The label for the current hour is drawn bold.
            if (cursorTime.get(Calendar.HOUR_OF_DAY) == nowCalendar.get(Calendar.HOUR_OF_DAY)) {
                textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                textPaint.setTypeface(Typeface.DEFAULT);
            }
            // Centred on the tick position, using the width of this frame's time text.
            canvas.drawText(text, _x - currentLabelBounds.width() / 2f, y, textPaint);
            _deltaSpace = hourSpacing; // set extra space
            cursorTime.add(Calendar.HOUR_OF_DAY, 1);

        }
    }

    public void clear() {
        if (dataPoints != null) {
            // Empties the list object itself, which AirQualityChartView also holds.
            dataPoints.clear();
        }
        invalidate();
    }

    public void setDataObjects(List<TimeSegment> dataPoints) {
        this.dataPoints = dataPoints;
        if (this.dataPoints != null) {
            // Sorts the caller's list in place by descending start time. Null entries and equal
            // starts compare as equal.
            Collections.sort(this.dataPoints, (o1, o2) -> {
                if (o1 != null && o2 != null && o1.start.getMillis() != o2.start.getMillis()) {
                    return o1.start.getMillis() < o2.start.getMillis() ? 1 : -1;
                }


                return 0;
            });
        }

        invalidate();
    }

    public void setOnDrawListener(OnDrawListener listener) {
        this.drawListener = listener;

    }

    /**
     * Valid only after a draw has set hourWidth and originX. It uses the time captured by the last
     * onDraw, so it matches the drawn marker.
     */
    public float getCurrentTimePosition() {
        float msInHour = 24f * 60 * 60 * 1000;
        float msInPixel = msInHour / (hourWidth * 24);
        return this.originX + (this.nowCalendar.getTimeInMillis() - this.startTime.getTimeInMillis()) / msInPixel;

    }

    /**
     * One 5-minute bar that ends at a sample time and is coloured by air quality level.
     */
    public static class TimeSegment {
        private DateTime start, end, time;
        private int color;

        public TimeSegment() {

        }

        public TimeSegment(DateTime time, int color) {
            setTime(time);
            setLevel(color);

        }


        public void setTime(DateTime time) {
            this.time = time;
            // The bar covers the five minutes before the sample, so a sample at 10:05 fills 10:00
            // to 10:05.
            this.start = time.minusMinutes(5);
            this.end = time;
        }

        public void setLevel(int level) {
            // Levels 0, 1 and 2 map to the good, moderate and bad colours. Any other value leaves
            // the colour unchanged.
            switch (level) {
                case 0: {
                    this.color = ContextCompat.getColor(AppContext.getContext(), R.color.air_good);
                }
                break;
                case 1: {
                    this.color = ContextCompat.getColor(AppContext.getContext(), R.color.air_moderate);
                }
                break;
                case 2: {
                    this.color = ContextCompat.getColor(AppContext.getContext(), R.color.air_bad);
                }
                break;

            }
        }

        @Override
        public boolean equals(Object obj) {
            TimeSegment _obj = (TimeSegment) obj;
            // Two segments are equal when their sample times match to the millisecond, whatever
            // their colour.
            return _obj.time.getMillis() == this.time.getMillis();
        }

    }


}
