/*
 * Draws a scrollable calendar grid of a few day columns with hour rows, and places events as
 * blocks inside it. Each onDraw works out the first visible day from offsetX, asks the
 * MonthChangeListener for any month not yet loaded, draws the grid and blocks, then the day header
 * and the hour column on top. It records each block's rectangle for tap hit-testing. Touches go
 * through a GestureDetector, which fixes one axis per gesture: horizontal drags move offsetX and
 * end in an OverScroller snap to a whole day, while vertical drags and flings move offsetY.
 * computeScroll feeds the scroller's position back into whichever offset is animating, and
 * refresh() or goToDate() discard the loaded events so they are fetched again.
 */
package com.jalbebex.smartNursery.thermometer.views.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Calendar of a few days side by side: a header row with the days, a column with the hours and
 * the events as coloured blocks. Swiping sideways moves by whole days, swiping up and down moves
 * through the hours. Months are counted from 1 in the listeners.
 */
public class WeekView extends View {

    /**
     * Supplies the events of a month; called for each month that a visible day falls in.
     */
    public interface MonthChangeListener {
        /**
         * A null return counts as no events; each month is asked once until refresh() clears the
         * loaded months, and the results are merged with earlier months in a LinkedHashSet, so
         * only the same instance returned twice is dropped.
         */
        List<? extends WeekViewEvent<?>> onMonthChange(int newYear, int newMonth);
    }

    /**
     * Receives every event under the tapped point, with the block of the first one.
     */
    public interface EventClickListener {
        /**
         * Overlapping blocks are drawn over each other at full width, so a tap can hit several;
         * the list follows drawing order, and eventRect is the block of its first entry.
         */
        void onEventClick(List<WeekViewEvent<?>> events, RectF eventRect);
    }

    /**
     * Told when scrolling brings the first visible day into another month.
     */
    public interface ScrollListener {
        /**
         * The arguments come as month then year, the reverse of onMonthChange; it fires only when
         * the month differs from the last one reported, which starts as today's month.
         */
        void onScroll(int newMonth, int newYear);
    }

    /**
     * Hours drawn per day column; with hourHeight the scrollable day is 24 * 50 dp tall.
     */
    private static final int HOURS = 24;
    /**
     * Axis of the current gesture, chosen on its first scroll and reset on each touch-down.
     */
    private static final int DIRECTION_NONE = 0;
    private static final int DIRECTION_HORIZONTAL = 1;
    private static final int DIRECTION_VERTICAL = 2;

    /**
     * Sizes in pixels, converted from dp once in the constructor.
     */
    private final float density;
    private final float hourHeight;
    private final float headerHeight;
    private final float timeColumnWidth;
    private final float eventPadding;

    private final Paint linePaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint headerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint todayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eventPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eventTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();

    private final GestureDetector gestureDetector;
    private final OverScroller scroller;

    /**
     * Number of full columns; the drawing and loading loops cover one more, since a partly
     * scrolled view shows parts of numberOfVisibleDays + 1 days.
     */
    private int numberOfVisibleDays = 3;
    private boolean is24Format;
    /**
     * Day shown in the first column when the horizontal offset is 0, at midnight.
     */
    private Calendar baseDay;
    /**
     * Horizontal offset in pixels; one day to the right is minus one column width.
     */
    private float offsetX;
    /**
     * Vertical offset in pixels, 0 at midnight and negative further down the day.
     */
    private float offsetY;
    private int scrollDirection = DIRECTION_NONE;
    /**
     * True while the scroller animates a day snap and so drives offsetX; when false, a running
     * scroller drives offsetY.
     */
    private boolean snapPending;
    /**
     * Month (1 to 12) and year last reported to the ScrollListener, compared by notifyScroll to
     * fire only on a change.
     */
    private int lastMonth = -1;
    private int lastYear = -1;

    private MonthChangeListener monthChangeListener;
    private EventClickListener eventClickListener;
    private ScrollListener scrollListener;

