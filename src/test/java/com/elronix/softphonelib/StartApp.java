package com.elronix.softphonelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app in Robolectric, its host here, as a phone would start it from the
 * launcher. It takes the user's actions one per line from the file named by -Dactions and, after
 * each, prints what the screen shows and, where native graphics runs, writes a PNG of it to
 * -Dscreens.dir. Activities that the app starts are followed; back finishes the top one.
 *
 * Actions: tap ID, longtap ID, type ID TEXT, done ID (the keyboard's done key), key NAME (a
 * KEYCODE_ name), back, menu ID, pref KEY (tap a preference), grant, deny (the last permission
 * request), wait MS, screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int shot = 0;
    /** The system's permission dialog that the app opened and that waits for grant or deny. */
    private Intent permissionRequest = null;

    @Test
    public void run() throws Exception {
        start(new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SoftPhoneActivity.class));
        show("start");
        String actions = System.getProperty("actions");
        if (actions == null || actions.isEmpty()) return;
        try (BufferedReader in = new BufferedReader(new FileReader(actions))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                try {
                    act(line);
                } catch (Exception e) {
                    System.out.println("! " + line + ": " + e);
                }
                show(line);
            }
        }
    }

    private Activity top() {
        return stack.peek().get();
    }

    private void start(Intent intent) throws Exception {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(c, intent).setup());
        settle(500);
    }

    /** Runs the main looper for a while, letting the app's other threads work meanwhile. */
    private void settle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
    }

    private View view(String id) {
        int res = top().getResources().getIdentifier(id, "id", top().getPackageName());
        View v = res == 0 ? null : top().findViewById(res);
        if (v == null) throw new IllegalArgumentException("no view " + id + " on screen");
        return v;
    }

    private void act(String line) throws Exception {
        String[] w = line.split("\\s+", 3);
        ShadowActivity sa = shadowOf(top());
        switch (w[0]) {
            case "tap": view(w[1]).performClick(); break;
            case "longtap": view(w[1]).performLongClick(); break;
            case "type": ((EditText) view(w[1])).setText(w.length > 2 ? w[2] : ""); break;
            case "done": ((TextView) view(w[1])).onEditorAction(EditorInfo.IME_ACTION_DONE); break;
            case "back":
            case "key": {
                int code = KeyEvent.keyCodeFromString("KEYCODE_" + (w[0].equals("back") ? "BACK" : w[1].toUpperCase()));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                break;
            }
            case "menu": sa.clickMenuItem(top().getResources().getIdentifier(w[1], "id", top().getPackageName())); break;
            case "pref": {
                android.preference.PreferenceActivity pa = (android.preference.PreferenceActivity) top();
                android.preference.Preference p = pa.findPreference(w[1]);
                pa.getPreferenceScreen().onItemClick(null, null, indexOf(pa, p), 0);
                break;
            }
            case "grant":
            case "deny": {
                String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                if (w[0].equals("grant")) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                else java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                System.out.println("  (" + w[0] + " " + String.join(",", names) + ")");
                sa.receiveResult(permissionRequest, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
                permissionRequest = null;
                break;
            }
            case "wait": settle(Long.parseLong(w[1])); return;
            case "screen": break;
            default: throw new IllegalArgumentException("unknown action");
        }
        settle(500);
    }

    private static int indexOf(android.preference.PreferenceActivity pa, android.preference.Preference p) {
        android.widget.ListAdapter a = pa.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < a.getCount(); i++) if (a.getItem(i) == p) return i;
        throw new IllegalArgumentException("no such preference");
    }

    /** Follows activities the app started or finished, then prints the top one's screen. */
    private void show(String after) throws Exception {
        System.out.println("== after: " + after);
        Intent next;
        while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                permissionRequest = next;
                System.out.println("  (asks for " + String.join(",", next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)) + ")");
            } else if (next.getComponent() != null && next.getComponent().getPackageName().equals(top().getPackageName()))
                start(next);
            else
                System.out.println("  (started outside the app: " + next + ")");
        }
        while (!stack.isEmpty() && top().isFinishing() && stack.size() > 1) stack.pop().pause().stop();
        Activity a = top();
        System.out.println(a.getClass().getSimpleName() + (a.isFinishing() ? " (finishing)" : "")
                + (a.getTitle() != null ? " \"" + a.getTitle() + "\"" : ""));
        View root = a.getWindow().getDecorView();
        print(root, "  ");
        if (a instanceof android.preference.PreferenceActivity) {
            android.widget.ListAdapter pa = ((android.preference.PreferenceActivity) a).getPreferenceScreen().getRootAdapter();
            for (int i = 0; i < pa.getCount(); i++) {
                android.preference.Preference p = (android.preference.Preference) pa.getItem(i);
                System.out.println("  pref " + p.getKey() + ": \"" + p.getTitle() + "\" " + (p.getSummary() != null ? "\"" + p.getSummary() + "\"" : "")
                        + (p.isEnabled() ? "" : " (disabled)"));
            }
        }
        String dir = System.getProperty("screens.dir");
        if (dir != null && GraphicsMode.Mode.NATIVE.name().equals(System.getProperty("robolectric.graphicsMode"))) {
            Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(b));
            File f = new File(dir, String.format("%02d-%s.png", shot++, a.getClass().getSimpleName()));
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  png: " + f);
        }
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() != View.NO_ID && v.getId() > 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : null;
        if (v.getId() == android.R.id.list) id = "list";
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (v instanceof EditText && text.isEmpty() && ((EditText) v).getHint() != null) text = "hint: " + ((EditText) v).getHint();
        if (id != null || (text != null && !text.isEmpty())) {
            System.out.println(indent + (id != null ? id : "-") + " " + v.getClass().getSimpleName()
                    + (text != null ? " \"" + text.replace("\n", "\\n") + "\"" : "")
                    + (v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [on]" : " [off]") : ""));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
    }
}
