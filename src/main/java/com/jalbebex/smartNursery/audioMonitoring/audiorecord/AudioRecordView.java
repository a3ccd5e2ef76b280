/*
 * Draws a scrolling recording chart: a time header, one-second columns against 14 dB rows, a
 * playhead with a shaded trail, and amplitude bars supplied by a ViewDataListener. Nothing
 * animates by itself: while running, each refreshIfRunning call triggers onDraw, which moves the
 * playhead or the grid by the time since the previous frame. The playhead first moves right to two
 * thirds of the width. The grid then scrolls left to its end, and the playhead moves on to one
 * column from the right edge. There the view stops and reports completion.
 */
package com.jalbebex.smartNursery.audioMonitoring.audiorecord;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.jalbebex.smartNursery.projector.Util;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartnursery.R;

public class AudioRecordView extends View {
    /**
     * Row labels from top to bottom, mirrored about the middle. Their count of 14 sets the number
     * of rows, the grid lines and the position of the thick middle line.
     */
    public String[] dbLabels = {"0", "-1", "-2", "-3", "-5", "-7", "-10", "-10", "-7", "-5", "-3", "-2", "-1", "0"};
    private Context context;

    private Paint timeTextPaint;
    private float timeTextHeight;
    /**
     * Recomputed in initPaints as handleRadius + 10, so the bottom playhead circle fits below the
     * grid.
     */
    private float bottomPadding = 15;
    /**
     * Height of the header strip that holds the time labels; the grid starts at this y.
     */
    private int topOffset = 60;


    private float dbTextHeight;
    private float dbTextWidth;
    private Paint dbTextPaint;
    //chiều rộng và chiều cao của các cột và hàng của lưới.
    private float columnWidth = 40;
    /**
     * Replaced on every draw by drawVerticalLines, which splits the space between the header and
     * the bottom padding evenly over the dB rows.
     */
    private float rowHeight = 40;
    /**
     * Radius of the playhead end circles. Half of it is added to every grid, label and playhead x
     * so that they line up.
     */
    private float handleRadius = 20;

    private Paint headerPaint;
    // độ rộng của đường chia
    private float dividerWidth;
    // màu và kiểu vẽ đường lưới
    private Paint dividerPaint;
    private Paint verticalGridPaint;
    private Paint horizontalGridPaint;

    private Paint waveformPaint;
    private Paint playheadPaint;

    /**
     * Starting values only: initPaints replaces both so that one bar plus its gap spans the
     * distance scrolled in 40 ms.
     */
    private float barWidth = Util.dpToPx(1.0F);
    private float barGap = Util.dpToPx(1.5F);

    //khoảng cách di chuyển mỗi khung hình.
    private float translation;
    /**
     * Negative x shift measured after the previous frame and applied at the start of the next
     * onDraw; it is zero while the view is not running.
     */
    private float pendingTranslation = 0;

    //khoảng cách cuộn.
    private float scrollTarget;
    // vị trí hiện tại của thanh tiến trình trên trục x
    private float scrollOffset;
    // biến boolean cho biết liệu hoạt ảnh sóng có đang chạy hay không
    private boolean isRunning;
    // thời gian phát lại
    private int columnCount = 30;
    /**
     * 30 seconds: the cap on the elapsedTime reported to the listener, and the time reported on
     * completion.
     */
    private int maxDurationMs = columnCount * 1000;

    private Drawable shadowDrawable;
    /**
     * Wall-clock time of the previous frame. start() sets it, so time spent paused is not counted.
     */
    private long lastFrameTime;
    /**
     * Pixels per millisecond, equal to one column pitch per second.
     */
    private float scrollSpeed;
    /**
     * Milliseconds shown so far, summed from the frame intervals in getTranslation.
     */
    private long elapsedTime;

    // kích thước của view
    private int viewWidth = 0;
    /**
     * viewWidth and viewHeight come from onMeasure and drive every position in the drawing.
     */
    private int viewHeight = 0;