    /**
     * Events merged from every month loaded so far, in the order they first arrived.
     */
    private final List<WeekViewEvent<?>> events = new ArrayList<>();
    /**
     * Pairs {year, month} that have already been asked for, including those whose listener
     * returned null.
     */
    private final List<int[]> loadedMonths = new ArrayList<>();
    /**
     * Parallel lists rebuilt by each onDraw: drawnRects.get(i) is the block of drawnEvents.get(i),
     * used by onSingleTapUp.
     */
    private final List<RectF> drawnRects = new ArrayList<>();
    private final List<WeekViewEvent<?>> drawnEvents = new ArrayList<>();

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        hourHeight = 50 * density;
        headerHeight = 40 * density;
        timeColumnWidth = 48 * density;
        eventPadding = 2 * density;

        linePaint.setColor(Color.LTGRAY);
        linePaint.setStrokeWidth(1);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        headerTextPaint.setColor(Color.DKGRAY);
        headerTextPaint.setTextSize(12 * density);
        headerTextPaint.setTextAlign(Paint.Align.CENTER);
        todayTextPaint.set(headerTextPaint);
        todayTextPaint.setFakeBoldText(true);
        todayTextPaint.setColor(Color.BLACK);
        eventTextPaint.setColor(Color.WHITE);
        eventTextPaint.setTextSize(11 * density);
        backgroundPaint.setColor(Color.WHITE);

        // Starts at today's midnight; lastMonth and lastYear are set to the same month, so no
        // scroll callback fires until the user leaves it.
        baseDay = startOfDay(Calendar.getInstance());
        lastMonth = baseDay.get(Calendar.MONTH) + 1;
        lastYear = baseDay.get(Calendar.YEAR);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    public void setNumberOfVisibleDays(int numberOfVisibleDays) {
        // At least one column, so getDayWidth never divides by zero.
        int days = Math.max(1, numberOfVisibleDays);
        if (days != this.numberOfVisibleDays) {
            // Keeps the first visible day when the column width changes.
            baseDay = getFirstVisibleDay();
            // baseDay is now the first visible day, so the offset restarts at 0 and any partly
            // scrolled column is dropped.
            offsetX = 0;
            this.numberOfVisibleDays = days;
            // Column count changes which months are visible, so events are loaded again on the
            // next draw.
            refresh();
        }
    }

    public void set24Format(boolean is24Format) {
        this.is24Format = is24Format;
        invalidate();
    }

    public void setMonthChangeListener(MonthChangeListener monthChangeListener) {
        this.monthChangeListener = monthChangeListener;
        // Clears what an earlier listener supplied so the new one is asked on the next draw.
        refresh();
    }

    public void setOnEventClickListener(EventClickListener eventClickListener) {
        this.eventClickListener = eventClickListener;
    }

    public void setOnScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * Shows the given day in the first column.
     */
    public void goToDate(Calendar date) {
        // Stops a running snap or fling so computeScroll does not pull offsetX away from the new
        // date.
        scroller.forceFinished(true);
        baseDay = startOfDay(date);
        offsetX = 0;
        Calendar first = getFirstVisibleDay();
        // Recording the month here means a jump never triggers onScroll; only later scrolling into
        // another month does.
        lastMonth = first.get(Calendar.MONTH) + 1;
        lastYear = first.get(Calendar.YEAR);
        refresh();
    }

    /**
     * Asks the month change listener for the events again and redraws.
     */
    public void refresh() {
        // With loadedMonths empty, the next onDraw calls the listener again for every visible
        // month.
        loadedMonths.clear();
        events.clear();
        invalidate();
    }

    private float getDayWidth() {
        int width = getWidth();
        // For example, 1080 px wide at density 3 gives a 144 px time column and, with 3 days, 312
        // px per column; before layout the width is 0 and so is the result.
        return width > timeColumnWidth ? (width - timeColumnWidth) / numberOfVisibleDays : 0;
    }

    private int getFirstDayIndex() {
        float dayWidth = getDayWidth();
        // Floor keeps partly visible days: offsetX -400 with 312 px columns gives 1.28, so day 1;
        // offsetX +100 gives -0.32, so day -1, a day before baseDay.
        return dayWidth > 0 ? (int) Math.floor(-offsetX / dayWidth) : 0;
    }

    private Calendar getFirstVisibleDay() {
        Calendar day = (Calendar) baseDay.clone();
        day.add(Calendar.DATE, getFirstDayIndex());
        return day;
    }

