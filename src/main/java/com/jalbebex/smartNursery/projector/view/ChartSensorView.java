/*
 * Draws a step line of sensor events across one chart, with the top edge meaning enabled and the
 * bottom edge disabled. setData stores the size and starting state, then buildPath turns the event
 * list into a Path and a stroke Paint, and onDraw only paints that stored path. Events are placed
 * by the minute value of their timestamp, so a chart spans one sixty-minute range. setData has to
 * be called before the view is drawn, because path and paint exist only after it, and it does not
 * request a redraw itself.
 */
package com.jalbebex.smartNursery.projector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.jalbebex.smartNursery.doorsensor.SensorState;

import java.util.ArrayList;

public class ChartSensorView extends View {

    private Path path;
    private Paint paint;
    private ArrayList<SensorState> events;
    private int chartWidth;
    private int chartHeight;
    private boolean initialState;

    public ChartSensorView(Context context) {
        super(context);
    }

    public ChartSensorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChartSensorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * chartWidth and chartHeight are stored before buildPath runs because minutesToX and the path
     * code read the fields, not parameters. Position 0 marks the first chart; any other value
     * makes the line start from initialState.
     */
    public void setData(ArrayList<SensorState> events, int chartWidth, int chartHeight, int position, boolean initialState) {
        this.events = events;
        this.chartWidth = chartWidth;
        this.chartHeight = chartHeight;
        this.initialState = initialState;
        buildPath(events, position, this.initialState);
    }

    /**
     * Rebuilds path and paint on each call, so repeated setData calls replace the line instead of
     * adding to it; an empty list leaves an empty path. Each event's horizontal run ends at the
     * next event's x, where the next iteration's lineTo adds the vertical edge. Example with width
     * 600, height 100, position 0, events off at minute 10 and on at minute 30: moveTo(0,100),
     * lineTo(100,100), lineTo(300,100), then lineTo(300,0) and lineTo(600,0).
     */
    private void buildPath(ArrayList<SensorState> events, int position, boolean initialState) {

        paint = new Paint();
        path = new Path();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);

        for (int i = 0; i < events.size(); i++) {

            SensorState event = events.get(i);
            int x =  minutesToX(event.getTimestamp().getMinutes());
            Log.e(ChartSensorView.class.getSimpleName(),
                    "position : " + position + " - i:" + i + " - date : " + event.getTimestamp() + " - min : " + event.getTimestamp().getMinutes() + " - x : " + x + " state : " + event.isEnabled());

            // First chart
            if (position == 0) {
                if (i == 0) {
                    // First event
                    if (event.isEnabled()) {
                        // Draw top line Y = 0, X = 0 -> X = x
                        path.moveTo(0, 0);
                        path.lineTo(x, 0);
                    } else {
                        // Draw bottom line Y = chartHeight, X = 0 -> X = x
                        path.moveTo(0, chartHeight);
                        path.lineTo(x, chartHeight);
                    }

                    // On the first chart, the stretch before the first event is drawn in that
                    // event's own state. The vertical edge to the next state sits at the next
                    // event's x.
                    if (i < events.size() -1 && events.get(i + 1).isEnabled() != event.isEnabled()) {
                        if (events.get(i +1).isEnabled()) {
                            // Run along the bottom to the next event
                            path.lineTo(minutesToX(events.get(i +1).getTimestamp().getMinutes()), chartHeight);
                        } else {
                            // Run along the top to the next event
                            path.lineTo(minutesToX(events.get(i +1).getTimestamp().getMinutes()), 0);
                        }
                    }

                } else {
                    // Current event
                    if (event.isEnabled()) {
                        // Measured from where the previous segment ended, this draws a vertical
                        // edge at x when the state changed and a horizontal run when it did not.
                        path.lineTo(x, 0);
                    } else {
                        path.lineTo(x, chartHeight);
                    }
                    if (i +1 < events.size()) {
                        // Next event
                        if (event.isEnabled()) {
                            if (!events.get(i + 1).isEnabled()) {
                                path.lineTo(minutesToX(events.get(i + 1).getTimestamp().getMinutes()), 0);
                            }
                        } else {
                            if (events.get(i + 1).isEnabled()) {
                                path.lineTo(minutesToX(events.get(i + 1).getTimestamp().getMinutes()), chartHeight);
                            }
                        }
                    }
                }

            } else { // later charts start from initialState
                // A later chart's first event flips the line at its own x, with the run from 0 to
                // x drawn in initialState: with initialState true, the event off at minute 15 and
                // width 600, the path goes (0,0), (150,0), (150,chartHeight). When the state
                // matches, only the start point is set and the next lineTo draws from x 0.
                if (i == 0) {
                    // First event
                    if (event.isEnabled() != initialState) {
                        if (initialState) {
                            // Draw top line Y = 0, X = 0 -> X = x
                            path.moveTo(0, 0);
                            path.lineTo(x, 0);
                            path.lineTo(x, chartHeight);
                        } else {
                            // Draw bottom line Y = chartHeight, X = 0 -> X = x
                            path.moveTo(0, chartHeight);
                            path.lineTo(x, chartHeight);
                            path.lineTo(x, 0);
                        }
                    } else {
                        if (event.isEnabled()) {
                            path.moveTo(0, 0);
                        } else {
                            path.moveTo(0, chartHeight);
                        }
                    }

                    if (i +1 < events.size()) {
                        if (events.get(i +1).isEnabled() != event.isEnabled()) {
                            if (events.get(i +1).isEnabled()) {
                                // Run along the bottom to the next event
                                path.lineTo(minutesToX(events.get(i +1).getTimestamp().getMinutes()), chartHeight);
                            } else {
                                // Run along the top to the next event
                                path.lineTo(minutesToX(events.get(i +1).getTimestamp().getMinutes()), 0);
                            }
                        }
                    }

                } else {
                    if (event.isEnabled()) {
                        path.lineTo(x, 0);
                    } else {
                        path.lineTo(x, chartHeight);
                    }
                    if (i +1 < events.size()) {
                        if (event.isEnabled()) {
                            if (!events.get(i + 1).isEnabled()) {
                                path.lineTo(minutesToX(events.get(i + 1).getTimestamp().getMinutes()), 0);
                            }
                        } else {
                            if (events.get(i + 1).isEnabled()) {
                                path.lineTo(minutesToX(events.get(i + 1).getTimestamp().getMinutes()), chartHeight);
                            }
                        }
                    }
                }
            }

            // Last event: extend to the right edge
            if (i == events.size() - 1) {
                if (event.isEnabled()) {
                    path.lineTo(chartWidth, 0);
                } else {
                    path.lineTo(chartWidth, chartHeight);
                }
            }
        }
        // A zero-length gap keeps the line solid
        DashPathEffect dashPath = new DashPathEffect(new float[]{10,0},0);
        paint.setPathEffect(dashPath);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    /**
     * Linear scale with integer division, which truncates: width 100 and minute 7 give 700/60 =
     * 11. Minute 60 would land on the right edge, so minutes 0 to 59 stay inside it.
     */
    private int minutesToX(int minutes) {
        return (chartWidth * minutes) / 60;
    }
}
