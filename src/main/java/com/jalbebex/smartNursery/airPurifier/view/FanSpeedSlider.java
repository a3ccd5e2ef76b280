/*
 * Draws a four-stop fan speed control whose thumb can be tapped into place or dragged and
 * released, then reports the chosen level to one SpeedLevelListener. The width is split into four
 * equal sections and each stop sits at a section center. Stops 1 to 4 on screen stand for speed
 * levels 4, 1, 2 and 3, a mapping shared by setSelectedSpeed, snapToSpeed and speedAtPosition.
 * Both touch paths end in setUISelectedSpeed, which places the thumb through its left margin. A
 * gesture stores and reports a level only when it differs from the last one.
 */
package com.jalbebex.smartNursery.airPurifier.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalbebex.smartnursery.R;

public class FanSpeedSlider extends RelativeLayout
{
    private SpeedLevelListener speedListener;
    private ImageView selectedImage;
    /**
     * Own enabled flag, read by both touch listeners. It starts false and setEnabled below only
     * stores it here, so the slider ignores touches until setEnabled(true).
     */
    private boolean enabled;
    /**
     * Last level stored by setSelectedSpeed or by a gesture, starting at 4; gestures call the
     * listener only when they produce a different value.
     */
    private int speedLevel = 4;

    public interface SpeedLevelListener
    {
        void onSpeedSelected(int speedLevel);
    }


    public FanSpeedSlider(Context context) {
        super(context);
        initViews();
    }

