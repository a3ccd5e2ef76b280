// Stand-in for MPAndroidChart 3.0.x (not served): charts.BarLineChartBase, drawing each data set as a plain polyline.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * Draws every data set as straight segments joining its entries in order, scaled so the x range
 * (the x axis's custom minimum/maximum, else the data's) and the y range of the set's axis (its
 * custom minimum/maximum, else the data's) fill the view less its padding and extra offsets. Grid
 * background and border are drawn when enabled. Touch, zoom, visible ranges and animation are not
 * done: the whole range is always shown.
 */
public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {

    protected YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected boolean mPinchZoomEnabled = false;
    protected boolean mScaleXEnabled = true;
    protected boolean mDrawGridBackground = false;
    protected boolean mDrawBorders = false;
    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarLineChartBase(Context context) {
        super(context);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mGridBackgroundPaint.setStyle(Paint.Style.FILL);
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);
        mBorderPaint.setStrokeWidth(convertDpToPixel(1f));
        mLinePaint.setStyle(Paint.Style.STROKE);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoomEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundPaint.setColor(color);
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    /** In dp. */
    public void setBorderWidth(float width) {
        mBorderPaint.setStrokeWidth(convertDpToPixel(width));
    }

    /** The plain chart always shows the whole range, so there is no zoom to reset. */
    public void fitScreen() {
    }

    /** Not done by the plain chart: it always shows the whole range. */
    public void zoom(float scaleX, float scaleY, float x, float y) {
    }

    /** Not done by the plain chart: it always shows the whole range. */
    public void setVisibleXRange(float minXRange, float maxXRange) {
    }

    /** Not done by the plain chart: it always shows the whole range. */
    public void moveViewToX(float xValue) {
    }

    @Override
    protected void drawData(Canvas canvas) {
        float left = getPaddingLeft() + getExtraLeftOffset();
        float right = getWidth() - getPaddingRight() - getExtraRightOffset();
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        if (right <= left || bottom <= top) {
            return;
        }
        if (mDrawGridBackground) {
            canvas.drawRect(left, top, right, bottom, mGridBackgroundPaint);
        }
        if (mDrawBorders) {
            canvas.drawRect(left, top, right, bottom, mBorderPaint);
        }

        float xMin = min(mXAxis, mData.getXMin());
        float xMax = max(mXAxis, mData.getXMax());
        float xRange = xMax > xMin ? xMax - xMin : 1f;
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            List<? extends Entry> entries = set.getValues();
            if (entries.isEmpty()) {
                continue;
            }
            YAxis axis = getAxis(set.getAxisDependency());
            float yMin = min(axis, mData.getYMin());
            float yMax = max(axis, mData.getYMax());
            float yRange = yMax > yMin ? yMax - yMin : 1f;

            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                Entry e = entries.get(i);
                float px = left + (e.getX() - xMin) / xRange * (right - left);
                float py = bottom - (e.getY() - yMin) / yRange * (bottom - top);
                if (i == 0) {
                    path.moveTo(px, py);
                } else {
                    path.lineTo(px, py);
                }
            }
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(convertDpToPixel(
                    set instanceof LineDataSet ? ((LineDataSet) set).getLineWidth() : 1f));
            canvas.drawPath(path, mLinePaint);
        }
    }

    private static float min(AxisBase axis, float dataMin) {
        return axis.isAxisMinCustom() ? axis.getAxisMinimum() : dataMin;
    }

    private static float max(AxisBase axis, float dataMax) {
        return axis.isAxisMaxCustom() ? axis.getAxisMaximum() : dataMax;
    }
}
