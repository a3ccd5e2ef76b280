// The host that plays the phone: what is on the phone's screen now (window, fragments, dialogs, texts, clickable ids) and its PNG.
package standin.host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One look at the screen: the top activity, its fragments, the dialogs over it, and what they show. */
final class Screen {

    final Activity activity;
    final List<Dialog> dialogs;
    final PopupMenu popup;
    final String permission;
    final List<String> fragments = new ArrayList<>();
    final List<String> texts = new ArrayList<>();
    final Map<String, String> clickables = new LinkedHashMap<>();
    final Map<String, Integer> clickCount = new LinkedHashMap<>();
    final List<String> lists = new ArrayList<>();
    final List<String> menus = new ArrayList<>();
    private final java.util.Set<Menu> seenMenus = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    private boolean behind;

    Screen(Activity activity, String permission) {
        this.activity = activity;
        this.permission = permission;
        this.dialogs = dialogsOver(activity);
        PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
        this.popup = p != null && ((ShadowPopupMenu) Shadow.extract(p)).isShowing() ? p : null;
        if (activity != null) {
            if (activity instanceof FragmentActivity) {
                addFragments(((FragmentActivity) activity).getSupportFragmentManager().getFragments(), "");
            }
            // under a showing dialog the activity's views are seen but cannot be touched
            behind = !dialogs.isEmpty();
            walk(activity.getWindow().getDecorView());
            behind = false;
            Menu options = ((ShadowActivity) Shadow.extract(activity)).getOptionsMenu();
            if (options != null) {
                addMenu(options);
            }
        }
        for (Dialog d : dialogs) {
            if (d.getWindow() != null) {
                walk(d.getWindow().getDecorView());
            }
        }
        if (popup != null) {
            addMenu(popup.getMenu());
        }
    }

    /** Identity of the screen: which windows and fragments; a change means a new screen. */
    String key() {
        StringBuilder sb = new StringBuilder();
        sb.append(activity == null ? "-" : activity.getClass().getName() + "@" + System.identityHashCode(activity));
        for (Dialog d : dialogs) {
            sb.append(" d@").append(System.identityHashCode(d));
        }
        sb.append(' ').append(fragments);
        sb.append(popup == null ? "" : " popup@" + System.identityHashCode(popup));
        sb.append(permission == null ? "" : " perm:" + permission);
        return sb.toString();
    }

    /** What the screen shows; a change on the same screen means an update. */
    String content() {
        return texts + "|" + clickables + clickCount + "|" + lists + "|" + menus;
    }

    String title() {
        if (activity == null) {
            return "(no screen: the app has no activity open)";
        }
        String s = activity.getClass().getSimpleName();
        if (!dialogs.isEmpty()) {
            s += " + " + dialogName(dialogs.get(dialogs.size() - 1));
        }
        return s;
    }

    String describe() {
        StringBuilder sb = new StringBuilder();
        if (activity != null) {
            sb.append("   activity: ").append(activity.getClass().getName()).append('\n');
        }
        if (!fragments.isEmpty()) {
            sb.append("   fragments: ").append(String.join(", ", fragments)).append('\n');
        }
        for (Dialog d : dialogs) {
            sb.append("   dialog: ").append(dialogName(d)).append('\n');
        }
        if (popup != null) {
            sb.append("   popup menu (use: menu <id>)\n");
        }
        if (permission != null) {
            sb.append("   permission request: ").append(permission).append("  (use: allow | deny)\n");
        }
        if (!texts.isEmpty()) {
            sb.append("   texts:\n");
            for (String t : texts) {
                sb.append("      ").append(t).append('\n');
            }
        }
        if (!clickables.isEmpty()) {
            sb.append("   clickable:");
            int col = 14;
            for (Map.Entry<String, String> e : clickables.entrySet()) {
                Integer n = clickCount.get(e.getKey());
                String item = " " + e.getKey() + (n == null ? "" : " (x" + n + ", use " + e.getKey() + "#N)")
                        + (e.getValue().isEmpty() ? "" : " " + e.getValue());
                if (col + item.length() > 110) {
                    sb.append("\n             ");
                    col = 13;
                }
                sb.append(item);
                col += item.length();
            }
            sb.append('\n');
        }
        if (!lists.isEmpty()) {
            sb.append("   lists: ").append(String.join(", ", lists)).append('\n');
        }
        if (!menus.isEmpty()) {
            sb.append("   menu: ").append(String.join(", ", menus)).append('\n');
        }
        return sb.toString();
    }

