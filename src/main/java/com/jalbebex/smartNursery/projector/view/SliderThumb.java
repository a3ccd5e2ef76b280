/*
 * Holds the position and pressed state of one draggable slider thumb and draws it either as one of
 * two bitmaps or as a filled circle. The caller moves it with setCenterX, hit-tests touches with
 * isTouching, toggles it with press and release, and calls draw. None of these calls triggers a
 * redraw by itself. The vertical center is fixed at construction; only the horizontal center
 * changes.
 */
package com.jalbebex.smartNursery.projector.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

class SliderThumb {
    private final Bitmap normalBitmap;
    private final Bitmap pressedBitmap;

    private final float touchSlop;

    private final float centerY;
    private final float normalHalfWidth;
    private final float normalHalfHeight;
    private final float pressedHalfWidth;
    private final float pressedHalfHeight;

    private boolean useBitmaps;
    private Paint normalPaint;
    private int normalColor;
    private Paint pressedPaint;
    private int pressedColor;
    private float radius;

    private float centerX;
    private boolean pressed = false;

    /**
     * Passing -1 for radius, dot color and gray color together selects bitmap mode. Any other mix
     * selects circle mode, where each remaining -1 still picks a default: a 14 dp radius or the
     * fixed ARGB value. The radius is given in dp and centerY in pixels.
     */
    SliderThumb(Context context, float centerY, int dotColor, int grayColor, float dotRadius, int dotDrawable, int grayDotDrawable) {

        Resources resources = context.getResources();
        // Both bitmaps are decoded in either mode, because their sizes set the half-sizes and the
        // starting x below.
        normalBitmap = BitmapFactory.decodeResource(resources, dotDrawable);
        pressedBitmap = BitmapFactory.decodeResource(resources, grayDotDrawable);

        if (dotRadius == -1 && dotColor == -1 && grayColor == -1) {
            useBitmaps = true;
        } else {

            useBitmaps = false;

            if (dotRadius == -1) {
                radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, resources.getDisplayMetrics());
            } else {
                radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dotRadius, resources.getDisplayMetrics());
            }

            if (dotColor == -1) {
                normalColor = 0xff34a3e5;
            } else {
                normalColor = dotColor;
            }

            if (grayColor == -1) {
                pressedColor = 0xff34a3e5;
            } else {
                pressedColor = grayColor;
            }

            normalPaint = new Paint();
            normalPaint.setColor(normalColor);
            normalPaint.setAntiAlias(true);

            pressedPaint = new Paint();
            pressedPaint.setColor(pressedColor);
            pressedPaint.setAntiAlias(true);
        }

        // Half-sizes always come from the bitmaps, so getHalfWidth and the initial centerX reflect
        // the normal bitmap even when circles are drawn.
        normalHalfWidth = normalBitmap.getWidth() / 2f;
        normalHalfHeight = normalBitmap.getHeight() / 2f;

        pressedHalfWidth = pressedBitmap.getWidth() / 2f;
        pressedHalfHeight = pressedBitmap.getHeight() / 2f;

        // The hit area is at least 24 dp. A radius of -1 or 10 gives 24 dp and a radius of 30
        // gives 30 dp; fractional radii are truncated.
        int touchSlopDP = (int) Math.max(24, dotRadius);
        touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, touchSlopDP, resources.getDisplayMetrics());

        // Starting at the normal bitmap's half-width puts the thumb's left edge at x = 0.
        centerX = normalHalfWidth;
        this.centerY = centerY;
    }

    float getHalfWidth() {
        return normalHalfWidth;
    }

    void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    float getCenterX() {
        return centerX;
    }

    boolean isPressed() {
        return pressed;
    }

    void press() {
        pressed = true;
    }

    void release() {
        pressed = false;
    }

    boolean isTouching(float touchX, float touchY) {
        // Hit-testing uses a square box of side 2 * touchSlop around the center rather than a
        // circle, so touches near its corners still count.
        if ((Math.abs(touchX - centerX) <= touchSlop) && (Math.abs(touchY - centerY) <= touchSlop))
            return true;
        else
            return false;
    }

    void draw(Canvas canvas) {

        if (useBitmaps) {

            Bitmap thumb = pressed ? pressedBitmap : normalBitmap;
            if (pressed) {
                // Each bitmap is offset by its own half-size, so the pressed and normal images
                // stay centered on the same point even if their sizes differ.
                canvas.drawBitmap(thumb, centerX - pressedHalfWidth, centerY - pressedHalfHeight, null);
            } else {
                canvas.drawBitmap(thumb, centerX - normalHalfWidth, centerY - normalHalfHeight, null);
            }


        } else {

            if (pressed) {
                canvas.drawCircle(centerX, centerY, radius, pressedPaint);
            } else {
                canvas.drawCircle(centerX, centerY, radius, normalPaint);
            }
        }
    }
}
