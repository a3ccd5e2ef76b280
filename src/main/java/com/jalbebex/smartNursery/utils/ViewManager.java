/*
 * Small UI helpers: showing and hiding the soft keyboard through the input method service, setting
 * a switch without firing its listener, and launching an external app for the current user with a
 * fallback to its store page.
 */
package com.jalbebex.smartNursery.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;

import com.jalbebex.framework.logging.AppLog;
import com.jalbebex.smartnursery.R;

public class ViewManager
{
    private Context context;

    public ViewManager(Context context)
    {
        this.context = context;
    }

    public void hideKeyboard(View v)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The view's window token identifies which window's keyboard to hide, so v must be
        // attached to a window.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    public void showKeyboard(View v)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }
    /**
     * The listener is detached during setChecked so the change fires no callback, then the given
     * listener is installed, replacing whatever was set before.
     */
    public static void setCheckedSilently(SwitchCompat switchCompat, boolean checked, CompoundButton.OnCheckedChangeListener listener)
    {
    	switchCompat.setOnCheckedChangeListener(null);
    	switchCompat.setChecked(checked);
    	switchCompat.setOnCheckedChangeListener(listener);
    }

    public static void openHbsApp(final Context context)
    {

        String userId = SharedPreferenceManager.getInstance().getString("user_id", null);
        AppLog.info("ViewManager","User Id: "+userId);
        // The stored user id goes into the path of a custom-scheme URI passed as the intent data.
        String uriStr = "HBSApp://user_id/" + userId;
        AppLog.debug("ViewManager","UriStr: "+uriStr);
        Uri uri = Uri.parse(uriStr);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        // The explicit component targets one activity, so a missing app surfaces as
        // ActivityNotFoundException rather than a chooser.
        intent.setComponent(new ComponentName("com.mebooks.hubble","com.mebooks.hubble.HBSAppActivity"));
        try
        {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            // App is not installed: offer to open its store page
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // The dialog cannot be dismissed with back or an outside tap; the positive button
            // opens the store page through a market URI and the negative one just closes it.
            builder.setCancelable(false).setMessage(context.getString(R.string.please_get_hbs_app))
                   .setPositiveButton(context.getString(R.string.got_store), (dialog, which) -> {
                        Uri uriH = Uri.parse("market://details?id=com.mebooks.hubble");
                        context.startActivity(new Intent(Intent.ACTION_VIEW).setData(uriH));
                    })
                    .setNegativeButton(context.getString(R.string.maybe_later), (dialog, which) -> dialog.dismiss()).show();
        }
    }


}