    private static String dialogName(Dialog d) {
        String name = d.getClass().getName();
        if (name.startsWith("android.")) {
            name = d.getClass().getSimpleName();
        }
        CharSequence title = ((ShadowDialog) Shadow.extract(d)).getTitle();
        return title == null || title.length() == 0 ? name : name + " \"" + title + "\"";
    }

    private void addFragments(List<Fragment> list, String indent) {
        for (Fragment f : list) {
            if (f == null || !f.isAdded()) {
                continue;
            }
            if (!f.isVisible() && !(f instanceof android.support.v4.app.DialogFragment)) {
                continue;
            }
            String tag = f.getTag();
            fragments.add(indent + f.getClass().getSimpleName() + (tag == null ? "" : "#" + tag));
            addFragments(f.getChildFragmentManager().getFragments(), indent + ">");
        }
    }

    private void addMenu(Menu menu) {
        // the support toolbar's menu is the activity's options menu: list each menu once
        if (!seenMenus.add(menu)) {
            return;
        }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            String id = idName(item.getItemId());
            menus.add((id == null ? "#" + item.getItemId() : id) + (item.getTitle() == null ? "" : " \"" + item.getTitle() + "\""));
        }
    }

    private void walk(View v) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = idName(v.getId());
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence text = tv.getText();
            String s = text == null ? "" : text.toString().trim();
            if (v instanceof EditText) {
                CharSequence hint = tv.getHint();
                s = (s.isEmpty() && hint != null ? "[" + hint + "]" : "\"" + s + "\"") + " (field " + (id == null ? "?" : id) + ")";
                texts.add(s);
            } else if (!s.isEmpty()) {
                String mark = v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") : "";
                texts.add(mark + "\"" + s.replace("\n", "\\n") + "\"");
            } else if (v instanceof CompoundButton) {
                // a switch or radio button without text: its state by its id
                texts.add((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + (id == null ? "" : id));
            }
        } else if (v instanceof CompoundButton) {
            texts.add((((CompoundButton) v).isChecked() ? "[x] " : "[ ] ") + (id == null ? "" : id));
        }
        if (!behind && id != null && v.isEnabled() && (v.isClickable() || v.isLongClickable() || v.hasOnClickListeners())) {
            String label = "";
            if (v instanceof TextView && !(v instanceof EditText)) {
                CharSequence t = ((TextView) v).getText();
                if (t != null && t.length() > 0) {
                    label = "\"" + shorten(t.toString()) + "\"";
                }
            }
            if (!v.isClickable() && !v.hasOnClickListeners()) {
                label = (label + " (long)").trim();
            }
            if (clickables.containsKey(id)) {
                clickCount.put(id, clickCount.containsKey(id) ? clickCount.get(id) + 1 : 2);
            } else {
                clickables.put(id, label);
            }
        }
        if (v instanceof RecyclerView) {
            RecyclerView.Adapter<?> a = ((RecyclerView) v).getAdapter();
            lists.add((id == null ? "?" : id) + " (" + (a == null ? 0 : a.getItemCount()) + " items)");
        } else if (v instanceof AdapterView) {
            android.widget.Adapter a = ((AdapterView<?>) v).getAdapter();
            lists.add((id == null ? "?" : id) + " (" + v.getClass().getSimpleName() + ", " + (a == null ? 0 : a.getCount()) + " items)");
        } else if (v instanceof ViewPager) {
            android.support.v4.view.PagerAdapter a = ((ViewPager) v).getAdapter();
            lists.add((id == null ? "?" : id) + " (pager, page " + ((ViewPager) v).getCurrentItem() + " of " + (a == null ? 0 : a.getCount()) + ")");
        } else if (v instanceof SwipeRefreshLayout) {
            lists.add((id == null ? "?" : id) + " (pull to refresh)");
        } else if (v instanceof Toolbar && !behind) {
            addMenu(((Toolbar) v).getMenu());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                walk(g.getChildAt(i));
            }
        }
    }

    private static String shorten(String s) {
        s = s.replace("\n", " ").trim();
        return s.length() > 30 ? s.substring(0, 29) + "…" : s;
    }

    static String idName(int id) {
        if (id == View.NO_ID || id == 0 || (id >>> 24) == 0) {
            return null;
        }
        try {
            Resources res = RuntimeEnvironment.getApplication().getResources();
            String pkg = res.getResourcePackageName(id);
            String name = res.getResourceEntryName(id);
            return "android".equals(pkg) ? "android:" + name : name;
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    static Activity activityOf(Context c) {
        while (c != null) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            if (!(c instanceof ContextWrapper)) {
                return null;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /** Dialogs showing over this activity (or over no activity), oldest first. */
    static List<Dialog> dialogsOver(Activity activity) {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() || out.contains(d)) {
                continue;
            }
            Activity owner = d.getOwnerActivity() != null ? d.getOwnerActivity() : activityOf(d.getContext());
            if (owner == null || owner == activity) {
                out.add(d);
            }
        }
        return out;
    }

    /** Windows that take touches: the dialogs, top first, or else the activity. */
    List<View> roots() {
        List<View> roots = new ArrayList<>();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).getWindow() != null) {
                roots.add(dialogs.get(i).getWindow().getDecorView());
            }
        }
        if (activity != null && roots.isEmpty()) {
            roots.add(activity.getWindow().getDecorView());
        }
        return roots;
    }

    /** Draws the activity window, dimmed under each dialog, into a PNG the size of the display. */
    void save(File file) throws Exception {
        DisplayMetrics dm = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        int w = dm.widthPixels, h = dm.heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        // The PNG holds only the activity's window, the dialogs and the drawn permission box; the
        // status bar, the navigation bar, toasts and the showing popup menu are not drawn, unlike
        // a screenshot taken on a phone.
        if (activity != null) {
            draw(canvas, activity.getWindow().getDecorView(), activity.getWindow().getAttributes(), w, h);
        }
        for (Dialog d : dialogs) {
            if (d.getWindow() == null) {
                continue;
            }
            WindowManager.LayoutParams lp = d.getWindow().getAttributes();
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                // A dimAmount of 0 or below is drawn here as a 0.6 dim (alpha 153 of 255), whereas
                // Android dims behind the window by exactly its dimAmount, so 0 leaves it undimmed
                // there.
                canvas.drawColor(Color.argb((int) (255 * (lp.dimAmount > 0 ? lp.dimAmount : 0.6f)), 0, 0, 0));
            }
            draw(canvas, d.getWindow().getDecorView(), lp, w, h);
        }
        if (permission != null) {
            drawPermissionDialog(canvas, w, h, dm.density);
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        bitmap.recycle();
    }

    /** The system's permission dialog, as a plain box (it is the OS's, not the app's). */
    private void drawPermissionDialog(Canvas canvas, int w, int h, float density) {
        canvas.drawColor(Color.argb(150, 0, 0, 0));
        android.graphics.Paint box = new android.graphics.Paint();
        box.setColor(Color.WHITE);
        float left = 24 * density, right = w - 24 * density, top = h / 2f - 90 * density, bottom = h / 2f + 90 * density;
        canvas.drawRect(left, top, right, bottom, box);
        android.graphics.Paint text = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setTextSize(15 * density);
        float y = top + 32 * density;
        canvas.drawText("Allow the app to use:", left + 16 * density, y, text);
        text.setTextSize(12 * density);
        for (String p : permission.split(", ")) {
            y += 20 * density;
            canvas.drawText(p.replace("android.permission.", ""), left + 24 * density, y, text);
        }
        text.setTextSize(14 * density);
        text.setColor(Color.rgb(0, 110, 200));
        canvas.drawText("DENY", right - 150 * density, bottom - 16 * density, text);
        canvas.drawText("ALLOW", right - 80 * density, bottom - 16 * density, text);
    }

    private static void draw(Canvas canvas, View root, WindowManager.LayoutParams lp, int w, int h) {
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            int ws = lp != null && lp.width >= 0 ? View.MeasureSpec.makeMeasureSpec(lp.width, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(w, lp != null && lp.width == WindowManager.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY);
            int hs = lp != null && lp.height >= 0 ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(h, lp != null && lp.height == WindowManager.LayoutParams.WRAP_CONTENT ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY);
            root.measure(ws, hs);
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Rect out = new Rect();
        int gravity = lp == null ? Gravity.TOP | Gravity.START : lp.gravity;
        if (gravity == 0) {
            gravity = Gravity.TOP | Gravity.START;
        }
        Gravity.apply(gravity, root.getWidth(), root.getHeight(), new Rect(0, 0, w, h),
                lp == null ? 0 : lp.x, lp == null ? 0 : lp.y, out);
        int save = canvas.save();
        canvas.translate(out.left, out.top);
        root.draw(canvas);
        canvas.restoreToCount(save);
    }
}
