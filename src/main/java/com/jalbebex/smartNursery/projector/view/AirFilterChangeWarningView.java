/*
 * A FrameLayout that inflates a status layout into itself when built and keeps references to its
 * text and icon children, so callers can restyle the status text. Every constructor sets the
 * visible flag and then calls initViews, so the child references are in place once construction
 * returns.
 */
package com.jalbebex.smartNursery.projector.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbebex.smartnursery.R;

public class AirFilterChangeWarningView extends FrameLayout {

    private ImageView statusIcon;
    private boolean visible;
    private TextView statusText;

    public AirFilterChangeWarningView(Context context) {
        super(context);
        this.visible = true;
        this.initViews();
    }

    public AirFilterChangeWarningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.visible = true;
        this.initViews();
    }

    public AirFilterChangeWarningView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.visible = true;
        this.initViews();
    }

    @TargetApi(21)
    public AirFilterChangeWarningView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.visible = true;
        this.initViews();
    }

    /**
     * Takes a color resource id, not a color value, and resolves it through the context's
     * resources; the null check covers a layout that has no textViewStatus child.
     */
    public void setTextColor(int color) {
        if(this.statusText != null) {
            this.statusText.setTextColor(this.getContext().getResources().getColor(color));
        }
    }

    private void initViews() {
        // Inflating with this view as root attaches the layout's children to it, so the lookups
        // that follow search those children.
        View.inflate(this.getContext(), R.layout.air_filter_change_warning_status, this);
        this.statusText = (TextView)this.findViewById(R.id.textViewStatus);
        this.statusIcon = (ImageView)this.findViewById(R.id.imageViewStatus);
    }
}
