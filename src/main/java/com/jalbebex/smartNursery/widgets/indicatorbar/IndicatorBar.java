/*
 * Draws a horizontal bar split into four coloured, labelled segments and, once a value is set, an
 * arrow bitmap with the value text above the bar. The sizes come from styled attributes read once
 * in the constructor, and setRange stores the value and triggers a redraw. onDraw paints the
 * segments first and the indicator second. Both steps work out the bar position from getBarCenter
 * and the same padding arithmetic. They share one Paint, and its colour and text size carry over
 * from one step to the next.
 */
package com.jalbebex.smartNursery.widgets.indicatorbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.jalbebex.smartNursery.AppStyleables;
import com.jalbebex.smartnursery.R;

public class IndicatorBar extends View {

    private int barHeight;
    private float textSize;
    private float labelOffsetX;
    private float labelOffsetY;
    private float valueOffsetY;
    private float valueTextSize;

    /**
     * Shared by both drawing steps; drawIndicator measures the value text with whatever text size
     * drawSegments left on it.
     */
    Paint paint = new Paint();

    /**
     * -1 marks that no value is set, and drawIndicator draws nothing until setRange stores
     * something else.
     */
    private float range = -1;

    public IndicatorBar (Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    /**
     * Reads the six sizes by position in the styleable array; each defaults to 0 pixels when the
     * attribute is absent, and a zero barHeight gives a zero-height bar.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        setSaveEnabled(true);
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, AppStyleables.Attrs.IndicatorBar, 0, 0);

        barHeight = a.getDimensionPixelSize(0, 0);
        textSize = a.getDimensionPixelSize(7, 0);
        labelOffsetX = a.getDimensionPixelSize(12, 0);
        labelOffsetY = a.getDimensionPixelSize(14, 0);
        valueOffsetY = a.getDimensionPixelSize(10, 0);
        valueTextSize = a.getDimensionPixelSize(13, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {

        // The colour is replaced by each segment colour before anything is drawn.
        paint.setColor(Color.BLACK);

        paint.setStrokeWidth(3);

        drawSegments(canvas);

        // drawIndicator must run after drawSegments because it relies on the text size set there
        // when measuring the value text.
        drawIndicator(canvas);
    }

    /**
     * Stores the value and invalidates so onDraw redraws the arrow; passing -1 hides it again.
     */
    public void setRange(float range){
        this.range = range;
        invalidate();
        requestLayout();
    }

    private void drawSegments(Canvas canvas) {

        final float width = getWidth() - getPaddingRight() - getPaddingLeft();
        float center = getBarCenter();

        // barHeight is an int, so barHeight / 2 truncates: a height of 15 gives a rect from center
        // - 7 to center + 7.
        float top = center - (barHeight / 2);
        float bottom = center + (barHeight / 2);
        float left = getPaddingLeft();

        float right = left + width;

        // right includes the left padding, so segment edges are multiples of right / 4 measured
        // from x = 0. With left padding 20 and width 400, right is 420 and segmentWidth is 105, so
        // the first rect runs from 20 to 105 and the last ends at 420.
        float segmentWidth = right / 4;

        RectF rect = new RectF(left, top, segmentWidth * 1, bottom);

        paint.setColor(getContext().getResources().getColor(R.color.color_1));
        paint.setTextSize(textSize);

        canvas.drawRect(rect, paint);

        // Each label's baseline sits below the bar by labelOffsetY plus half the bar height, and
        // starts labelOffsetX into its segment.
        canvas.drawText(getResources().getString(R.string.under), getPaddingLeft() + labelOffsetX ,
                bottom + labelOffsetY + (barHeight / 2), paint);

        rect = new RectF(segmentWidth * 1, top, segmentWidth * 2, bottom);

        paint.setColor(getContext().getResources().getColor(R.color.color_2));

        canvas.drawRect(rect, paint);

        canvas.drawText(getResources().getString(R.string.normal), segmentWidth * 1 + labelOffsetX,
                bottom + labelOffsetY + (barHeight / 2), paint);


        rect = new RectF(segmentWidth * 2, top, segmentWidth * 3, bottom);

        paint.setColor(getContext().getResources().getColor(R.color.color_3));

        canvas.drawRect(rect, paint);

        canvas.drawText(getResources().getString(R.string.over), segmentWidth * 2 + labelOffsetX,
                bottom + labelOffsetY + (barHeight / 2), paint);


        rect = new RectF(segmentWidth * 3, top, segmentWidth * 4, bottom);

        paint.setColor(getContext().getResources().getColor(R.color.color_4));

        canvas.drawRect(rect, paint);

        canvas.drawText(getResources().getString(R.string.heavy), segmentWidth * 3 + labelOffsetX,
                bottom + labelOffsetY + (barHeight / 2), paint);
    }

    private void drawIndicator(Canvas canvas) {

        // No arrow is drawn until setRange has stored a value other than -1.
        if(range == -1)
            return;

        final float width = getWidth() - getPaddingRight() - getPaddingLeft();
        float center = getBarCenter();

        float top = center - (barHeight / 2);
        float bottom = center + (barHeight / 2);
        float left = getPaddingLeft();

        float right = left + width;

        // Same segment geometry as drawSegments, so the arrow lines up with the coloured bands.
        float segmentWidth = right / 4;

        // Decoded from resources on every draw.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_indicator);

        float bitmapPositionX;

        // Integer half of the bitmap width; subtracting it in each branch centres the arrow on the
        // computed position.
        float bitmapHalfWidth = bitmap.getWidth() / 2;
        float bitpmapHeight = bitmap.getHeight();

        // Each branch maps range proportionally across its own band and adds whole segments; with
        // segmentWidth 100, range 20 gives 100 + about 23 = 123 before half the bitmap width is
        // subtracted.
        if(range < 18.5f){
            bitmapPositionX = (segmentWidth / 18.5f) * range - bitmapHalfWidth;
            paint.setColor(getContext().getResources().getColor(R.color.color_1));
        } else if (range >= 18.5f && range <= 25f){
            bitmapPositionX = segmentWidth + (segmentWidth / 6.5f) * (range - 18.5f) - bitmapHalfWidth;
            paint.setColor(getContext().getResources().getColor(R.color.color_2));
        } else if (range > 25f && range <= 30f){
            bitmapPositionX = (segmentWidth / 5f) * (range - 25f) + segmentWidth * 2 - bitmapHalfWidth;
            paint.setColor(getContext().getResources().getColor(R.color.color_3));
        } else if(range > 30f && range <= 100f){
            bitmapPositionX = (segmentWidth / 70f) * (range - 30f) + segmentWidth * 3 - bitmapHalfWidth;
            paint.setColor(getContext().getResources().getColor(R.color.color_4));
        } else {
            // Values above 100 pin the arrow to the right end of the last segment, at segmentWidth
            // * 4 minus half the bitmap.
            bitmapPositionX = (segmentWidth / 100f) * 100f + segmentWidth * 3  - bitmapHalfWidth;
            paint.setColor(getContext().getResources().getColor(R.color.color_4));
        }

        // The arrow's bottom edge sits labelOffsetY above the bar top, and it is drawn with the
        // band colour just chosen.
        canvas.drawBitmap(bitmap,  bitmapPositionX, top - labelOffsetY - bitpmapHeight, paint);

        Rect bounds = new Rect();
        String title = String.valueOf(range);
        paint.getTextBounds(title, 0, title.length(), bounds);
        // The bounds were measured with the text size still set from drawSegments, since
        // valueTextSize is applied afterwards. Up to 100 the text shifts left by about half its
        // measured width. Above 100 it shifts by its full width plus half the bitmap, which keeps
        // it left of the pinned arrow.
        float textWidth = range <= 100f ? (bounds.left + bounds.right) / 2f : (bounds.left + bounds.right) + bitmapHalfWidth;
        paint.setTextSize(valueTextSize);

        // Drawn valueOffsetY above the bar top, in the band colour.
        canvas.drawText(title, bitmapPositionX - textWidth, top - valueOffsetY, paint);
    }

    private float getBarCenter() {
        // Adds a tenth of the full height to the content centre, which pushes the bar below that
        // centre: a height of 200 with 10 px top and bottom padding gives 10 + 20 + 90 = 120.
        return getPaddingTop() + 0.1f * getHeight() +
                (getHeight() - getPaddingTop() - getPaddingBottom()) / 2;
    }
}
