/*
 * Shows a dialog with no title and a tinted progress bar while readings sync. It closes itself
 * after five seconds or when Cancel is pressed. Every dismissal calls onRefresh on the host
 * activity through ThermoDeviceCallback. It binds its own views in onViewCreated and keeps the
 * auto-close timer in a Handler that onDestroyView clears.
 */
package com.jalbebex.smartNursery.thermometer.fragments.reading;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartNursery.thermometer.callback.ThermoDeviceCallback;
import com.jalbebex.smartnursery.R;

public class SyncReadingDialogFragment extends DialogFragment {
    private static final String TAG = "SyncReadingDialogFragment";

    @BindView(R.id.progress_sync)
    ProgressBar mProgressBar;

    private Handler handler;

    private ThermoDeviceCallback listener;

    public static SyncReadingDialogFragment newInstance() {
        Bundle args = new Bundle();

        SyncReadingDialogFragment fragment = new SyncReadingDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppLog.logNavigation(TAG, "onCreate");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host activity must implement ThermoDeviceCallback, because onDismiss calls it
            // unconditionally.
            listener = (ThermoDeviceCallback) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(" must implement OnReceiveTemperatureListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sync_reading, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This dialog binds its views itself. mProgressBar is null before this call.
        ButterKnife.bind(this, view);

        // Scaling Y by 3 makes the bar three times as tall without changing its width.
        mProgressBar.setScaleY(3f);
        // Before API 21, the drawable is tinted through a DrawableCompat wrapper. From 21 on, an
        // SRC_IN color filter keeps the drawable's shape and replaces its color.
        if (Build.VERSION.SDK_INT < 21) {
            Drawable drawable = DrawableCompat.wrap(mProgressBar.getIndeterminateDrawable());
            DrawableCompat.setTint(drawable, ContextCompat.getColor(getContext(), R.color.thermo_text_color));

            mProgressBar.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
        } else {
            mProgressBar.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(getContext(), R.color.thermo_text_color),
                    PorterDuff.Mode.SRC_IN);
        }

        handler = new Handler();
        // After 5000 ms the dialog closes. dismissAllowingStateLoss avoids the exception dismiss
        // would throw if state is already saved.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissAllowingStateLoss();
            }
        }, 5000);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before the dialog's content is set, which is why it runs here,
        // right after the dialog is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // This runs for the timeout, for Cancel and for any other dismissal, so the host refreshes
        // in every case.
        listener.onRefresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the pending callback stops the timer from dismissing a dialog whose view is
        // already gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        Window window = getDialog().getWindow();
        Point size = new Point();

        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // The dialog takes 85% of the display width; on a 1080 px wide display that is 918 px. The
        // height wraps its content.
        int width = (int) (size.x * 0.85);
        int height = WindowManager.LayoutParams.WRAP_CONTENT;

        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);

        super.onResume();
    }

    @Override
    public void onDestroy() {
        AppLog.logNavigation(TAG, "onDestroy");

        super.onDestroy();
    }

    /**
     * The cancel_sync id is attached by the binder, not by this annotation.
     */
    @OnClick
    public void onCancelClick() {
        dismiss();
    }
}
