/*
 * A five-bar volume meter: the FrameLayout inflates a layout of five image bars, and setLvlVolume
 * colors them from a level. Every constructor calls initViews, which must have run before
 * setLvlVolume because that method uses the bar references found there.
 */
package com.jalbebex.smartNursery.projector.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbebex.smartnursery.R;

public class LevelVolume extends FrameLayout {


    /**
     * Ordered from the first bar, img1, to the fifth, img5; a level of n colors the first n of
     * them.
     */
    private ImageView bar1, bar2, bar3, bar4, bar5;

    public LevelVolume(Context context) {
        super(context);
        initViews();
    }

    public LevelVolume(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public LevelVolume(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    @TargetApi(21)
    public LevelVolume(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }



    /**
     * Inflating with this view as root attaches the layout's children to it, so the findViewById
     * calls that follow search those children.
     */
    private void initViews() {
        View.inflate(this.getContext(), R.layout.custom_lvl_volume, this);
        bar1 = (ImageView)this.findViewById(R.id.img1);
        bar2 = (ImageView)this.findViewById(R.id.img2);
        bar3 = (ImageView)this.findViewById(R.id.img3);
        bar4 = (ImageView)this.findViewById(R.id.img4);
        bar5 = (ImageView)this.findViewById(R.id.img5);

    }

    /**
     * Level n sets bars 1 to n to blue_v and the rest to gray_v, so level 3 gives three blue bars
     * followed by two gray ones, and level 0 grays all five. Levels outside 0 to 5, such as -1 or
     * 6, reach the default branch and leave every bar as it was.
     */
    public void setLvlVolume(int lvl) {
        switch (lvl) {
            case 0:
                bar1.setImageResource(R.drawable.gray_v);
                bar2.setImageResource(R.drawable.gray_v);
                bar3.setImageResource(R.drawable.gray_v);
                bar4.setImageResource(R.drawable.gray_v);
                bar5.setImageResource(R.drawable.gray_v);
                break;
            case 1:
                bar1.setImageResource(R.drawable.blue_v);
                bar2.setImageResource(R.drawable.gray_v);
                bar3.setImageResource(R.drawable.gray_v);
                bar4.setImageResource(R.drawable.gray_v);
                bar5.setImageResource(R.drawable.gray_v);
                break;
            case 2:
                bar1.setImageResource(R.drawable.blue_v);
                bar2.setImageResource(R.drawable.blue_v);
                bar3.setImageResource(R.drawable.gray_v);
                bar4.setImageResource(R.drawable.gray_v);
                bar5.setImageResource(R.drawable.gray_v);
                break;
            case 3:
                bar1.setImageResource(R.drawable.blue_v);
                bar2.setImageResource(R.drawable.blue_v);
                bar3.setImageResource(R.drawable.blue_v);
                bar4.setImageResource(R.drawable.gray_v);
                bar5.setImageResource(R.drawable.gray_v);
                break;
            case 4:
                bar1.setImageResource(R.drawable.blue_v);
                bar2.setImageResource(R.drawable.blue_v);
                bar3.setImageResource(R.drawable.blue_v);
                bar4.setImageResource(R.drawable.blue_v);
                bar5.setImageResource(R.drawable.gray_v);
                break;
            case 5:
                bar1.setImageResource(R.drawable.blue_v);
                bar2.setImageResource(R.drawable.blue_v);
                bar3.setImageResource(R.drawable.blue_v);
                bar4.setImageResource(R.drawable.blue_v);
                bar5.setImageResource(R.drawable.blue_v);
                break;
            // No bar is touched here, so the meter keeps showing the level set last, or the
            // layout's own images if no level was set.
            default:
                break;

        }
    }
}
