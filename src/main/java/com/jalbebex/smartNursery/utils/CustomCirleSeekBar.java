/*
 * Shows a value from 0 to max as a ring: onMeasure makes the view square, onDraw draws the full
 * track, an arc from the top for the progress and a thumb at the arc's end. Touches turn the
 * finger's angle around the centre into a progress value. Both setProgress and touches go through
 * setProgressInternal, which clamps the value, redraws and calls the listener only when the value
 * actually changes.
 */
package com.jalbebex.smartNursery.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Circular seek bar: the progress runs clockwise from the top of the circle, from 0 to max. The
 * thumb is dragged around the circle.
 */
public class CustomCirleSeekBar extends View {

    /**
     * Call order during a drag: onStartTrackingTouch on touch-down, onProgressChanged with
     * fromUser true for each new value, then onStopTrackingTouch on release or cancel; values set
     * from code arrive with fromUser false.
     */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(CustomCirleSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CustomCirleSeekBar seekBar);

        void onStopTrackingTouch(CustomCirleSeekBar seekBar);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    /**
     * Always at least 1, so the division in onDraw and updateFromTouch never divides by zero.
     */
    private int max = 100;
    private int progress = 0;
    private float strokeWidth;
    private float thumbRadius;
    private OnSeekBarChangeListener listener;

    public CustomCirleSeekBar(Context context) {
        super(context);
        init();
    }

    public CustomCirleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomCirleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        strokeWidth = 6 * density;
        thumbRadius = 10 * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF1E88E5);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(0xFF1E88E5);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // Zero or negative maxima become 1.
        this.max = max > 0 ? max : 1;
        if (progress > this.max) {
            // A progress above the new maximum is lowered to it and reported with fromUser false.
            setProgressInternal(this.max, false);
        }
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        setProgressInternal(progress, false);
    }

    private void setProgressInternal(int value, boolean fromUser) {
        int clamped = Math.max(0, Math.min(max, value));
        // An unchanged value, including one clamped back to the current progress, causes neither a
        // redraw nor a callback.
        if (clamped == progress) {
            return;
        }
        progress = clamped;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    private float getRadius() {
        float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom());
        // The ring is inset by half the wider of the stroke and the thumb diameter so the thumb
        // stays inside: a 200 px square with a 20 px thumb gives a radius of 100 - 10 = 90.
        return size / 2f - Math.max(strokeWidth, thumbRadius * 2) / 2f;
    }

    private float getCenterX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float getCenterY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int fallback = (int) (200 * getResources().getDisplayMetrics().density);
        // Asks for 200 dp where the parent allows it, then takes the smaller side so the view is
        // square.
        int width = resolveSize(fallback, widthMeasureSpec);
        int height = resolveSize(fallback, heightMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getCenterX();
        float cy = getCenterY();
        float radius = getRadius();
        if (radius <= 0) {
            return;
        }
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, trackPaint);
        // Progress 25 of 100 sweeps 90 degrees, from the top round to the right side.
        float sweep = 360f * progress / max;
        canvas.drawArc(arcRect, -90f, sweep, false, progressPaint);
        // Canvas angles start at the right and grow clockwise, so subtracting 90 puts the thumb at
        // the arc's end; progress 25 gives 0 radians, the rightmost point.
        double angle = Math.toRadians(sweep - 90f);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)),
                thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag once it starts.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // The touch-down itself moves the progress to the touched angle.
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The angle from the top of the circle, clockwise, gives the progress.
     */
    private void updateFromTouch(float x, float y) {
        // atan2 in screen coordinates is 0 at the right, 90 at the bottom and -90 at the top;
        // adding 90 makes the top 0. A touch up and to the left gives -135 + 90 = -45, then 315
        // after wrapping, which is progress 87.5, rounded to 88 of 100.
        double degrees = Math.toDegrees(Math.atan2(y - getCenterY(), x - getCenterX())) + 90d;
        if (degrees < 0) {
            degrees += 360d;
        }
        // Just left of the top rounds to max and just right of it to 0, so dragging across the top
        // jumps between the two ends.
        setProgressInternal((int) Math.round(degrees / 360d * max), true);
    }
}
