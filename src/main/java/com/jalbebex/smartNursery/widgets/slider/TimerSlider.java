/*
 * Draws a row of numbered circles and lets the user pick one by dragging, then reports the chosen
 * step through a listener. drawCircles lays out the circles and records the first circle's x and
 * the spacing between circles. onTouchEvent uses those two values to turn a touch x into a
 * zero-based index stored in timer. Circles up to the selected index are highlighted, and the
 * selected one shows a thumb with its number instead of a plain label. Touch input is ignored
 * until setEnable(true), and the listener receives the index plus one only when the finger lifts.
 */
package com.jalbebex.smartNursery.widgets.slider;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalbebex.smartNursery.AppStyleables;
import com.jalbebex.smartnursery.R;

public class TimerSlider extends View {

    private float circleRadius;
    private float thumbRadius;
    private float thumbTextSize;
    private float textSize;

    private OnTimerChangeListener listener;

    private Paint paint = new Paint();
    /**
     * Zero-based index of the selected circle; the number shown and the value passed to the
     * listener are one higher.
     */
    private int timer = 0;
    private boolean enabled = false;

    /**
     * Number of circles, read from attributes; a count of 0 draws nothing.
     */
    private int count = 0;
    /**
     * circleSpacing and startX are written by drawCircles and read by onTouchEvent, so touches are
     * mapped using the geometry of the last draw.
     */
    private float circleSpacing;
    private float startX;

    public TimerSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        setSaveEnabled(true);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, AppStyleables.Attrs.TimerSlider, 0, 0);

        // Each value is read by position in the styleable array and defaults to 0.
        circleRadius = a.getDimensionPixelSize(4, 0);
        thumbRadius = a.getDimensionPixelSize(0, 0);
        thumbTextSize = a.getDimensionPixelSize(3, 0);
        textSize = a.getDimensionPixelSize(2, 0);
        count = a.getInteger(1, 0);
    }

    /**
     * Resets the selection to the first circle whether enabling or disabling.
     */
    public void setEnable(boolean enabled){
        this.enabled = enabled;
        timer = 0;
        invalidate();
    }

    public void setTimer(int timer) {
        // Only negative values are clamped. An index of count or more draws no thumb and, when
        // enabled, highlights every circle.
        this.timer = timer < 0 ? 0 : timer;

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        paint.setColor(Color.BLACK);

        paint.setStrokeWidth(2);

        drawCircles(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Returns true while disabled, so the view still consumes every gesture without changing
        // the selection.
        if(!enabled)
            return true;

        boolean res = false;
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event is what makes the move and up events arrive.
                res = true;
                break;

            case MotionEvent.ACTION_MOVE:
                // Stops a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);

                // Floors the offset from the first circle by the spacing and clamps the result to
                // [0, count - 1]. With spacing 40, startX 16 and x 100 this gives floor(84 / 40) =
                // 2, the circle labelled 03. With count 0 the clamp yields 0.
                timer = Math.max(0, Math.min(count - 1, (int)Math.floor((event.getX() - startX) / circleSpacing)));

                invalidate();
                res = true;
                break;

            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);

                timer = Math.max(0, Math.min(count - 1, (int)Math.floor((event.getX() - startX) / circleSpacing)));

                invalidate();
                res = true;

                if(listener != null){
                    // The listener gets the one-based number and is called only here, not on moves
                    // or from setTimer.
                    listener.onTimerChanged(timer + 1);
                }

                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled drag keeps the index from the last move but does not notify the
                // listener.
                getParent().requestDisallowInterceptTouchEvent(false);
                res = true;
        }

        return res;
    }

    private void drawCircles(Canvas canvas) {

        // Integer quarter of the height: the circles sit on this line and the labels have their
        // baseline at three times it.
        float center = (getHeight()) / 4;

        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();

        // The spacing is an eleventh of the content width whatever the count; with 11 circles the
        // last centre lands at 10/11 of the width.
        float width = (right - left) / 11f;
        circleSpacing = width;

        float currentLeft = getPaddingLeft();
        startX = currentLeft;

        paint.setStyle(Style.FILL_AND_STROKE);

        Rect bounds = new Rect();
        for(int i = 0; i < count; ++i){
            // Reset on every pass because drawThumb leaves the paint with the thumb text size and
            // a 5 px stroke.
            paint.setStyle(Style.FILL_AND_STROKE);
            paint.setTextSize(textSize);
            paint.setStrokeWidth(2);

            if(i <= timer && enabled)
                paint.setColor(getContext().getResources().getColor(R.color.main_blue));
            else
                paint.setColor(getContext().getResources().getColor(R.color.lighter_gray));

            canvas.drawCircle(currentLeft, center, circleRadius, paint);

            String title = String.format("%02d", i + 1);
            paint.getTextBounds(title, 0, title.length(), bounds);

            if(i == timer){
                drawThumb(canvas, currentLeft, center);
            } else {
                // Centres the label under its circle using the measured text bounds.
                float x = currentLeft - (bounds.left + bounds.right) / 2;

                canvas.drawText(title, x, center * 3, paint);
            }

            currentLeft += width;
        }
    }

    /**
     * Draws the selected step's number inside a ring centred half the text height above the label
     * baseline, joined to its circle by a vertical line.
     */
    private void drawThumb(Canvas canvas, float currentLeft, float center){

        paint.setStyle(Style.STROKE);

        if(enabled)
            paint.setColor(getResources().getColor(R.color.main_blue));
        else
            paint.setColor(getResources().getColor(R.color.lighter_gray));

        paint.setTextSize(thumbTextSize);
        Rect bounds = new Rect();
        String title = String.format("%02d", timer + 1);
        paint.getTextBounds(title, 0, title.length(), bounds);
        canvas.drawCircle(currentLeft, center * 3 - bounds.height() / 2, thumbRadius, paint);

        paint.setStyle(Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        // A white disc 2 px smaller than the outline leaves only a ring of the outline visible.
        canvas.drawCircle(currentLeft, center * 3 - bounds.height() / 2, thumbRadius - 2, paint);


        if(enabled)
            paint.setColor(getResources().getColor(R.color.main_blue));
        else
            paint.setColor(getResources().getColor(R.color.lighter_gray));

        float x = currentLeft - (bounds.left + bounds.right) / 2;
        canvas.drawText(title, x, center * 3, paint);

        paint.setStrokeWidth(5);
        // Runs from the bottom of the small circle to the top of the ring.
        canvas.drawLine(currentLeft, center + circleRadius, currentLeft, center * 3 - bounds.height() / 2 - thumbRadius, paint);
    }

    public interface OnTimerChangeListener{
        void onTimerChanged(int timer);
    }

    public void setOnTimerChangeListener(OnTimerChangeListener listener){
        this.listener = listener;
    }
}
