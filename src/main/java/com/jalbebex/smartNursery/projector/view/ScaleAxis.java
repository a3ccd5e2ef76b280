/*
 * Draws a horizontal axis from x to x + width with evenly spaced vertical ticks and snaps slider
 * thumbs to the nearest tick. tickCount ticks split the axis into tickCount - 1 equal segments.
 * indexOf turns a thumb's center into a tick index, and valueToX turns that index into the tick's
 * x.
 */
package com.jalbebex.smartNursery.projector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

class ScaleAxis {
    private final Paint paint;
    private final float tickTop;
    private final float tickBottom;
    private final float tickWidth;
    private final float startX;
    private final float endX;
    private final float y;
    private int segmentCount;
    private float segmentWidth;

    ScaleAxis(Context context, float x, float y, float width, int tickCount, float tickHeight, float strokeWidth, int axisColor) {
        this.startX = x;
        this.endX = x + width;
        this.y = y;

        this.segmentCount = tickCount - 1;
        segmentWidth = width / segmentCount;

        // The tick length is given in dp, converted to pixels and centered on the axis line; the
        // stroke width, by contrast, is used as raw pixels.
        tickWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, tickHeight, context.getResources().getDisplayMetrics());

        tickTop = this.y - tickWidth / 2;
        tickBottom = this.y + tickWidth / 2;

        paint = new Paint();
        paint.setColor(axisColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
    }

    void draw(Canvas canvas) {
        canvas.drawLine(startX, y, endX, y, paint);
        drawTicks(canvas);
    }

    float getStartX() {
        return startX;
    }

    float getEndX() {
        return endX;
    }

    float valueToX(SliderThumb thumb) {
        return startX + indexOf(thumb) * segmentWidth;
    }

    int indexOf(SliderThumb thumb) {
        // Adding half a segment before truncating rounds to the nearest tick. With startX 0, width
        // 400 and 5 ticks, segmentWidth is 100, and a thumb at 160 gives (160 + 50) / 100 = 2.1,
        // so the index is 2 and valueToX returns 200.
        return (int) ((thumb.getCenterX() - startX + segmentWidth / 2) / segmentWidth);
    }

    private void drawTicks(Canvas canvas) {

        // Ticks at each segment start give segmentCount ticks; the last one at endX is drawn
        // separately, so the total equals tickCount.
        for (int i = 0; i < segmentCount; i++) {
            float x = startX + i * segmentWidth;
            canvas.drawLine(x, tickTop, x, tickBottom, paint);
        }

        canvas.drawLine(endX, tickTop, endX, tickBottom, paint);
    }
}
