/*
 * Displays a device connection status as a text label with either a status icon or a spinning
 * loading image, inflated from a layout into this FrameLayout. Each public show or set method,
 * apart from setTextColor, puts the view into one mode: online or offline with one of two icon
 * sets, power off, connecting or sleep. Every mode except connecting shows the icon, hides the
 * loading image and clears its animation, so leaving the connecting state always stops the
 * spinner. The online flag records the last mode: false for offline and power off, true for
 * online, connecting and sleep.
 */
package com.jalbebex.smartNursery.projector.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.framework.app.AppContext;
import com.jalbebex.smartnursery.R;

public class StatusView extends FrameLayout {

    private ImageView statusIcon;
    private ImageView loadingView;
    private TextView statusText;
    private boolean online = true;

    public StatusView(Context context) {
        super(context);
        initViews();
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public StatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }
    @TargetApi(21)
    public StatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    public void setStatus(boolean online) {
        if (online) {
            statusText.setText(R.string.online);
            // setStatus and setAudioMonitorStatus differ only in the icons they use; the labels
            // and visibility handling are the same.
            statusIcon.setImageResource(R.drawable.online4);
        } else {
            statusText.setText(R.string.offline);
            statusIcon.setImageResource(R.drawable.offline);
        }
        statusIcon.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        loadingView.clearAnimation();
        this.online = online;
    }

    public void setAudioMonitorStatus(boolean online) {
        if (online) {
            statusText.setText(R.string.online);
            statusIcon.setImageResource(R.drawable.online_dashboard_drawable);
        } else {
            statusText.setText(R.string.offline);
            statusIcon.setImageResource(R.drawable.offline_drawable);
        }
        statusIcon.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        loadingView.clearAnimation();
        this.online = online;
    }

    public void showPowerOff() {
        statusText.setText(R.string.power_off);
        // Resource 0 clears the icon's image, leaving a visible but empty icon next to the label.
        statusIcon.setImageResource(0);
        statusIcon.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        loadingView.clearAnimation();
        this.online = false;
    }

    public void showConnecting() {
        statusText.setText(R.string.connecting);
        // The icon is removed from the layout (GONE) so the loading image takes its place.
        statusIcon.setVisibility(GONE);
        loadingView.setVisibility(VISIBLE);
        // A fresh animation is loaded on every call, from the application context rather than the
        // view's own context. The null check still leaves the label updated even when no animation
        // is returned.
        Animation loadingAnimation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.loading);
        if (loadingAnimation != null) {
            loadingView.startAnimation(loadingAnimation);
        }
        // Connecting counts as online for this flag.
        this.online = true;
    }

    public void showSleep() {
        statusText.setText(R.string.sleep);
        statusIcon.setImageResource(R.drawable.sleep_drawable);
        statusIcon.setVisibility(VISIBLE);
        loadingView.setVisibility(GONE);
        loadingView.clearAnimation();
        this.online = true;
    }

    public void setTextColor(int statusTextColor) {
        if (statusText != null) {
            // The argument is a color resource id, not a color value, and is resolved through the
            // resources. The call is skipped if the layout had no textViewStatus view.
            statusText.setTextColor(getContext().getResources().getColor(statusTextColor));
        }
    }

    private void initViews() {

        // Inflation must come before the lookups, and every mode method assumes all three views
        // were found.
        inflate(getContext(), R.layout.view_device_status, this);

        statusText = (TextView) findViewById(R.id.textViewStatus);
        statusIcon = (ImageView) findViewById(R.id.imageViewStatus);
        loadingView = (ImageView) findViewById(R.id.iv_loading);
    }
}