    public AudioRecordView(Context context) {
        super(context);
        this.context = context;
        initPaints(context);
    }

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaints(context);
    }

    public AudioRecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initPaints(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for the suggested minimum width plus padding, then for a height equal to the
        // resolved width plus the vertical padding, so the view tends to be square when the parent
        // allows it.
        int desiredWidth = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        // Measure Width
        int width = resolveSizeAndState(desiredWidth, widthMeasureSpec, 1);
        // Measure Height
        int height = resolveSizeAndState(View.MeasureSpec.getSize(width)
                + getPaddingBottom() + getPaddingTop(), heightMeasureSpec, 0);
        viewWidth = width;
        // The mask strips the measured-state bits, so viewHeight is a plain pixel size.
        viewHeight = height & View.MEASURED_SIZE_MASK;
        setMeasuredDimension(width, height);
    }

    /**
     * Builds all paints and converts dp and sp values to pixels for this screen. It also derives
     * the scroll speed and the bar size at the end, so columnWidth and dividerWidth must be set
     * before those lines.
     */
    private void initPaints(Context context) {
        int textSize;
        Rect bounds;
        textSize = Util.spToPx(12, context);

        timeTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timeTextPaint.setColor(Color.parseColor("#bab8cb"));
        timeTextPaint.setTextAlign(Paint.Align.CENTER);
        timeTextPaint.setTextSize(textSize);
        bounds = new Rect();
        timeTextPaint.getTextBounds("00:01", 0, "00:01".length(), bounds);
        timeTextHeight = bounds.height();

        textSize = Util.spToPx(12, context);
        handleRadius = Util.dpToPx(5, context);
        bottomPadding = handleRadius + 10;
        topOffset = (int) Util.dpToPx(26, context);

        dividerWidth = Util.dpToPx(1, context);

        dbTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dbTextPaint.setColor(Color.parseColor("#bab8cb"));
        dbTextPaint.setTextAlign(Paint.Align.RIGHT);
        dbTextPaint.setTextSize(textSize);
        dbTextPaint.getTextBounds("-10", 0, "-10".length(), bounds);
        dbTextHeight = bounds.height();
        dbTextWidth = bounds.width();

        // width cột
        columnWidth = Util.dpToPx(55, context);

        // cho header
        headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            headerPaint.setColor(getResources().getColor(R.color.audio_record_header_row_background, context.getTheme()));
        } else {
            headerPaint.setColor(getResources().getColor(R.color.audio_record_header_row_background));
        }

        dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dividerPaint.setColor(getResources().getColor(R.color.record_divider_color, context.getTheme()));
        } else {
            dividerPaint.setColor(getResources().getColor(R.color.record_divider_color));
        }
        dividerPaint.setStrokeWidth(dividerWidth);


        verticalGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        verticalGridPaint.setColor(context.getResources().getColor(R.color.record_grid_color));
        horizontalGridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        horizontalGridPaint.setColor(context.getResources().getColor(R.color.record_grid_color));

        waveformPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        waveformPaint.setColor(Color.parseColor("#eeeeee"));
        waveformPaint.setStyle(Paint.Style.FILL);
        // Uses barWidth as it stands at this point, the field's initial value, because barWidth is
        // recomputed only at the end of this method.
        waveformPaint.setStrokeWidth(barWidth);

        playheadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        playheadPaint.setColor(Color.WHITE);
        playheadPaint.setStyle(Paint.Style.FILL);
        playheadPaint.setStrokeWidth(3);

        shadowDrawable = context.getResources().getDrawable(R.drawable.audio_recored_shadow);

        shadowDrawable.setAlpha(99);

        // For example, with a column pitch of 100 px, scrollSpeed is 0.1 px/ms and the 30-column
        // width is 3000 px. Then 3000 / 30000 * 40 gives 4 px per 40 ms, split into a 2 px gap and
        // a 2 px bar.
        scrollSpeed = (columnWidth + dividerWidth) / 1000;
        double pianoWidth = (columnWidth + dividerWidth) * columnCount;
        barWidth = (float) (pianoWidth / maxDurationMs * 40);
        barGap = barWidth / 2;
        barWidth = barWidth - barGap;
    }

    /**
     * Each frame does five things in order. It reports the clamped elapsed time. It moves the
     * playhead until it reaches scrollTarget, or else scrolls the grid until translation reaches
     * -max. It draws, then measures the next shift. Finally it stops once both the playhead and
     * the grid are at their ends.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isRunning && dataListener != null) {
            if (elapsedTime > maxDurationMs) {
                elapsedTime = maxDurationMs;
            }
            dataListener.setCurrentTime(elapsedTime);
        }

        // How far the grid can scroll: the width of 31 column pitches minus the view width. For
        // example, a pitch of 100 and a width of 1080 give 2020 px.
        float max = (columnWidth + dividerWidth) * (columnCount + 1) - viewWidth;
        // Zero marks a fresh start, set by resetState. The first target is two thirds of the width
        // by integer division, which drawWaveform's threshold matches exactly.
        if (scrollTarget == 0) {
            scrollTarget = viewWidth * 2 / 3;
        }

        if (scrollOffset < scrollTarget) {
            // pendingTranslation is negative, so subtracting it moves the playhead right.
            scrollOffset -= isRunning ? pendingTranslation : 0;
        } else {
            scrollOffset = scrollTarget;
            // Once the grid has scrolled its full distance, it is clamped and the target moves to
            // one column from the right edge, so the playhead moves again in the first branch.
            if (Math.abs(translation) < Math.abs(max)) {
                translation += isRunning ? pendingTranslation : 0;
            } else {
                translation = -max;
                scrollTarget = viewWidth - columnWidth;
            }
        }

        this.drawContent(canvas);
        this.drawPlayhead(canvas);
        this.drawWaveform(canvas);

        // Computed after drawing and applied on the next frame. While running it also advances
        // lastFrameTime and elapsedTime.
        pendingTranslation = isRunning ? getTranslation() : 0;
        // Completion needs the playhead at the final target and the grid at its end. Clearing the
        // running flag makes onPlaybackComplete fire once per run.
        if (scrollTarget == scrollOffset && Math.abs(max) == Math.abs(translation)) {
            if (isRunning) {
                isRunning = false;
                if (dataListener != null) {
                    dataListener.setCurrentTime(maxDurationMs);
                    dataListener.onPlaybackComplete();
                }
            }
        }
    }

    /**
     * Draws the header and grid layers; onDraw then draws the playhead and the waveform over them.
     */
    private void drawContent(Canvas canvas) {
        drawTimeLabels(canvas);
        // drawVerticalLines recomputes rowHeight, so it must run before drawDbLabels,
        // drawGridLines and the two divider lines, which all use it.
        drawVerticalLines(canvas);
        drawDbLabels(canvas);
        drawGridLines(canvas);
        canvas.drawLine(0, topOffset, viewWidth, topOffset, dividerPaint);
        canvas.drawLine(0, topOffset + rowHeight * dbLabels.length, viewWidth, rowHeight * dbLabels.length + topOffset, dividerPaint);
    }

    private void drawTimeLabels(Canvas canvas) {
        float left = 0;
        float right = viewWidth;
        canvas.drawRect(left, 0, right, topOffset, headerPaint);
        // Centres the text vertically in the header, using the measured height of 00:01.
        float y = topOffset / 2 + timeTextHeight / 2;
        float x;
        boolean outOfViewport;
        //vẽ số thời gian
        for (int i = 0; i < columnCount; i++) {
            // Label i sits at the centre of column i and shifts with the grid. Its text is
            // formatDuration(i + 1), and labels more than one column off screen are skipped.
            x = i * (columnWidth + dividerWidth) + columnWidth / 2 + translation + handleRadius / 2;
            outOfViewport = (x < -columnWidth) || (x > viewWidth + columnWidth);
            if (!outOfViewport) {
                canvas.drawText(CommonUtils.formatDuration(i + 1), x, y, timeTextPaint);
            }
        }
    }

    private void drawDbLabels(Canvas canvas) {
        // Not shifted by translation, so the dB labels stay in the rightmost column while the grid
        // scrolls. The text is right-aligned and ends at this x.
        float x = viewWidth - columnWidth / 2 + dbTextWidth / 2;
        float y = topOffset + rowHeight / 2 + dbTextHeight / 2;
        for (int i = 0; i < dbLabels.length; i++) {
            canvas.drawText(dbLabels[i], x, y + i * rowHeight, dbTextPaint);
        }
    }

    private void drawGridLines(Canvas canvas) {
        float y;
        for (int i = 0; i <= dbLabels.length; i++) {
            y = topOffset + i * rowHeight;
            // With 14 labels, the line at i = 7 is the middle of the grid and is drawn twice as
            // thick. It sits at the same y as centerY in drawWaveform.
            if (i == dbLabels.length / 2) {
                horizontalGridPaint.setStrokeWidth(2 * dividerWidth);
            } else {
                horizontalGridPaint.setStrokeWidth(dividerWidth);
            }
            canvas.drawLine(0, y, viewWidth, y, horizontalGridPaint);
        }
    }

    //vẽ các đường chiều dọc ở giữa số thời gian
    private void drawVerticalLines(Canvas canvas) {
        // cân bằng chiều cao của hàng trong cột và biểu đồ
        rowHeight = (viewHeight - topOffset - bottomPadding) / dbLabels.length;
        verticalGridPaint.setStrokeWidth(dividerWidth);
        float top = topOffset;
        float bottom = top + rowHeight * dbLabels.length;

        // columnCount + 1 lines bound the 30 columns; lines more than one column outside the view
        // are skipped.
        for (int i = 0; i <= columnCount; i++) {
            float x = translation + i * (columnWidth + dividerWidth);
            x += (handleRadius / 2);
            if (!((x < -columnWidth) || (x > viewWidth + columnWidth))) {
                canvas.drawLine(x, top, x, bottom, verticalGridPaint);
            }
        }
    }

    private void drawWaveform(Canvas canvas) {
        // Equals topOffset plus half the plot height, the y of the thick middle grid line, so the
        // bars are mirrored around it.
        float centerY = (viewHeight + topOffset - bottomPadding) / 2;
        float offset = scrollOffset;
        int threshold = viewWidth * 2 / 3;
        double y;
        float sym;
        int i;
        // The three branches follow the onDraw phases: right of two thirds is the final approach,
        // left of it is the first approach, and equal is the grid-scrolling phase. getAmplitude
        // receives indexes that are not clamped to the range 0 to getCount() - 1.
        if (offset > threshold) {
            // Draw amplitudes on left side of indicator
            i = (int) (dataListener.getCount() - offset / (barWidth + barGap));
            // Starts from the sample that puts the newest bars up against the playhead, so older
            // samples fill in from x 0.
            for (float x = 0; x < offset; x += barWidth + barGap) {
                y = dbToHeight(dataListener.getAmplitude(i++));
                sym = (float) (centerY + y);
                canvas.drawLine(x, sym, x, (float) (centerY - y), waveformPaint);
            }
        } else if (offset < threshold) {
            // Draw amplitudes on right side of indicator
            i = 0;
            // Oldest sample first, one bar per pitch from the left, up to the playhead.
            for (float x = barWidth + barGap; x <= offset; x += barWidth + barGap) {
                y = dbToHeight(dataListener.getAmplitude(i++));
                sym = (float) (centerY + y);
                canvas.drawLine(x, sym, x, (float) (centerY - y), waveformPaint);
            }
        } else {
            // Draw amplitudes from indicator to beginning
            i = dataListener.getCount() - 1;
            // Newest sample at the playhead, then walks left and back in time until x drops below
            // 0.
            for (float x = offset; x >= 0; x -= barWidth + barGap) {
                y = dbToHeight(dataListener.getAmplitude(i--));
                sym = (float) (centerY + y);
                canvas.drawLine(x, sym, x, (float) (centerY - y), waveformPaint);
            }
        }
    }

    private void drawPlayhead(Canvas canvas) {
        // Uses the same half-radius shift as the grid lines.
        float x = scrollOffset + handleRadius / 2;
        float top = topOffset;
        float bottom = viewHeight - bottomPadding;
        // The shade covers everything left of the playhead between the header and the bottom
        // padding. A centre line is drawn over the same span, and circles mark both ends of the
        // playhead.
        shadowDrawable.setBounds(0, (int) top, (int) x, (int) bottom);
        shadowDrawable.draw(canvas);
        canvas.drawLine(x, top, x, bottom, playheadPaint);
        canvas.drawLine(0,
                (viewHeight - topOffset - bottomPadding) / 2 + topOffset,
                x,
                (viewHeight - topOffset - bottomPadding) / 2 + topOffset,
                waveformPaint);
        canvas.drawCircle(x, top, handleRadius, playheadPaint);
        canvas.drawCircle(x, bottom, handleRadius, playheadPaint);
    }

    /**
     * The only trigger for new frames while running, so callers must invoke it repeatedly.
     * postInvalidate allows the call from a non-UI thread.
     */
    public void refreshIfRunning() {
        if (isRunning) {
            postInvalidate();
        }
    }

    /**
     * Advances lastFrameTime and elapsedTime. For example, 40 ms since the previous frame at 0.1
     * px/ms returns -4.
     */
    private float getTranslation() {
        long currentTime = System.currentTimeMillis();
        long duration = currentTime - lastFrameTime;
        lastFrameTime = currentTime;
        elapsedTime += duration;
        return -(duration * scrollSpeed);
    }

    /**
     * Converts a dB value to half a bar's height: 10^(dB/20), capped at 1, times half the plot
     * height. 0 dB fills the half height, -20 dB gives a tenth, and positive values are capped.
     */
    private double dbToHeight(double dB) {
        double halfViewHeight = (float) (viewHeight - topOffset - bottomPadding) / 2;
        double amp = Math.sqrt(Math.pow(10, dB / 10));
        double ratio = amp < 1 ? amp : 1;
        return halfViewHeight * ratio;
    }

    /**
     * Clears the positions and the elapsed time, reports that time to the listener, then starts
     * running.
     */
    public void restart() {
        resetState();
        if (dataListener != null) {
            if (elapsedTime > maxDurationMs) {
                elapsedTime = maxDurationMs;
            }
            dataListener.setCurrentTime(elapsedTime);
        }
        start();
    }

    /**
     * Does not reset the positions, so after a pause the view resumes where it stopped.
     */
    public void start() {
        lastFrameTime = System.currentTimeMillis();
        isRunning = true;
    }

    /**
     * Draws still happen on invalidation, but positions stop changing because pendingTranslation
     * is applied only while running.
     */
    public void pause() {
        isRunning = false;
    }

    /**
     * drawWaveform calls the listener without a null check, so it has to be set before the first
     * draw.
     */
    public void setOnViewDataListener(ViewDataListener listener) {
        dataListener = listener;
    }

    /**
     * Supplies the samples to draw, and receives the current time in milliseconds and the end of
     * the run.
     */
    public interface ViewDataListener {

        int getCount();

        double getAmplitude(int index);

        void setCurrentTime(long millis);

        void onPlaybackComplete();
    }

    private ViewDataListener dataListener;

    /**
     * Zeroing scrollTarget makes the next onDraw pick the first target again.
     */
    private void resetState() {
        translation = 0;
        scrollTarget = 0;
        scrollOffset = 0;
        pendingTranslation = 0;
        elapsedTime = 0;
    }

    /**
     * Resets the positions and redraws without changing whether the view is running.
     */
    public void reset() {
        resetState();
        postInvalidate();
    }
}
