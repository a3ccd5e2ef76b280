/*
 * Walks the screens from launch through sign-up, the forgotten password, login, the dashboard,
 * settings and two device screens on a 360 by 740 dp phone. At each tap, and once at the end,
 * look() checks every shown control and text with an app id and records faults. The test asserts
 * the joined fault list is empty, so every fault on the walk is reported together. tap locates the
 * view in the window that takes touches, scrolling lists if needed, checks that hit-testing at its
 * centre reaches that view, and sends a down and an up through the window's root. taker follows a
 * ViewGroup's own order of handing on touches, from the last child drawn to the first.
 */
package com.jalbebex.smartNursery.smartNurseryMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AbsSeekBar;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.host.PhoneTest;

/**
 * The screens near the start on a phone of 360 by 740 dp, walked by touches that go through the
 * window as a finger's do. On each screen every control and text that is shown must be larger
 * than 0 px, lie on the screen (or in a list or scroll view that brings it there) and be the
 * first to take a touch at its centre.
 */
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ScreenWalkTest extends PhoneTest {

    /**
     * One line per fault, each line kept once however many times the same screen is checked.
     */
    private final List<String> faults = new ArrayList<>();

    /**
     * Runs once for the class, before any test, so the account and its devices exist before the
     * login typed in the walk.
     */
    @BeforeClass
    public static void account() {
        cloud.registerAccount("parent", "parent@example.com", "Nursery1");
        cloud.seedDevices("parent@example.com");
    }

    @Test
    public void theScreensNearTheStartShowTheirControlsWhereATouchReachesThem() {
        launch();
        act("wait 2");
        tap("btn_signup");
        assertTrue(current() instanceof RegisterActivity);
        act("back");
        tap("btn_login");
        tap("tv_forgetpassword");
        assertTrue(current() instanceof ForgetPasswordActivity);
        act("back");
        act("type et_loginname parent@example.com");
        act("type et_login_password Nursery1");
        tap("btn_login_btn");
        act("wait 6");
        act("allow");
        act("wait 4");
        assertTrue(current() instanceof DashBoardActivity);
        tap("textViewSettings");
        act("wait 2");
        assertTrue(current() instanceof SettingsActivity);
        act("back");
        tap("rl_dreammission");
        act("wait 3");
        tap("iv_sound_log");
        act("wait 2");
        act("back");
        act("back");
        tap("row_am_163_img_device");
        act("wait 5");
        look();
        assertEquals("", String.join("\n", faults));
    }

    /** Checks the screen, then taps the shown view of that id at its centre, through the window. */
    private void tap(String id) {
        look();
        View root = root();
        // The id is looked up by name in the app's package, so tap takes the same names the
        // layouts use.
        int target = root.getResources().getIdentifier(id, "id", root.getContext().getPackageName());
        View v = find(root, target);
        // Up to 12 scrolls of half a scroll view's height each; the loop also stops once no list
        // or scroll view can go further down.
        for (int i = 0; v == null && i < 12 && scroll(root); i++) {
            v = find(root, target);
        }
        assertTrue("no " + id + " on " + where(), v != null);
        // Asks the parents to bring the whole view on screen immediately, then waits for the
        // layout to settle.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        act("wait 0.3");
        // a list may have bound its rows anew meanwhile
        v = find(root, target);
        Rect r = new Rect();
        assertTrue(id + " is not on the screen", v != null && v.getGlobalVisibleRect(r));
        int[] at = new int[2];
        root.getLocationOnScreen(at);
        // r is in screen coordinates, while the root's dispatchTouchEvent expects coordinates
        // relative to the root, so the root's screen position is subtracted.
        float x = r.exactCenterX() - at[0], y = r.exactCenterY() - at[1];
        View taker = taker(root, x, y);
        // The touch must land on this very view, not on a child, a parent or a view drawn over it.
        assertTrue(id + ": a touch at its centre goes to " + label(taker), taker == v);
        // Both events share one down time, which makes them a single tap gesture.
        long down = SystemClock.uptimeMillis();
        touch(root, down, MotionEvent.ACTION_DOWN, x, y);
        touch(root, down, MotionEvent.ACTION_UP, x, y);
        act("wait 1");
    }

    private static void touch(View root, long down, int action, float x, float y) {
        // Built with no meta keys; recycled after dispatch, which returns it to the MotionEvent
        // pool.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        root.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Scrolls the first list or scroll view that can go further down; false when none can. */
    private static boolean scroll(View v) {
        // A hidden or gone subtree is skipped, since it cannot bring anything on screen.
        if (v.getVisibility() != View.VISIBLE) {
            return false;
        }
        if ((v instanceof RecyclerView || v instanceof ScrollView || v instanceof NestedScrollView
                || v instanceof AbsListView) && v.canScrollVertically(1)) {
            // AbsListView scrolls by list items through scrollListBy; other scroll views move
            // their content by half their height. The search is depth first with the parent before
            // its children, and the first view that scrolls ends it.
            if (v instanceof AbsListView) {
                ((AbsListView) v).scrollListBy(v.getHeight() / 2);
            } else {
                v.scrollBy(0, v.getHeight() / 2);
            }
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (scroll(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View find(View v, int id) {
        // Fully transparent views count as hidden, and a match must have a size above 0 so that a
        // 0 px view with the same id is passed over for one that is shown.
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0) {
            return null;
        }
        if (v.getId() == id && v.getWidth() > 0 && v.getHeight() > 0) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The window that takes touches now: the top dialog, else the activity. */
    private View root() {
        // Later entries in the shown-dialog list replace earlier ones, so the last dialog still
        // showing wins over the activity.
        View root = current().getWindow().getDecorView();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.getWindow() != null) {
                root = d.getWindow().getDecorView();
            }
        }
        return root;
    }

    private String where() {
        Activity a = current();
        return a == null ? "no screen" : a.getClass().getSimpleName();
    }

    /** Notes each shown control or text of the app that is 0 px, off the screen or under another control. */
    private void look() {
        View root = root();
        // The display size in pixels bounds the screen; at xhdpi's 2 px per dp the 360 by 740 dp
        // phone gives 720 by 1480 px.
        check(root, root, root.getResources().getDisplayMetrics().widthPixels, root.getResources().getDisplayMetrics().heightPixels);
    }

    private void check(View root, View v, int width, int height) {
        if (v.getVisibility() != View.VISIBLE || v.getAlpha() == 0) {
            return;
        }
        String id = name(v);
        // Only views with an app id are checked, and of those only controls and texts that are not
        // empty.
        boolean control = v.isClickable() || v.isLongClickable();
        if (id != null && (control || v instanceof TextView && ((TextView) v).getText().length() > 0)) {
            String fault = null;
            Rect r = new Rect();
            boolean seen = v.getGlobalVisibleRect(r);
            int[] at = new int[2];
            v.getLocationOnScreen(at);
            // A zero size is reported first; otherwise a view that no scrolling ancestor can move
            // must lie wholly inside the screen, so a 100 px wide view at x 650 on a 720 px screen
            // ends at 750 and counts as off the screen.
            if (v.getWidth() == 0 || v.getHeight() == 0) {
                fault = "is 0 px";
            } else if (!scrolls(v) && (!seen || at[0] < 0 || at[1] < 0
                    || at[0] + v.getWidth() > width || at[1] + v.getHeight() > height)) {
                fault = "is off the screen";
            } else if (control && seen) {
                int[] rootAt = new int[2];
                root.getLocationOnScreen(rootAt);
                View taker = taker(root, r.exactCenterX() - rootAt[0], r.exactCenterY() - rootAt[1]);
                if (taker != null && !within(taker, v) && !within(v, taker)) {
                    fault = "is under " + label(taker);
                }
            }
            // The line is built whatever the fault, but it is added only when there is one and it
            // is not already listed.
            String line = where() + ": " + id + " " + fault;
            if (fault != null && !faults.contains(line)) {
                faults.add(line);
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                check(root, ((ViewGroup) v).getChildAt(i), width, height);
            }
        }
    }

    /** The view that a touch at x,y of v takes, as a ViewGroup hands it on: the topmost child first. */
    private static View taker(View v, float x, float y) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View c = g.getChildAt(i);
                float cx = x + g.getScrollX() - c.getLeft() - c.getTranslationX();
                float cy = y + g.getScrollY() - c.getTop() - c.getTranslationY();
                if (cx >= 0 && cy >= 0 && cx < c.getWidth() && cy < c.getHeight()) {
                    View t = taker(c, cx, cy);
                    if (t != null) {
                        return t;
                    }
                }
            }
        }
        return v.isClickable() || v.isLongClickable() || v instanceof AbsSeekBar ? v : null;
    }

    private static boolean scrolls(View v) {
        // Walks every ancestor up to the root; any scrolling container or ViewPager on the way
        // exempts the view from the on-screen test.
        for (ViewParent p = v.getParent(); p instanceof View; p = p.getParent()) {
            if (p instanceof ScrollView || p instanceof NestedScrollView || p instanceof HorizontalScrollView
                    || p instanceof AbsListView || p instanceof RecyclerView || p instanceof ViewPager) {
                return true;
            }
        }
        return false;
    }

    private static boolean within(View inner, View outer) {
        // The inner view counts as its own ancestor, so within(v, v) is true.
        for (View p = inner; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p == outer) {
                return true;
            }
        }
        return false;
    }

    private static String label(View v) {
        return v == null ? "nothing" : name(v) != null ? name(v) : v.getClass().getSimpleName();
    }

    /**
     * Views with framework ids give null, and getResourceEntryName throws for ids that are not
     * resources, such as no id at all, which also gives null.
     */
    private static String name(View v) {
        try {
            return "android".equals(v.getResources().getResourcePackageName(v.getId())) ? null
                    : v.getResources().getResourceEntryName(v.getId());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
