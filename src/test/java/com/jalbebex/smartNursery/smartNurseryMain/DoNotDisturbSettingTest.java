/*
 * Drives the do-not-disturb switch of ApplicationSettingsActivity under Robolectric and checks
 * what it stores in SharedPreferenceManager under "prefs_do_not_disturb_app" and
 * "remain_time_dnd". Before each test the preference singleton is reset by reflection and the api
 * key cleared. The first test covers the confirmation dialog, the timer block and the end time set
 * from the circular seek bar. The second covers what a newly built activity shows from an end time
 * that is still ahead or already past.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.smartNursery.utils.CustomCirleSeekBar;
import com.jalbebex.smartNursery.utils.SharedPreferenceManager;
import com.jalbebex.smartnursery.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class DoNotDisturbSettingTest {

    private static final long MINUTE = 60_000L;
    private SharedPreferenceManager prefs;

    @Before
    public void loggedOutPrefs() throws Exception {
        // a fresh process: the singleton would still hold an earlier test's context
        Field f = SharedPreferenceManager.class.getDeclaredField("instance");
        // The field is private static, so reflection must open it before it can be set to null for
        // the static target.
        f.setAccessible(true);
        f.set(null, null);
        prefs = SharedPreferenceManager.getInstance();
        // A null api_key is stored so the activity opens with no key, whatever an earlier run left
        // behind.
        prefs.putString2("api_key", null);
    }

    /**
     * AlertDialog hands button clicks to its listeners through a Handler message, so the main
     * looper is run idle before the caller asserts on their effects.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void turningItOnAsksFirstAndTheTimerSetsItsEnd() {
        ApplicationSettingsActivity a = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        SwitchCompat dnd = a.findViewById(R.id.do_not_disturb_switch);

        // Turning the switch on first opens a dialog; the negative answer must leave the switch
        // unchecked, and the default of true shows that an explicit false was stored.
        dnd.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dnd.isChecked());
        assertFalse(prefs.getBoolean("prefs_do_not_disturb_app", true));

        dnd.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Here the default is false, so passing proves the positive answer wrote true.
        assertTrue(prefs.getBoolean("prefs_do_not_disturb_app", false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_timer_block).getVisibility());

        // Taken before setProgress so the stored end is bounded on both sides: 90 steps are 90 ×
        // 60,000 = 5,400,000 ms, and the end must lie between before + 5,400,000 and the current
        // time + 5,400,000.
        long before = System.currentTimeMillis();
        ((CustomCirleSeekBar) a.findViewById(R.id.sb_circle_timer)).setProgress(90);
        long end = prefs.getLong("remain_time_dnd", 0);
        assertTrue(end + " vs " + before, end >= before + 90 * MINUTE && end <= System.currentTimeMillis() + 90 * MINUTE);

        // The third click turns the setting off with no dialog to answer, and the -1 default below
        // proves the end time was written back as 0.
        dnd.performClick();
        assertFalse(prefs.getBoolean("prefs_do_not_disturb_app", true));
        assertEquals(0, prefs.getLong("remain_time_dnd", -1));
    }

    @Test
    public void reopenedItShowsTheMinutesLeftOrDisabledOnceEnded() {
        prefs.putBoolean("prefs_do_not_disturb_app", true);
        // 90 minutes 30 seconds ahead, so the time left stays above 90 minutes while the activity
        // is built and shows as "01" hours and "30" minutes.
        prefs.putLong("remain_time_dnd", System.currentTimeMillis() + 90 * MINUTE + 30_000L);
        ApplicationSettingsActivity a = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        TextView left = a.findViewById(R.id.tv_time_block);
        assertEquals(a.getString(R.string.do_not_disturb_hour_mins, "01", "30"), left.getText().toString());

        // An end one millisecond in the past makes the reopened screen show the disabled text and
        // reset the end to 0, while the stored flag, and with it the switch, stays on.
        prefs.putLong("remain_time_dnd", System.currentTimeMillis() - 1);
        a = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        left = a.findViewById(R.id.tv_time_block);
        assertEquals(a.getString(R.string.disabled), left.getText().toString());
        assertEquals(0, prefs.getLong("remain_time_dnd", -1));
        assertTrue(((SwitchCompat) a.findViewById(R.id.do_not_disturb_switch)).isChecked());
    }
}
