/*
 * Hides the soft keyboard when the user touches a non-text view. A touch listener is attached to
 * every view under a root, recursively, and each touch asks the input method manager to hide the
 * focused window's keyboard.
 */
package com.jalbebex.smartNursery.thermometer.util;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class KeyboardUtils {

    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);

        // With no focused view there is no window token, so nothing is hidden.
        if (activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static void setupHideKeyboardOnTouch(View view, final Activity activity) {
        // EditText views get no listener, so touching an input field keeps the keyboard open; any
        // touch listener already set on another view is replaced.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(activity);
                    // Returning false leaves the event unconsumed, so the view still handles the
                    // touch as usual.
                    return false;
                }
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);

                setupHideKeyboardOnTouch(innerView, activity);
            }
        }
    }


}