    /**
     * Works on a copy, keeping the caller's calendar and its time zone unchanged.
     */
    private static Calendar startOfDay(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private float getMinOffsetY() {
        float visibleHeight = getHeight() - headerHeight;
        // For example, 2000 px high with a 120 px header leaves 1880 px; 24 * 150 px is 3600, so
        // offsetY may go down to -1720. A view taller than the day gets 0 and cannot scroll.
        return Math.min(0, visibleHeight - HOURS * hourHeight);
    }

    /**
     * Loads the events of each month a visible day falls in, once per month; an event returned for
     * several months is kept once.
     */
    private void loadEvents(int firstDayIndex) {
        if (monthChangeListener == null) {
            return;
        }
        Set<WeekViewEvent<?>> merged = new LinkedHashSet<>(events);
        boolean changed = false;
        // Covers numberOfVisibleDays + 1 days, matching the columns onDraw draws.
        for (int i = 0; i <= numberOfVisibleDays; i++) {
            Calendar day = (Calendar) baseDay.clone();
            day.add(Calendar.DATE, firstDayIndex + i);
            int year = day.get(Calendar.YEAR);
            int month = day.get(Calendar.MONTH) + 1;
            if (!isMonthLoaded(year, month)) {
                // Marked before the call, so a month whose listener returns null is not asked
                // again until refresh().
                loadedMonths.add(new int[]{year, month});
                List<? extends WeekViewEvent<?>> monthEvents = monthChangeListener.onMonthChange(year, month);
                if (monthEvents != null) {
                    merged.addAll(monthEvents);
                    changed = true;
                }
            }
        }
        // The list is replaced only when some month returned events, keeping earlier ones first.
        if (changed) {
            events.clear();
            events.addAll(merged);
        }
    }

    private boolean isMonthLoaded(int year, int month) {
        for (int[] loaded : loadedMonths) {
            if (loaded[0] == year && loaded[1] == month) {
                return true;
            }
        }
        return false;
    }

    private void notifyScroll() {
        Calendar first = getFirstVisibleDay();
        int month = first.get(Calendar.MONTH) + 1;
        int year = first.get(Calendar.YEAR);
        if (month != lastMonth || year != lastYear) {
            lastMonth = month;
            lastYear = year;
            if (scrollListener != null) {
                scrollListener.onScroll(month, year);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dayWidth = getDayWidth();
        if (dayWidth <= 0) {
            return;
        }
        // Clamped again here because the height, and so the lowest allowed offset, can change
        // after offsetY was set.
        offsetY = Math.max(getMinOffsetY(), Math.min(0, offsetY));
        int firstDayIndex = getFirstDayIndex();
        // Loading runs inside drawing, so the listener is called on the UI thread during onDraw.
        loadEvents(firstDayIndex);

        drawnRects.clear();
        drawnEvents.clear();
        // Built the same way as the column days, midnight via startOfDay, so equals can match
        // today's header.
        Calendar today = startOfDay(Calendar.getInstance());
        // "EEE d" gives a short weekday and day of month, such as "Mon 5" in an English locale.
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d", Locale.getDefault());

        // Hour lines and event blocks, clipped below the header and right of the time column.
        canvas.save();
        canvas.clipRect(timeColumnWidth, headerHeight, getWidth(), getHeight());
        for (int hour = 0; hour <= HOURS; hour++) {
            // With a 120 px header, offsetY -300 and 150 px per hour, the line for hour 2 lands at
            // y 120.
            float y = headerHeight + offsetY + hour * hourHeight;
            canvas.drawLine(timeColumnWidth, y, getWidth(), y, linePaint);
        }
        for (int i = 0; i <= numberOfVisibleDays; i++) {
            // With a 144 px time column, offsetX -400, first day index 1 and 312 px columns,
            // column i = 0 starts at 56 px, partly under the clip.
            float left = timeColumnWidth + offsetX + (firstDayIndex + i) * dayWidth;
            canvas.drawLine(left, headerHeight, left, getHeight(), linePaint);
            Calendar day = (Calendar) baseDay.clone();
            day.add(Calendar.DATE, firstDayIndex + i);
            drawEventsOfDay(canvas, day, left, dayWidth);
        }
        canvas.restore();

        // Header with the day labels.
        canvas.drawRect(0, 0, getWidth(), headerHeight, backgroundPaint);
        canvas.save();
        canvas.clipRect(timeColumnWidth, 0, getWidth(), headerHeight);
        for (int i = 0; i <= numberOfVisibleDays; i++) {
            float left = timeColumnWidth + offsetX + (firstDayIndex + i) * dayWidth;
            Calendar day = (Calendar) baseDay.clone();
            day.add(Calendar.DATE, firstDayIndex + i);
            // Today's label is drawn bold and black.
            Paint paint = day.equals(today) ? todayTextPaint : headerTextPaint;
            // Subtracting half of descent + ascent (ascent is negative) centres the text
            // vertically in the header.
            canvas.drawText(dayFormat.format(day.getTime()), left + dayWidth / 2,
                    headerHeight / 2 - (paint.descent() + paint.ascent()) / 2, paint);
        }
        canvas.restore();
        canvas.drawLine(0, headerHeight, getWidth(), headerHeight, linePaint);

        // Time column with the hour labels.
        canvas.save();
        canvas.clipRect(0, headerHeight, timeColumnWidth, getHeight());
        canvas.drawRect(0, headerHeight, timeColumnWidth, getHeight(), backgroundPaint);
        // No label for the closing 24:00 line.
        for (int hour = 0; hour < HOURS; hour++) {
            // Adding the text height (-ascent) and 2 dp puts each label just below its hour line.
            float y = headerHeight + offsetY + hour * hourHeight - textPaint.ascent() + 2 * density;
            canvas.drawText(getHourLabel(hour), timeColumnWidth - 4 * density, y, textPaint);
        }
        canvas.restore();
    }

    private String getHourLabel(int hour) {
        if (is24Format) {
            return String.format(Locale.US, "%02d:00", hour);
        }
        // 12-hour labels: hour 0 gives "12 AM", 12 gives "12 PM", 13 gives "1 PM"; the 24-hour
        // form gives "07:00" for 7.
        int displayHour = hour % 12 == 0 ? 12 : hour % 12;
        return displayHour + (hour < 12 ? " AM" : " PM");
    }

    private void drawEventsOfDay(Canvas canvas, Calendar day, float left, float dayWidth) {
        long dayStart = day.getTimeInMillis();
        Calendar next = (Calendar) day.clone();
        next.add(Calendar.DATE, 1);
        // The next midnight comes from adding a calendar day, so the span follows the calendar
        // even on a day that is not 24 hours long; block positions still use elapsed milliseconds
        // from midnight.
        long dayEnd = next.getTimeInMillis();
        for (WeekViewEvent<?> event : events) {
            // Events without both times are never drawn and so cannot be tapped.
            if (event.getStartTime() == null || event.getEndTime() == null) {
                continue;
            }
            // Each event is clipped to this day: one from 22:00 to 02:00 draws 22:00 to 24:00 here
            // and 00:00 to 02:00 in the next column, while an empty or out-of-day span is skipped.
            long start = Math.max(event.getStartTime().getTimeInMillis(), dayStart);
            long end = Math.min(event.getEndTime().getTimeInMillis(), dayEnd);
            if (end <= start) {
                continue;
            }
            // Milliseconds from midnight divided by 3600000 give hours; a 09:30 start lies 9.5
            // hour heights below the day's top.
            float top = headerHeight + offsetY + (start - dayStart) / 3600000f * hourHeight;
            float bottom = headerHeight + offsetY + (end - dayStart) / 3600000f * hourHeight;
            RectF rect = new RectF(left + eventPadding, top + eventPadding, left + dayWidth - eventPadding, bottom - eventPadding);
            // Colour 0 means unset and is drawn grey.
            eventPaint.setColor(event.getColor() != 0 ? event.getColor() : Color.GRAY);
            canvas.drawRoundRect(rect, 3 * density, 3 * density, eventPaint);
            // First baseline is one text height plus padding below the block's top.
            float textY = rect.top - eventTextPaint.ascent() + eventPadding;
            if (!TextUtils.isEmpty(event.getTitle())) {
                canvas.drawText(ellipsize(event.getTitle(), rect.width() - 2 * eventPadding), rect.left + eventPadding, textY, eventTextPaint);
                textY += eventTextPaint.getFontSpacing();
            }
            // The subtitle is drawn only while its baseline is still inside the block.
            if (!TextUtils.isEmpty(event.getSubtitle()) && textY < rect.bottom) {
                canvas.drawText(ellipsize(event.getSubtitle(), rect.width() - 2 * eventPadding), rect.left + eventPadding, textY, eventTextPaint);
            }
            drawnRects.add(rect);
            drawnEvents.add(event);
        }
    }

    private String ellipsize(String text, float maxWidth) {
        int count = eventTextPaint.breakText(text, true, Math.max(0, maxWidth), null);
        // Cuts the text to what fits, adding no ellipsis mark; a negative width gives 0 characters
        // and so an empty string.
        return count < text.length() ? text.substring(0, count) : text;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The detector runs first, so a fling on this up has already started a snap and left the
        // scroller busy; only a horizontal drag released without a fling is snapped here, with no
        // velocity.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && scrollDirection == DIRECTION_HORIZONTAL && scroller.isFinished()) {
            snapToDay(0);
        }
        return handled || super.onTouchEvent(event);
    }

    /**
     * Scrolls to the nearest day boundary, moved on by a fling's velocity.
     */
    private void snapToDay(float velocityX) {
        float dayWidth = getDayWidth();
        if (dayWidth <= 0) {
            return;
        }
        // Velocity moves the target: offsetX -100 with -2000 px/s projects to -400, and with 312
        // px columns rounds to -1 column, a target of -312.
        float projected = offsetX + velocityX * 0.15f;
        float target = Math.round(projected / dayWidth) * dayWidth;
        scroller.forceFinished(true);
        // Only x moves, over 250 ms; offsets are cut to ints here, and the remainder is removed by
        // the rounding when the snap ends.
        scroller.startScroll((int) offsetX, (int) offsetY, (int) (target - offsetX), 0, 250);
        snapPending = true;
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (scroller.computeScrollOffset()) {
            if (snapPending) {
                offsetX = scroller.getCurrX();
            } else {
                offsetY = scroller.getCurrY();
            }
            notifyScroll();
            postInvalidateOnAnimation();
        } else if (snapPending) {
            snapPending = false;
            float dayWidth = getDayWidth();
            if (dayWidth > 0) {
                offsetX = Math.round(offsetX / dayWidth) * dayWidth;
            }
            notifyScroll();
            invalidate();
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            scrollDirection = DIRECTION_NONE;
            // A running snap is left to finish, while a vertical fling stops under the finger.
            if (!scroller.isFinished() && !snapPending) {
                scroller.forceFinished(true);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scrollDirection == DIRECTION_NONE) {
                // Decided once per gesture from the first movement; equal distances count as
                // vertical.
                scrollDirection = Math.abs(distanceX) > Math.abs(distanceY) ? DIRECTION_HORIZONTAL : DIRECTION_VERTICAL;
            }
            if (scrollDirection == DIRECTION_HORIZONTAL) {
                scroller.forceFinished(true);
                snapPending = false;
                // distanceX is the previous minus the current position, so subtracting it moves
                // the content with the finger.
                offsetX -= distanceX;
                notifyScroll();
            } else {
                offsetY = Math.max(getMinOffsetY(), Math.min(0, offsetY - distanceY));
            }
            invalidate();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (scrollDirection == DIRECTION_HORIZONTAL) {
                snapToDay(velocityX);
            } else {
                scroller.forceFinished(true);
                snapPending = false;
                // Only y is flung, between getMinOffsetY() and 0; x stays 0 because computeScroll
                // ignores it when no snap is pending.
                scroller.fling(0, (int) offsetY, 0, (int) velocityY, 0, 0, (int) getMinOffsetY(), 0);
                postInvalidateOnAnimation();
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Taps on the header or the hour column never select an event.
            if (eventClickListener == null || e.getY() < headerHeight || e.getX() < timeColumnWidth) {
                return false;
            }
            List<WeekViewEvent<?>> tapped = new ArrayList<>();
            RectF firstRect = null;
            for (int i = 0; i < drawnRects.size(); i++) {
                if (drawnRects.get(i).contains(e.getX(), e.getY())) {
                    if (firstRect == null) {
                        firstRect = drawnRects.get(i);
                    }
                    tapped.add(drawnEvents.get(i));
                }
            }
            if (!tapped.isEmpty()) {
                // The click sound plays only when at least one block was hit.
                playSoundEffect(android.view.SoundEffectConstants.CLICK);
                eventClickListener.onEventClick(tapped, firstRect);
                return true;
            }
            return false;
        }
    }
}
