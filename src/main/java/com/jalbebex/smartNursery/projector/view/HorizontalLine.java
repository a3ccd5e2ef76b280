/*
 * Draws an anti-aliased horizontal segment at a fixed y between the centers of two slider thumbs,
 * so its ends follow the thumbs as they move.
 */
package com.jalbebex.smartNursery.projector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;

class HorizontalLine {

    private final Paint paint;
    private final float lineY;
    private final float strokeWidth;

    HorizontalLine(Context context, float y, float strokeWidth, int color) {

        // Only the stroke width is converted from dp to pixels; y is kept as given, in pixels.
        this.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidth, context
            .getResources().getDisplayMetrics());
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(this.strokeWidth);
        paint.setAntiAlias(true);

        this.lineY = y;
    }

    void drawBetween(Canvas canvas, SliderThumb leftThumb, SliderThumb rightThumb) {
        canvas.drawLine(leftThumb.getCenterX(), lineY, rightThumb.getCenterX(), lineY, paint);
    }
}
