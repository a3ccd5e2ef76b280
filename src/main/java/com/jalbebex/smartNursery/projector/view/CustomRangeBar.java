package com.jalbebex.smartNursery.projector.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.jalbebex.smartnursery.R;

/**
 * Range bar with two thumbs on a row of ticks. Indices run from the first tick value to the last
 * (0 to tickCount - 1 after setTickCount, start to end after setTickRange). The listener hears
 * every tick change while a thumb is dragged (moving = true) and once more when it is released
 * (moving = false).
 */
public class CustomRangeBar extends View {

    public interface RangeChangeListener {
        void onRangeChanged(CustomRangeBar rangeBar, int leftIndex, int rightIndex, boolean moving);
    }

    private static final int DEFAULT_HEIGHT_DP = 72;
    private static final int DEFAULT_WIDTH_DP = 250;

    private int tickStart = 0;
    private int tickEnd = 4;
    private float tickHeight = 24;
    private float barWeight = 2;
    private float connectingLineWeight = 4;
    private float thumbRadius = -1;
    private int barColor = 0xffcccccc;
    private int connectingLineColor = 0xff33b5e5;
    private int thumbColor = 0xff34a3e5;
    private int thumbPressedColor = 0xff34a3e5;

    private int leftIndex = 0;
    private int rightIndex = 4;

    private ScaleAxis axis;
    private HorizontalLine connectingLine;
    private SliderThumb leftThumb;
    private SliderThumb rightThumb;

    private RangeChangeListener listener;

    public CustomRangeBar(Context context) {
        super(context);
    }

