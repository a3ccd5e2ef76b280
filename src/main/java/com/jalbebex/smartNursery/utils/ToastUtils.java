/*
 * Shows short or long toasts from any thread. Every public form goes through one helper that
 * resolves the text, switches to the application context and runs the toast on the main looper.
 * Forms that take a resource id resolve it with the given context first; forms without a context
 * use AppContext's.
 */
package com.jalbebex.smartNursery.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.jalbebex.framework.app.AppContext;

/**
 * Toast helpers. Forms without a context use the application context; every toast is posted to
 * the main thread, so callers may be on any thread.
 */
public class ToastUtils {

    /**
     * Bound to the main looper, so a post from any thread runs on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static void showOnMain(final Context context, final CharSequence message, final int duration) {
        // A missing context or message, including a resource that could not be resolved, shows
        // nothing and does not fail.
        if (context == null || message == null) {
            return;
        }
        // The application context lets the toast outlive the calling activity without keeping a
        // reference to it.
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // On the main thread the toast shows at once; from any other thread it is posted and
        // appears after this call returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(appContext, message, duration).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appContext, message, duration).show();
                }
            });
        }
    }

    private static String text(Context context, int resId) {
        // A null context gives null text, which showOnMain then drops.
        return context == null ? null : context.getString(resId);
    }

    public static void showToast(Context context, String message) {
        showOnMain(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToast(Context context, int resId) {
        showOnMain(context, text(context, resId), Toast.LENGTH_SHORT);
    }

    public static void showToast(String message) {
        showToast(AppContext.getContext(), message);
    }

    public static void showToast(int resId) {
        showToast(AppContext.getContext(), resId);
    }

    public static void show(Context context, String message) {
        showToast(context, message);
    }

    public static void show(Context context, int resId) {
        showToast(context, resId);
    }

    public static void show(String message) {
        showToast(message);
    }

    public static void showTextToast(Context context, String message) {
        showToast(context, message);
    }

    public static void showMessage(Context context, String message) {
        // Messages and errors stay up with LENGTH_LONG; the other forms use LENGTH_SHORT.
        showOnMain(context, message, Toast.LENGTH_LONG);
    }

    public static void showError(Context context, String message) {
        showOnMain(context, message, Toast.LENGTH_LONG);
    }

    public static void showError(Context context, int resId) {
        showOnMain(context, text(context, resId), Toast.LENGTH_LONG);
    }

    public static void showErrorToast(int resId) {
        showError(AppContext.getContext(), resId);
    }
}