    public FanSpeedSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public FanSpeedSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews()
    {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_fan_speed_slider, this, true);
        selectedImage = view.findViewById(R.id.layout_fan_speed_imv_selected);
        OnTouchListener touchListener = new OnTouchListener() {
            // Per-gesture state for the tap listener: startX is the down position in this view's
            // coordinates and dragDelta is the latest horizontal distance from it.
            int startX, dragDelta;
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                boolean consumed = false;
                if (isEnabled()) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // preserving the x of the initial touch
                            dragDelta = 0;
                            startX = (int) e.getX();
                            consumed = true;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // track the drag distance
                            dragDelta = startX - (int) e.getX();
                            consumed = true;
                            break;
                        case MotionEvent.ACTION_UP:
                            // if a tap is observed, reposition to closest point
                            // and notify listener
                            if (Math.abs(dragDelta) <= selectedImage.getWidth()) {

                                // Reaching here means the finger ended within one thumb width of
                                // where it went down, so the release counts as a tap. snapToSpeed
                                // moves the thumb itself and returns -1 for a tap outside every
                                // stop's zone, which the next check filters out.
                                int speedLevel = snapToSpeed((int) e.getX());
                                // The stored level and the callback change only when a listener is
                                // set, the tap hit a stop and the level differs; a tap on the
                                // current stop only re-centers the thumb.
                                if(speedListener != null && speedLevel >= 0 && speedLevel != FanSpeedSlider.this.speedLevel) {
                                    FanSpeedSlider.this.speedLevel = speedLevel;
                                    speedListener.onSpeedSelected(speedLevel);
                                }
                            }
                            break;
                    }
                }
                return consumed;
            }
        };

        setOnTouchListener(touchListener);

        OnTouchListener thumbListener = new OnTouchListener()
        {
            private int touchOffset = 0;
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                boolean consumed = false;
                if (isEnabled()) {
                    switch (e.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // preserving the x of the initial touch.
                            // actually, touch_offset is the distance between the left border of the imageview and your finger.
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectedImage.getLayoutParams();
                            // Example: a thumb leftMargin of 130 and a finger at raw x 500 give an
                            // offset of 370; a move to raw x 540 then asks dragThumbTo for a
                            // margin of 170, keeping the finger on the same spot of the thumb.
                            touchOffset = (int) e.getRawX() - layoutParams.leftMargin;
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // display the movement
                            int drag = (int) e.getRawX() - touchOffset;
                            dragThumbTo(drag);
                            break;

                        // Cancel and outside end the drag like a release, so the thumb snaps to a
                        // stop instead of staying between two.
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:

                            // let the parent know that we have chosen for a
                            // snap to point
                            int thumbCenter = (int) selectedImage.getX() + selectedImage.getWidth() / 2;
                            // The thumb's current center picks the section, not the finger. With a
                            // 400 px slider and a 40 px thumb at margin 210, the center is 230,
                            // which is in the third section and yields speed 2.
                            int speedLevel = speedAtPosition(thumbCenter);
                            if (speedListener != null && speedLevel != FanSpeedSlider.this.speedLevel) {

                                FanSpeedSlider.this.speedLevel = speedLevel;
                                speedListener.onSpeedSelected(speedLevel);
                            }
                            break;
                    }
                    // Every event is consumed while enabled, so the thumb keeps the whole gesture
                    // from its down event on.
                    consumed = true;
                }
                return consumed;
            }
        };

        selectedImage.setOnTouchListener(thumbListener);
    }

    public void setOnSpeedLevelListener(SpeedLevelListener listener)
    {
        speedListener = listener;
    }

    /**
     * Maps device speeds 1, 2, 3 and 4 to stops 2, 3, 4 and 1 and stores the speed. Any other
     * value keeps the stored level and only re-centers the thumb on stop 1 when that level is 4.
     * Before layout, setUISelectedSpeed does nothing, so the level is stored but the thumb does
     * not move.
     */
    public void setSelectedSpeed(int speed)
    {
        switch (speed)
        {
            case 1:
                speedLevel = speed;
                setUISelectedSpeed(2);
                break;
            case 2:
                speedLevel = speed;
                setUISelectedSpeed(3);
                break;
            case 3:
                speedLevel = speed;
                setUISelectedSpeed(4);
                break;
            case 4:
                speedLevel = speed;
                setUISelectedSpeed(1);
                break;

            default:
                if(speedLevel == 4) {
                    setUISelectedSpeed(1);
                }
                break;
        }
    }



    // returns -1 when the tap is not close enough to any snap point
    private int snapToSpeed(int xMargin) {
        // A tap counts for a stop when it lies within one thumb width of that section's center;
        // stop 1 keeps the initial 4. Example: width 400 gives centers 50, 150, 250 and 350, and
        // with a 40 px thumb x 170 falls in 110..190 and gives speed 1, while x 100 matches no
        // range and gives -1.
        int speed = 4;
        int sections = getWidth() / 4;

        if (xMargin >= (sections / 2) - selectedImage.getWidth()
                && xMargin <= (sections / 2)
                + selectedImage.getWidth()) {
            setUISelectedSpeed(1);
        }
        else if (xMargin >= ((sections / 2) + sections)
                - selectedImage.getWidth()
                && xMargin <= ((sections / 2) + sections)
                + selectedImage.getWidth()) {
            setUISelectedSpeed(2);
            speed = 1;
        }
        else if (xMargin >= ((sections * 2) + (sections / 2))
                - selectedImage.getWidth()
                && xMargin <= ((sections * 2) + (sections / 2))
                + selectedImage.getWidth()) {
            setUISelectedSpeed(3);
            speed = 2;
        }
        else if (xMargin >= ((sections * 3) + (sections / 2))
                - selectedImage.getWidth()
                && xMargin <= ((sections * 3) + (sections / 2))
                + selectedImage.getWidth()) {
            setUISelectedSpeed(4);
            speed = 3;
        } else {
            speed = -1;
        }

        return speed;
    }

    private int speedAtPosition(int pos)
    {
        // Unlike snapToSpeed, every position maps to some stop. A position exactly on a section
        // edge belongs to the lower section: with sections of 100, 100 gives speed 4 and 101 gives
        // speed 1.
        int speedLevel = 4;

        int sections = getWidth() / 4;

        if (pos <= sections) {
            setUISelectedSpeed(1);
        }
        else if (pos <= (sections * 2)) {
            setUISelectedSpeed(2);
            speedLevel = 1;
        }
        else if (pos <= (sections * 3)) {
            setUISelectedSpeed(3);
            speedLevel = 2;
        }
        else {
            setUISelectedSpeed(4);
            speedLevel = 3;
        }

        return speedLevel;
    }


    private void setUISelectedSpeed(
            int position)
    {
        // Margins worked out from a zero width would mean nothing, so the thumb stays put until
        // both views have been measured.
        if(getWidth() == 0 || selectedImage.getWidth() == 0) {
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectedImage
                .getLayoutParams();
        // Each margin is the section center minus half the thumb width, which centers the thumb on
        // its stop: sections of 100 and a 40 px thumb put stop 2 at 150 - 20 = 130.
        int sections = getWidth() / 4;
        switch (position) {
            case 1:
                layoutParams.leftMargin = (sections / 2) - (selectedImage.getWidth() / 2);
                break;
            case 2:
                layoutParams.leftMargin = ((sections / 2) + sections) - (selectedImage.getWidth() / 2);

                break;

            case 3:
                layoutParams.leftMargin = ((sections * 2) + (sections / 2)) - (selectedImage.getWidth() / 2);
                break;

            case 4:
                layoutParams.leftMargin = ((sections * 3) + (sections / 2)) - (selectedImage.getWidth() / 2);
                break;

            // The same center formula applied to any other position; position 5 with the numbers
            // above gives 50 + 400 - 20 = 430.
            default:
                layoutParams.leftMargin = (sections / 2) + (position - 1) * sections
                        - (selectedImage.getWidth() / 2);

                break;
        }
        selectedImage.setLayoutParams(layoutParams);
        selectedImage.setVisibility(View.VISIBLE);
    }

    // rearranges the thumb according to the drag
    private void dragThumbTo(int xMargin) {

        // half of the sections is reserved for the first and the last part
        // it's an integer division, do not mess with the remainder
        int reservedWidth = (getWidth() / 8) - selectedImage.getWidth() / 2;
        // The thumb's center must stay strictly between the first and last stop centers: with
        // width 400 and a 40 px thumb, only margins 31 to 329 are applied. A move past either end
        // is dropped, not clamped, so the thumb stays at the last accepted margin.
        if (xMargin > reservedWidth
                && xMargin < ((getWidth() - getWidth() / 8) - selectedImage
                .getWidth() / 2)) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) selectedImage
                    .getLayoutParams();
            layoutParams.leftMargin = xMargin;
            selectedImage.setLayoutParams(layoutParams);
            selectedImage.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }


}
