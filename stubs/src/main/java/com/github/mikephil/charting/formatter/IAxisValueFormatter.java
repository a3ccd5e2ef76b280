// Stand-in for MPAndroidChart 3.0.x (not served): formatter.IAxisValueFormatter.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

public interface IAxisValueFormatter {

    /** Text of the axis label at {@code value}. */
    String getFormattedValue(float value, AxisBase axis);
}
