package com.elronix.softphonelib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import contacts.ContactsStandIn;
import pbx.PbxStandIn;
import pbx.ProvisioningStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The phone's part around the app, for the start and the tests: it launches the app, starts and
 * stops the services and activities the app asks for, answers the permission dialog as the user
 * does, and passes the user's taps, typing and keys on to the views.
 */
public class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The system's permission dialog that the app opened and that waits for the user. */
    private Intent permissionRequest = null;
    /** Set once the app has ended its process with System.exit. */
    public boolean exited = false;
    private final StringBuilder events = new StringBuilder();
    private final Map<ActivityController<? extends Activity>, Intent> startedWith = new HashMap<>();
    /** The screen outside the app that the app opened, while it is open. */
    private Intent outside = null;
    private int toasts = 0;

    static {
        // A phone ends the process on System.exit; here the host notes it and goes on.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                for (StackTraceElement e : Thread.currentThread().getStackTrace())
                    if (e.getClassName().startsWith("com.elronix.") && !e.getClassName().startsWith(Host.class.getName())) throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
    }

    /** The stand-in PBX on loopback, on the port of -Dpbx.port (the engine's default port unless given). */
    public final PbxStandIn pbx;

    private Host() throws Exception {
        // Frames come at the display's pace as the clock moves, so endless animations (a spinner)
        // do not hold the main looper.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        // The phone plays the app's ring tone, looping for as long as a run waits: it is given a
        // day's length, since Robolectric's player spins on the main looper once a looping tone
        // reaches its end.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(app, android.net.Uri.parse(
                        "android.resource://" + app.getPackageName() + "/" + R.raw.calling)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
        if (last != null) last.pbx.close();
        last = this;
        ContactsStandIn.dataFile = new File(STUBS, "contacts/contacts.txt");
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        pbx = new PbxStandIn(new File(STUBS, "pbx/pbx-data.txt"), Integer.getInteger("pbx.port", dialog.SoftphoneDialog.DEFAULT_PORT));
        if (provisioning == null) {
            try {
                provisioning = new ProvisioningStandIn(new File(STUBS, "pbx/pbx-data.txt"),
                        new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile().toPath().resolve("prov.p12").toFile(),
                        "standin".toCharArray(), Integer.getInteger("prov.port", 443));
            } catch (Exception e) {
                System.out.println("(the provisioning stand-in could not start: " + e + ")");
            }
        }
    }

    /** The host of the test before, in this JVM: its PBX gives up the port. */
    private static Host last;

    /** The provisioning stand-in, once for the JVM (its port is the app's fixed 443). */
    static ProvisioningStandIn provisioning;

    static final File STUBS = new File(System.getProperty("user.dir"), "stubs");

    /** Starts the app from the launcher. */
    public static Host launch() throws Exception {
        Host host = new Host();
        // A phone starts the app's content providers with its process (Robolectric, on first use).
        for (android.content.pm.ProviderInfo p : host.app.getPackageManager()
                .getPackageInfo(host.app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            host.app.getContentResolver().acquireContentProviderClient(p.authority).close();
        host.start(new Intent(Intent.ACTION_MAIN).setClass(host.app, SoftPhoneActivity.class));
        return host;
    }

    /**
     * Starts the app on a phone where it is exempt from battery optimisation, pairs it by hand
     * with an account of the stand-in PBX, allows the permissions and waits until it registered.
     */
    public static Host registered(String name, String pin) throws Exception {
        Host host = launch();
        host.exemptFromBatteryOptimisation();
        host.pairByHand(name, pin);
        for (int i = 0; i < 3; i++) host.answerPermissions(true);
        host.until(() -> !SoftPhoneApplication.bCheckSettings && !SoftPhoneApplication.bCheckGroups
                && !SoftPhoneApplication.bCheckMissedCalls);
        return host;
    }

    /** Pairs by hand with an account of the stand-in PBX: the service code, then the form. */
    public void pairByHand(String name, String pin) throws Exception {
        type("pairText", "MDSmds");
        done("pairText");
        type("pairURL", pbxAddress());
        type("pairName", name);
        type("pairPwd", pin);
        done("pairPbx");
    }

    /** Lets time pass until the condition holds; fails after 10 s. */
    public void until(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) settle(100);
        if (!condition.getAsBoolean()) throw new AssertionError("the app did not get there in 10 s:\n" + screen());
    }

    /** The text of the notification with this id, or null when none is shown. */
    public String notification(int id) {
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications())
            if (n.getId() == id) return String.valueOf(n.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        return null;
    }

    /** The address the stand-in PBX takes links on. */
    public String pbxAddress() {
        return "localhost:" + pbx.port();
    }

    public Activity top() {
        return stack.peek().get();
    }

    private void start(Intent intent) throws Exception {
        ActivityController<? extends Activity> below = stack.peek();
        if (below != null) below.windowFocusChanged(false).pause();
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> created = Robolectric.buildActivity(c, intent).create();
        if (created.get().isFinishing()) {
            // One that finishes in onCreate is not started: it only ends, as on a phone.
            created.destroy();
            if (below != null) below.resume().windowFocusChanged(true);
            return;
        }
        stack.push(created.start().postCreate(null).resume().visible().topActivityResumed(true));
        startedWith.put(stack.peek(), intent);
        if (below != null) below.stop();
        settle(500);
    }

    /**
     * An intent to an activity already in the stack, with CLEAR_TOP, or to the top one when it is
     * single-top: the ones above it end and it gets the intent through onNewIntent.
     */
    private boolean bringBack(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                || app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
        ActivityController<? extends Activity> target = null;
        for (ActivityController<? extends Activity> c : stack)
            if (c.get().getClass().getName().equals(name) && (clearTop || c == stack.peek())) {
                target = c;
                break;
            }
        if (target == null) return false;
        while (stack.peek() != target) stack.pop().windowFocusChanged(false).pause().stop().destroy();
        if (!singleTop) {
            // CLEAR_TOP on a standard activity: that instance ends too, and a new one starts.
            stack.pop().windowFocusChanged(false).pause().stop().destroy();
            start(intent);
            return true;
        }
        if (target.get().isFinishing()) return false;
        target.restart();
        target.newIntent(intent);
        target.resume().windowFocusChanged(true);
        settle(500);
        return true;
    }

    /** The activity below comes back: it gets the result of the one that ended, and the focus. */
    private void comeBack(Intent request, int resultCode, Intent data) {
        ActivityController<? extends Activity> below = stack.peek();
        below.restart();
        if (request != null) shadowOf(below.get()).receiveResult(request, resultCode, data);
        below.resume().windowFocusChanged(true);
    }

    /** Another app (a browser, a dialler) opens a link: the system hands an ACTION_VIEW intent to the activity that takes it. */
    public void open(String uri) throws Exception {
        Intent i = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        android.content.pm.ResolveInfo r = app.getPackageManager().resolveActivity(i, 0);
        if (r == null) throw new IllegalArgumentException("no activity takes " + uri);
        i.setClassName(r.activityInfo.packageName, r.activityInfo.name);
        if (!bringBack(i)) start(i);
    }

    /** Leaves the screen outside the app (a system settings page) that the app opened, as back does. */
    public void leaveOutside() throws Exception {
        leaveOutside(Activity.RESULT_CANCELED, null);
    }

    private void leaveOutside(int resultCode, Intent data) throws Exception {
        if (outside == null) throw new IllegalStateException("no screen outside the app is open");
        Intent request = outside;
        outside = null;
        comeBack(request, resultCode, data);
        settle(500);
    }

    /** In the phone's ring-tone picker the app opened, the user picks a tone (null: silent). */
    public void pickRingTone(String uri) throws Exception {
        leaveOutside(Activity.RESULT_OK, new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
                uri == null ? null : android.net.Uri.parse(uri)));
    }

    /** In the phone's settings, the user exempts the app from battery optimisation. */
    public void exemptFromBatteryOptimisation() {
        shadowOf((android.os.PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /**
     * Lets ms of time pass: the main looper runs and requests are served, while the app's other
     * threads work on the real clock; the looper's clock is kept in step with it.
     */
    public void settle(long ms) throws Exception {
        long start = System.nanoTime();
        for (long done = 0; done < ms; ) {
            long step = Math.min(50, ms - done);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            serve();
            done += step;
            long ahead = done - (System.nanoTime() - start) / 1000000;
            if (ahead > 0) Thread.sleep(ahead);
        }
    }

    /** Starts and stops the services, and follows the activities, that the app asked for. */
    private void serve() throws Exception {
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) {
            toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
            events.append("  (toast: ").append(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).append(")\n");
        }
        ShadowApplication sa = shadowOf(app);
        for (Intent i; (i = sa.getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> sc = services.get(name);
            if (sc == null) {
                sc = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create();
                services.put(name, sc);
            }
            sc.withIntent(i).startCommand(0, 1);
        }
        for (Intent i; (i = sa.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> sc = services.remove(i.getComponent().getClassName());
            if (sc != null) sc.destroy();
        }
        Intent next;
        while (!stack.isEmpty() && (next = shadowOf(top()).getNextStartedActivity()) != null) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                permissionRequest = next;
                stack.peek().windowFocusChanged(false).pause();
                events.append("  (asks for ").append(String.join(",", names())).append(")\n");
            } else if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                if (!bringBack(next)) start(next);
            } else {
                outside = next;
                stack.peek().windowFocusChanged(false).pause().stop();
                events.append("  (opens outside the app: ").append(next).append(")\n");
            }
        }
        while (!exited && !stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> done = stack.pop();
            done.windowFocusChanged(false).pause();
            if (!stack.isEmpty())
                comeBack(startedWith.get(done), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            try {
                done.stop().destroy();
            } catch (SecurityException e) {
                exited = true;
                events.append("  (the app ended its process: ").append(e.getMessage()).append(")\n");
            }
            if (stack.isEmpty()) stack.push(done);
        }
    }

    public boolean hasService(Class<?> c) {
        return services.containsKey(c.getName());
    }

    /** The view of the screen with this id, or null. */
    private View byId(String id) {
        int res = top().getResources().getIdentifier(id, "id", top().getPackageName());
        return res == 0 ? null : top().findViewById(res);
    }

    public View view(String id) {
        View v = byId(id);
        if (v == null) throw new IllegalArgumentException("no view " + id + " on screen");
        return v;
    }

    /** Taps the view with this id or, failing that, the shown view that reads this text (a tab, a row of a list). */
    public void tap(String idOrText) throws Exception {
        View v = byId(idOrText);
        if (v != null) {
            v.performClick();
        } else {
            v = withText(top().getWindow().getDecorView(), idOrText);
            if (v == null) throw new IllegalArgumentException("nothing on screen reads " + idOrText);
            View row = v;
            while (row.getParent() instanceof View && !(row.getParent() instanceof android.widget.AdapterView) && !row.isClickable())
                row = (View) row.getParent();
            if (!row.isClickable() && row.getParent() instanceof android.widget.AdapterView) {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
            } else {
                row.performClick();
            }
        }
        settle(500);
    }

    private static View withText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE || (v.getWidth() > 0 && !v.getGlobalVisibleRect(new android.graphics.Rect()))) return null;
        if (v instanceof TextView && v.isShown() && Arrays.asList(((TextView) v).getText().toString().split("\n", -1)).contains(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Drags the slider from its middle to its right end, or its left end, and lets go. */
    public void slide(String id, boolean right) throws Exception {
        android.widget.SeekBar bar = (android.widget.SeekBar) view(id);
        android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        for (int p = 50; right ? p <= 100 : p >= 0; p += right ? 10 : -10) {
            bar.setProgress(p);
            l.onProgressChanged(bar, p, true);
        }
        l.onStopTrackingTouch(bar);
        settle(500);
    }

    /** Taps an action of a notification (by its title), or the notification itself. */
    public void tapNotification(int id, String action) throws Exception {
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            if (n.getId() != id) continue;
            android.app.PendingIntent pi = n.getNotification().contentIntent;
            if (action != null) {
                pi = null;
                for (android.app.Notification.Action a : n.getNotification().actions) if (a.title.toString().equals(action)) pi = a.actionIntent;
            }
            if (pi == null) throw new IllegalArgumentException("the notification has no " + action);
            pi.send();
            settle(500);
            return;
        }
        throw new IllegalArgumentException("no notification " + id);
    }

    /** The phone's own (mobile) call changes state: the system's phone-state broadcast, as TelephonyManager's EXTRA_STATE. */
    public void phoneState(String state) throws Exception {
        app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(android.telephony.TelephonyManager.EXTRA_STATE, state));
        settle(300);
    }

    /** Pulls the list down to refresh it: the swipe-refresh view calls its listener, the activity. */
    public void pullToRefresh() throws Exception {
        view("swiperefresh");
        ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) top()).onRefresh();
        settle(500);
    }

    /** Long-presses the view with this id or, failing that, the view (a message) or the row of a list that reads this text (a line of it). */
    public void longTap(String idOrText) throws Exception {
        View v = byId(idOrText);
        if (v != null) {
            v.performLongClick();
        } else {
            View row = withText(top().getWindow().getDecorView(), idOrText);
            if (row == null) throw new IllegalArgumentException("nothing on screen reads " + idOrText);
            while (!row.isLongClickable() && !(row.getParent() instanceof android.widget.AdapterView)) row = (View) row.getParent();
            if (row.isLongClickable()) {
                row.performLongClick();
            } else {
                android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.getOnItemLongClickListener().onItemLongClick(list, row, position, list.getItemIdAtPosition(position));
            }
        }
        settle(500);
    }

    /** Puts text into the text field with this id, or into the one that the view with this id holds (a message box). */
    public void type(String id, String text) throws Exception {
        View v = view(id);
        if (v instanceof ViewGroup) {
            ViewGroup holder = (ViewGroup) v;
            for (int i = 0; i < holder.getChildCount(); i++) if (holder.getChildAt(i) instanceof EditText) v = holder.getChildAt(i);
        }
        ((EditText) v).setText(text);
        settle(100);
    }

    /** The keyboard's done key in a text field. */
    public void done(String id) throws Exception {
        ((TextView) view(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle(500);
    }

    public void key(int code) throws Exception {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle(500);
    }

    public void menu(String id) throws Exception {
        shadowOf(top()).clickMenuItem(top().getResources().getIdentifier(id, "id", top().getPackageName()));
        settle(500);
    }

    /** Taps a preference of the settings screen shown. */
    public void pref(String key) throws Exception {
        PreferenceActivity pa = (PreferenceActivity) top();
        ListAdapter a = pa.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i) == pa.findPreference(key)) {
                pa.getPreferenceScreen().onItemClick(null, null, i, 0);
                settle(500);
                return;
            }
        }
        throw new IllegalArgumentException("no preference " + key);
    }

    private String[] names() {
        return permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    }

    /** Answers the permission dialog: allow, or deny. */
    public void answerPermissions(boolean allow) throws Exception {
        if (permissionRequest == null) throw new IllegalStateException("no permission dialog is open");
        String[] names = names();
        int[] results = new int[names.length];
        if (allow) shadowOf(app).grantPermissions(names);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        Intent request = permissionRequest;
        permissionRequest = null;
        shadowOf(top()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        stack.peek().resume().windowFocusChanged(true);
        settle(500);
    }

    /** The app's dialog on the screen, or null. */
    public android.app.AlertDialog dialog() {
        android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Picks the item or presses the button of the dialog shown that reads text. */
    public void choose(String text) throws Exception {
        android.app.AlertDialog d = dialog();
        if (d == null) throw new IllegalStateException("no dialog is open");
        CharSequence[] items = d.getListView() != null ? shadowOf(d).getItems() : null;
        for (int i = 0; items != null && i < items.length; i++) {
            if (items[i].toString().equals(text)) {
                shadowOf(d).clickOnItem(i);
                settle(500);
                return;
            }
        }
        for (int which : new int[] {android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE,
                android.content.DialogInterface.BUTTON_NEUTRAL}) {
            android.widget.Button b = d.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE && b.getText().toString().equals(text)) {
                b.performClick();
                settle(500);
                return;
            }
        }
        throw new IllegalArgumentException("the dialog has no " + text);
    }

    /** What the screen shows: the activity, and the visible views with their ids and texts. */
    public String screen() {
        StringBuilder s = new StringBuilder(events);
        events.setLength(0);
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications())
            s.append("  notification ").append(n.getId()).append(": ").append(n.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TITLE))
                    .append(" / ").append(n.getNotification().extras.getCharSequence(android.app.Notification.EXTRA_TEXT)).append('\n');
        Activity a = top();
        s.append(a.getClass().getSimpleName()).append(a.isFinishing() ? " (finishing)" : "").append('\n');
        print(a.getWindow().getDecorView(), s);
        if (a instanceof PreferenceActivity && ((PreferenceActivity) a).getPreferenceScreen() != null) {
            ListAdapter pa = ((PreferenceActivity) a).getPreferenceScreen().getRootAdapter();
            for (int i = 0; i < pa.getCount(); i++) {
                Preference p = (Preference) pa.getItem(i);
                s.append("  pref ").append(p.getKey()).append(" \"").append(p.getTitle()).append('"')
                        .append(p.getSummary() != null ? " \"" + p.getSummary().toString().replace("\n", "\\n") + "\"" : "")
                        .append(p instanceof android.preference.TwoStatePreference ? (((android.preference.TwoStatePreference) p).isChecked() ? " [on]" : " [off]") : "")
                        .append(p.isEnabled() ? "" : " (disabled)").append('\n');
            }
        }
        android.app.AlertDialog d = dialog();
        if (d != null) {
            org.robolectric.shadows.ShadowAlertDialog sd = shadowOf(d);
            s.append("  dialog \"").append(sd.getTitle()).append('"').append(sd.getMessage() != null ? " \"" + sd.getMessage() + "\"" : "").append('\n');
            if (d.getListView() != null) for (CharSequence item : sd.getItems()) s.append("    item \"").append(item).append("\"\n");
            for (int which : new int[] {android.content.DialogInterface.BUTTON_POSITIVE, android.content.DialogInterface.BUTTON_NEGATIVE,
                    android.content.DialogInterface.BUTTON_NEUTRAL}) {
                android.widget.Button b = d.getButton(which);
                if (b != null && b.getVisibility() == View.VISIBLE) s.append("    button \"").append(b.getText()).append("\"\n");
            }
        }
        return s.toString();
    }

    private static void print(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE || (v.getWidth() > 0 && !v.getGlobalVisibleRect(new android.graphics.Rect()))) return;
        String id = v.getId() == android.R.id.list ? "list"
                : v.getId() != View.NO_ID && v.getId() > 0x7f000000 ? v.getResources().getResourceEntryName(v.getId()) : null;
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
        if (v instanceof EditText && text.isEmpty() && ((EditText) v).getHint() != null) text = "hint: " + ((EditText) v).getHint();
        if (id != null || (text != null && !text.isEmpty())) {
            s.append("  ").append(id != null ? id : "-").append(' ').append(v.getClass().getSimpleName())
                    .append(text != null ? " \"" + text.replace("\n", "\\n") + "\"" : "")
                    .append(v instanceof CompoundButton ? (((CompoundButton) v).isChecked() ? " [on]" : " [off]") : "").append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), s);
    }

    /** Draws the screen into a PNG file (native graphics only). */
    public void png(File f) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
