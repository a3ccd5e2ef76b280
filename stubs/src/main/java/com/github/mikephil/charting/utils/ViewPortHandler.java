// Stand-in for MPAndroidChart 3.0.x (not served): utils.ViewPortHandler, a type that value formatters receive.
package com.github.mikephil.charting.utils;

/**
 * The chart's drawing area. The plain stand-in chart keeps none of its state here; it is handed to
 * {@link com.github.mikephil.charting.formatter.IValueFormatter} as the library does.
 */
public class ViewPortHandler {
}
