/*
 * A seek bar that snaps to three notification frequencies, 1, 5 and 10, shown at progress 0, 50
 * and 100. While dragging, onProgressChanged only toggles the two icons. When the drag ends,
 * onStopTrackingTouch rounds the progress to a frequency, snaps the bar to it, sets the icons and
 * reports the frequency to the listener. setProgressSilently moves the bar from code without the
 * change callback and then sets the icons directly.
 */
package com.jalbebex.smartNursery.audioMonitoring.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.jalbebex.smartnursery.R;

public class VoiceNotificationSettingView extends LinearLayout implements SeekBar.OnSeekBarChangeListener{

    private SeekBar seekBar;

    private ImageView frequency10Icon;

    private ImageView frequency5Icon;

    public interface OnFrequencySelectedListener{
        void onFrequencySelected(int frequency);
    }

    private OnFrequencySelectedListener listener;

    public VoiceNotificationSettingView(Context context) {
        super(context);
        initViews();
    }

    public VoiceNotificationSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public VoiceNotificationSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews(){
        inflate(getContext(), R.layout.layout_notification_frequency_setting, this);

        seekBar = (SeekBar) findViewById(R.id.audio_setting_general_sb_notification_frequency);
        frequency10Icon = (ImageView)  findViewById(R.id.audio_setting_general_img_voice_notification_frequency_10);
        frequency5Icon = (ImageView)  findViewById(R.id.audio_setting_general_img_voice_notification_frequency_5);

        seekBar.setOnSeekBarChangeListener(this);
    }

    /**
     * A band of 47 to 53 counts as the 5 mark and 96 to 100 as the 10 mark. The icon for the mark
     * being crossed is hidden, matching what updateIcons does for 5 and 10.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Visibility changed silently (no user notify)
        if(progress >= 47 && progress <= 53){
            frequency5Icon.setVisibility(GONE);
            frequency10Icon.setVisibility(VISIBLE);
        }else if(progress >= 96 && progress <= 100){
            frequency5Icon.setVisibility(VISIBLE);
            frequency10Icon.setVisibility(GONE);
        }else{
            frequency5Icon.setVisibility(VISIBLE);
            frequency10Icon.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Example: releasing at 30 gives frequency 5 and the bar snaps to 50. Releasing at 80
        // gives 10 and 100, and releasing at 20 gives 1 and 0.
        final int progress = seekBar.getProgress();
        int freq = progressToFrequency(progress);
        updateIcons(freq);
        // This setProgress also fires onProgressChanged, which sets the same icons as updateIcons
        // for 0, 50 and 100.
        seekBar.setProgress(frequencyToProgress(freq));
        if(listener != null){
            listener.onFrequencySelected(freq);
        }
    }

    public void setProgressSilently(int freq){
        // Detaching the listener keeps onProgressChanged from running for this move. It is
        // reattached right after.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setProgress(frequencyToProgress(freq));
        seekBar.setOnSeekBarChangeListener(this);

        // The icons are set here because the progress callback was skipped.
        updateIcons(freq);
    }

    /**
     * Frequency 5 hides the 5 icon and 10 hides the 10 icon. A value of 1, or anything else, shows
     * both.
     */
    private void updateIcons(final int freq){
        if(freq == 1) {
            frequency5Icon.setVisibility(VISIBLE);
            frequency10Icon.setVisibility(VISIBLE);
        } else if (freq == 5){
            frequency5Icon.setVisibility(GONE);
            frequency10Icon.setVisibility(VISIBLE);
        } else if (freq == 10){
            frequency5Icon.setVisibility(VISIBLE);
            frequency10Icon.setVisibility(GONE);
        } else{
            frequency5Icon.setVisibility(VISIBLE);
            frequency10Icon.setVisibility(VISIBLE);
        }
    }

    /**
     * Convert seek bar progress to notification frequency
     * @return 1, 5 or 10
     */
    private int progressToFrequency(int progress){
        // Examples: 24 gives 1, 25 gives 5, 74 gives 5 and 75 gives 10. Progress above 100 stays
        // at 1.
        int freq = 1;
        if(progress >= 25){
            if(progress < 75 ){
                freq = 5;
            }else{
                if(progress <= 100 ) {
                    freq = 10;
                }
            }
        }

        return freq;
    }

    /**
     * Any value other than 5 or 10, including 1, maps to 0. progressToFrequency turns 0, 50 and
     * 100 back into 1, 5 and 10.
     */
    public int frequencyToProgress(int val){
        int progress = 0;
        switch(val) {
            case 5:
                progress = 50;
                break;
            case 10:
                progress = 100;
                break;
        }

        return progress;
    }

    public void setOnSelectedFrequencyListener(OnFrequencySelectedListener listener){
        this.listener = listener;
    }
}
