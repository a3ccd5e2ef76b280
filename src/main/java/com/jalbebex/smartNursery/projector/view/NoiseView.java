/*
 * Plots detected noise events as filled circles along a one-hour horizontal timeline, with one
 * circle for each detected model at the x of its minute within the hour. setData must run before
 * the view is first drawn, because onDraw reads both the model list and the paint that setData
 * creates. Width and height come from that call, not from layout measurement.
 */
package com.jalbebex.smartNursery.projector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.jalbebex.smartNursery.projector.model.NoiseModel;
import com.jalbebex.smartnursery.R;

import java.util.ArrayList;

public class NoiseView extends View {

    private int width;
    private int height;
    private Paint paint;
    private ArrayList<NoiseModel> models;

    public NoiseView(Context context) {
        super(context);
    }

    public NoiseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoiseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(ArrayList<NoiseModel> models, int width, int height) {
        this.models = models;
        this.width = width;
        this.height = height;

        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.gray_white_light));
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < models.size(); i++) {
            // Models that are not detected are skipped. Each circle has a fixed 17 px radius and
            // sits at half the given height.
            if (models.get(i).isDetected())
                canvas.drawCircle(minuteToX(models.get(i).getTimestamp().minuteOfHour().get()), height / 2, 17, paint);
        }
    }

    private int minuteToX(int minute) {
        // Integer math maps minutes 0..59 onto 0..width. For example, width 600 and minute 45 give
        // 600*45/60 = 450. Multiplying before dividing keeps the fraction from being lost.
        return (width * minute) / 60;
    }
}