    public CustomRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomRangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnRangeBarChangeListener(RangeChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Tick height in dp; 0 draws no ticks.
     */
    public void setTickHeight(float tickHeight) {
        this.tickHeight = tickHeight;
        rebuild();
    }

    /**
     * Stroke width of the bar in pixels.
     */
    public void setBarWeight(float barWeight) {
        this.barWeight = barWeight;
        rebuild();
    }

    /**
     * Stroke width in dp of the line between the thumbs.
     */
    public void setConnectingLineWeight(float connectingLineWeight) {
        this.connectingLineWeight = connectingLineWeight;
        rebuild();
    }

    /**
     * Thumb radius in dp.
     */
    public void setThumbRadius(float thumbRadius) {
        this.thumbRadius = thumbRadius;
        rebuild();
    }

    /**
     * Ticks 0 to tickCount - 1; at least two ticks are needed.
     */
    public void setTickCount(int tickCount) {
        setTickRange(tickCount - 1, 0);
    }

    /**
     * Ticks valued from the lower to the higher of the two values. The thumbs are kept inside
     * the new range.
     */
    public void setTickRange(int end, int start) {
        int low = Math.min(start, end);
        int high = Math.max(start, end);
        if (high - low < 1) {
            throw new IllegalArgumentException("A range bar needs at least two ticks: " + start + ".." + end);
        }
        tickStart = low;
        tickEnd = high;
        leftIndex = clamp(leftIndex);
        rightIndex = clamp(rightIndex);
        if (leftIndex > rightIndex) {
            leftIndex = tickStart;
            rightIndex = tickEnd;
        }
        rebuild();
    }

    /**
     * Moves the thumbs without telling the listener. Values outside the range are clamped to it.
     */
    public void setThumbIndices(int left, int right) {
        left = clamp(left);
        right = clamp(right);
        if (left > right) {
            int swap = left;
            left = right;
            right = swap;
        }
        leftIndex = left;
        rightIndex = right;
        placeThumbs();
        invalidate();
    }

    public int getLeftIndex() {
        return leftIndex;
    }

    public int getRightIndex() {
        return rightIndex;
    }

    private int clamp(int index) {
        return Math.max(tickStart, Math.min(tickEnd, index));
    }

    private int getTickCount() {
        return tickEnd - tickStart + 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultWidth = (int) dpToPx(DEFAULT_WIDTH_DP);
        int defaultHeight = (int) dpToPx(DEFAULT_HEIGHT_DP);
        setMeasuredDimension(resolveSize(defaultWidth, widthMeasureSpec), resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        rebuild();
    }

    /**
     * Lays out the axis, the connecting line and the thumbs for the current size and settings.
     * Does nothing before the view has a size.
     */
    private void rebuild() {
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        leftThumb = new SliderThumb(getContext(), centerY, thumbColor, thumbPressedColor, thumbRadius,
                R.drawable.blue_dot_small, R.drawable.gray_dot_small);
        rightThumb = new SliderThumb(getContext(), centerY, thumbColor, thumbPressedColor, thumbRadius,
                R.drawable.blue_dot_small, R.drawable.gray_dot_small);

        // The axis is inset by a thumb on each side, so both thumbs stay fully visible.
        float inset = Math.max(leftThumb.getHalfWidth(), thumbRadius > 0 ? dpToPx(thumbRadius) : dpToPx(14));
        float axisWidth = getWidth() - 2 * inset;
        axis = new ScaleAxis(getContext(), inset, centerY, axisWidth, getTickCount(), tickHeight, barWeight, barColor);
        connectingLine = new HorizontalLine(getContext(), centerY, connectingLineWeight, connectingLineColor);
        placeThumbs();
        invalidate();
    }

    private void placeThumbs() {
        if (axis == null) {
            return;
        }
        leftThumb.setCenterX(xOfIndex(leftIndex));
        rightThumb.setCenterX(xOfIndex(rightIndex));
    }

    private float xOfIndex(int index) {
        float segment = (axis.getEndX() - axis.getStartX()) / (getTickCount() - 1);
        return axis.getStartX() + (index - tickStart) * segment;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (axis == null) {
            return;
        }
        axis.draw(canvas);
        connectingLine.drawBetween(canvas, leftThumb, rightThumb);
        leftThumb.draw(canvas);
        rightThumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || axis == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return onDown(event.getX(), event.getY());
            case MotionEvent.ACTION_MOVE:
                onMove(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                onUp();
                return true;
            default:
                return false;
        }
    }

    private boolean onDown(float x, float y) {
        // When both thumbs sit on the same tick, the one on the side of the touch is taken, so
        // they can be pulled apart either way.
        boolean onLeft = leftThumb.isTouching(x, y);
        boolean onRight = rightThumb.isTouching(x, y);
        if (onLeft && onRight) {
            if (x >= rightThumb.getCenterX()) {
                rightThumb.press();
            } else {
                leftThumb.press();
            }
        } else if (onLeft) {
            leftThumb.press();
        } else if (onRight) {
            rightThumb.press();
        } else {
            return false;
        }
        getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    private void onMove(float x) {
        if (leftThumb.isPressed()) {
            leftThumb.setCenterX(Math.max(axis.getStartX(), Math.min(x, rightThumb.getCenterX())));
        } else if (rightThumb.isPressed()) {
            rightThumb.setCenterX(Math.min(axis.getEndX(), Math.max(x, leftThumb.getCenterX())));
        } else {
            return;
        }
        invalidate();

        int newLeft = tickStart + axis.indexOf(leftThumb);
        int newRight = tickStart + axis.indexOf(rightThumb);
        if (newLeft != leftIndex || newRight != rightIndex) {
            leftIndex = newLeft;
            rightIndex = newRight;
            if (listener != null) {
                listener.onRangeChanged(this, leftIndex, rightIndex, true);
            }
        }
    }

    private void onUp() {
        if (!leftThumb.isPressed() && !rightThumb.isPressed()) {
            return;
        }
        leftThumb.release();
        rightThumb.release();
        // Snaps both thumbs onto their nearest ticks.
        leftIndex = tickStart + axis.indexOf(leftThumb);
        rightIndex = tickStart + axis.indexOf(rightThumb);
        placeThumbs();
        invalidate();
        if (listener != null) {
            listener.onRangeChanged(this, leftIndex, rightIndex, false);
        }
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
