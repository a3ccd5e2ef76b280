/*
 * Horizontally scrolling wrapper that inflates the air quality timeline layout and passes segment
 * lists to the chart inside it. After each chart draw it scrolls so the current-time marker sits
 * near the centre of the screen.
 */
package com.jalbebex.smartNursery.airPurifier.view;

import android.content.Context;
import android.util.AttributeSet;

import com.jalbebex.smartNursery.projector.view.CustomHorizontalView;
import com.jalbebex.smartNursery.utils.CommonUtils;
import com.jalbebex.smartnursery.R;

import java.util.List;

public class AirQualityChartView extends CustomHorizontalView {
    private AirQualityChart chart;
    private List<AirQualityChart.TimeSegment> dataObjects;

    public AirQualityChartView(Context context) {
        super(context);
        initView();
    }

    public AirQualityChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public AirQualityChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView()
    {
        inflate(getContext(), R.layout.mbp_87_air_quality_time_line, this);
        setScrollBarSize(0);
        chart = (AirQualityChart) findViewById(R.id.air_quality_chart);

        chart.setOnDrawListener(() -> {
            int cursorPos = (int)chart.getCurrentTimePosition();
            // Half the screen width. Scrolling starts only once the marker lies beyond it, so in
            // the early hours the view stays at its left edge.
            int screenWidth = (int)(CommonUtils.getScreenWidth(getContext()) / 2.0f);
            if(cursorPos >= screenWidth)
            {
                smoothScrollTo(cursorPos - screenWidth, 0);
            }
        });
    }

    public void clear()
    {
        // Nothing is cleared until a list has been set. The chart holds the same list, so it is
        // emptied once and then redrawn.
        if(dataObjects != null && chart != null)
        {
            dataObjects.clear();
            chart.clear();
        }
    }

    public void setDataObjects(List<AirQualityChart.TimeSegment> dataObjects)
    {
        this.dataObjects = dataObjects;
        if(chart != null)
        {
            // The chart sorts this same list in place, so the caller's list is reordered too.
            chart.setDataObjects(this.dataObjects);
        }
    }
}
