/*
 * Animates a stroked sine wave across the view by redrawing it with a shifting phase. A Handler
 * re-posts WaveRefresher every 16 ms; each run clears the path, advances phase by speed and
 * invalidates, and onDraw then rebuilds the path from the new phase. Attaching to a window
 * restarts this loop and detaching stops it. Amplitude and speed come from XML attributes or from
 * the setters, each scaled the same way.
 */
package com.jalbebex.smartNursery.projector.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.jalbebex.smartNursery.AppStyleables;

public class WaveView extends View {

    private Paint paint;
    float pointX, pointY;
    float secondaryY;
    private Context context = null;
    private int width = 0;

    /**
     * horizontal length of half a sine period
     */
    int wavePeriod = 180;
    /**
     * max height
     */
    int amplitude = 80;
    /**
     * Recomputed on every draw as one third of the view height, so the wave's midline sits in the
     * upper third.
     */
    private int centerY;
    /**
     * Phase offset in radians, increased by speed on each refresh.
     */
    private float phase = 0;
    private Handler handler;
    Path path = new Path();
    private float speed = 0.5F;

    public WaveView(Context context) {
        super(context);
        init(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        if (attrs != null) {
            TypedArray typed = getContext().obtainStyledAttributes(attrs, AppStyleables.Attrs.wave, 0, 0);
            // Attribute index 0 is the amplitude in steps of 20 px: the default 8 gives 160 px,
            // and anything above 10 is capped at 200 px. Without attributes, the field default of
            // 80 px stays.
            int amplitudeVal = typed.getInt(0, 8);
            if (amplitudeVal > 10) {
                this.amplitude = 200;
            } else {
                this.amplitude = amplitudeVal * 20;
            }
            // Attribute index 1 is the speed in eighths of a radian per frame: the default 1 gives
            // 0.125, and values above 10 become 0.25. Without attributes, speed stays at 0.5.
            int speedVal = typed.getInt(1, 1);
            if (speedVal > 10) {
                this.speed = 0.25F;
            } else {
                this.speed = speedVal / 8F;
            }
        }

        this.context = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeWidth(3);
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.STROKE);
        handler = new Handler();
        // Starts the refresh loop at construction; onAttachedToWindow later clears it and posts it
        // again, so only one chain runs.
        handler.postDelayed(new WaveRefresher(), 16);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.parseColor("#00000000"));
        // Sizes are read on every draw, so the wave follows size changes.
        centerY = getHeight() / 3;
        width = canvas.getWidth();

        // The path starts at the bottom-left corner, rises to the midline and ends at the
        // bottom-right corner, outlining the area under the wave.
        path.moveTo(0, getHeight());
        path.lineTo(0, centerY);
        // Samples every 10 px up to 10 px past the right edge so the curve reaches the edge.
        // wavePeriod 180 is half a sine period, so a full cycle spans 360 px. With phase 0, d = 80
        // gives sin(90π/180) = 1, a point one amplitude below the midline, since y grows downward.
        for (int d = 0; d < width + 10; d += 10) {
            pointX = d;
            pointY = centerY + (float) amplitude * (float) Math.sin((((d + 10) * Math.PI) / wavePeriod) + phase);
            secondaryY = centerY * 2 + (float) amplitude * (float) Math.sin((((d + 10) * Math.PI) / wavePeriod) + phase);
            path.lineTo(pointX, pointY);
        }
        // draw line to the bottom right corner
        path.lineTo(getWidth(), getHeight());
        canvas.drawPath(path, paint);
    }

    private class WaveRefresher implements Runnable {

        @Override
        public void run() {
            /*
             * Clear the previous path so old lines are not drawn again, then advance the phase
             */
            path.reset();
            // Advancing the phase shifts the wave sideways on each 16 ms frame. onDraw only
            // appends to the path, so clearing it just before invalidate keeps one curve per
            // frame.
            phase += speed;
            invalidate();
            handler.postDelayed(new WaveRefresher(), 16);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Removing pending callbacks first keeps the chain posted at construction from running
        // alongside this new one.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new WaveRefresher(), 16);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the loop so no refreshes are posted while the view is detached.
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    public void setSpeed(float speed) {
        // Uses the same scaling as the attribute but without the cap: setSpeed(4) gives 0.5 rad
        // per frame, applied from the next refresh.
        this.speed = speed / 8F;
        invalidate();
    }

    public void setAmplitude(int amplitude) {
        // Also uncapped: setAmplitude(3) gives 60 px.
        this.amplitude = amplitude * 20;
        invalidate();
    }
}
