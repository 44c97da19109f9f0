package com.elronix.softphonelib;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimerTask;

/*
	Main activity for softphone
	Surface for main functionality
	DTMF key pad
*/

public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    public static Handler mHandler = null;

    /**
     * iLastDisplay is kept static so the display can be repainted after touch wake.
     */
    public static int iLastDisplay = -1; // will hold the display code to paint after touchwake
    public static int displayHeight = 0;
    public static ArrayList<RecentCall> recentCalls = null;
    public static ArrayList<RecentCall> recentActCalls = null;
    public static ArrayList<grpDevices> grpdevices = null;
    public static ArrayList<grpMembers> grpmembers = null;
    /**
     * States used here: 0 means provisioning, 2 and 3 are only tested, 4 means provisioned with
     * permissions pending, and 5 means provisioned with all permissions.
     */
    public static int iConnectionState = 0; // 0 show pairing other wise draw main menu
    public AsYouTypeFormatter aytf = null;
    public static int iLastView = -1; // will hold the last view, not restore if is not together with iLastDisplay
    public static boolean bSamsung = false;
    public static boolean bLoudspeaker = false;
    static SoftphoneDialog softphoneActDialog = null;
    public static String sDialStr = null;
    private static SpeedDialHelper dbHelper; // for the dbase
    private static SQLiteDatabase database = null;
    private Context context;
    public static PowerManager.WakeLock wakeWl = null;
    public static PowerManager.WakeLock wake2Wl = null;
    /**
     * wakeWlType 2 means a call woke the screen. In state 5 it keeps the calling_waiting screen.
     */
    public static int wakeWlType = 0; // 0 none, 1 by pin wake screen, 2 by call
    static PowerManager pm = null;
    private SensorManager mSensorManager;
    public static AppStates apps = null;
    public static int memoryClass = 0;
    /**
     * memoryLimit is compared with getMemoryClass(), which is in megabytes.
     */
    public static int memoryLimit = 148; // change this to set the memory for using high density images
    private SoftPhoneApplication app;
    private static int vcode = 3333;
    private Sensor mProximity;

    private static boolean bKeyboardOpened;
    private static boolean bWebView;
    public static CommandBuffer commandBuffer;
    private static GestureDetector gestureDetector;
    /**
     * iInstances is static and counts completed initialisations, so it survives recreation of the
     * activity.
     */
    private static int iInstances;
    public static SoftPhoneActivity softphoneActivity = null;

    // preloaded profile images
    public static RoundedImageView rivBlank0;
    public static RoundedImageView rivBlank1;
    public static RoundedImageView rivBlank2;
    public static RoundedImageView rivBlank3;
    public static RoundedImageView rivBlank4;
    public static RoundedImageView rivBlank5;
    public static RoundedImageView rivBlank6;
    public static RoundedImageView rivBlankGr;
    public static RoundedImageView rivBlankS;
    public static RoundedImageView rivBlankSk;
    public static int rivNum = 6;
    public static RoundedImageView rivRound;

    public static TimerTask timerTask1;
    public static TimerTask timerTask10;
    public static TimerTask timerTask11;
    public static TimerTask timerTask12;
    private static TimerTask timerTask2;
    public static TimerTask timerTask4;
    private static TimerTask timerTask7;
    public static TimerTask timerTask8;
    private static TimerTask timerTask9;

    static SoftphoneApi softphoneApiDialog = null;

    /**
     * The command is sent as two bytes, 'c' followed by the command cast to a byte. Only the low 8
     * bits survive, so 200 arrives as -56 and 256 arrives as 0.
     */
    public class SoftphoneApi {
        void doCommand(int command) {
            PackageManager pm;
            pm = context.getPackageManager();
            if (SoftPhoneApplication.bLog2) {
                Log.e("SoftPhoneActivity", "doCommand " + command);
            }
            byte[] buffer = new byte[2];
            buffer[0] = 'c';
            buffer[1] = (byte) command;
            sendApiCommand(buffer);
        }
    }

    // attach the dialog and retry starting the phone service until it succeeds
    private class TimerTask9 extends TimerTask {
        @Override
        public void run() {
            if (softphoneActDialog != null && softphoneActivity != null) {
                softphoneActDialog.setDialogActivity(softphoneActivity);
            }
            if ((!SoftPhoneApplication.getAppContext().startPhoneService()
                    || softphoneActDialog == null || softphoneActivity == null)
                    && mHandler != null && timerTask9 != null) {
                // Removing pending copies before posting keeps at most one instance of the task
                // queued, however often it is rescheduled.
                mHandler.removeCallbacks(timerTask9);
                mHandler.postDelayed(timerTask9, 500);
            }
        }
    }

    /**
     * TimerTask7 has no UI-thread hop. It is posted to mHandler, so it already runs on the main
     * thread.
     */
    private class TimerTask7 extends TimerTask {
        @Override
        public void run() {
            changeDisplay(R.layout.exiting);
        }
    }

    private class TimerTask4 extends TimerTask {
        @Override
        public void run() {
            // This hop moves the work to the UI thread, so the task also works when it runs off
            // the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    timerChangeDisplay();
                }
            });
        }
    }

    private class TimerTask10 extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doBars();
                }
            });
        }
    }

    private class TimerTask1 extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doDisplay(true);
                    // The flag is cleared before notifying, so one user change causes one refresh.
                    // bRefreshUsers must be set before notifyDataSetChanged so the adapter sees it
                    // during that refresh.
                    if (SoftphoneDialog.bUsersChange && vAdapter != null) {
                        SoftphoneDialog.bUsersChange = false;
                        ViewPagerAdapter.bRefreshUsers = true;
                        vAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("SoftPhoneActivity", "onCreate");

        context = getApplicationContext();
        pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // The launch intent goes through the same handler as later intents, before the layout is
        // chosen.
        onNewIntent(this.getIntent());

        if (Build.VERSION.SDK_INT >= 21) {
            Window window = this.getWindow();

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setStatusBarColor(getResources().getColor(R.color.color_primary_dark));

            // FLAG_TURN_SCREEN_ON is added only above SDK 23.
            if (Build.VERSION.SDK_INT > 23)
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }


        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        memoryClass = am.getMemoryClass();
        DBG_LOG("memoryClass: " + memoryClass + "M (" + memoryLimit + "M lim)");
        Log.e("onCreate", "memoryClass: " + memoryClass + "M (" + memoryLimit + "M lim)");

        PackageManager pm;
        app = (SoftPhoneApplication) SoftPhoneApplication.getAppContext();

        softphoneActivity = this;
        app.setActivity(softphoneActivity);
        if (iInstances > 0) {
            Log.e("SoftPhoneActivity", "iInstances " + iInstances);
            DBG_LOG("iInstances " + iInstances);
        }
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        Display display;
        WindowManager wm;
        // Portrait is requested before the display height is read, so displayHeight reflects the
        // display size at that moment.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        display = wm.getDefaultDisplay();
        displayHeight = display.getHeight();

        if (android.os.Build.MANUFACTURER.equals("samsung")) {
            Log.e("SoftPhoneActivity", "Samsung Device");
            DBG_LOG("Samsung Device");
            bSamsung = true;
            // On Samsung before SDK 29, agcId is read with a default of true and written back, so
            // the key is stored as true on first run. The manufacturer match is exact and
            // case-sensitive.
            if (Build.VERSION.SDK_INT < 29) {
                // persist the automatic gain control setting
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
                boolean bGainControl = settings.getBoolean("agcId", true);

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("agcId", bGainControl);
                editor.apply();
            }

        }

        // setup provisioning or call services and init softphone
        String s = app.getIpAddr1();
        // A null or empty first IP address means the app is not provisioned, and iConnectionState
        // keeps its current value. Each wake lock is set to null even when release throws, so it
        // is never released twice.
        if (s == null || s.length() == 0) {
            // not provisioned yet, release locks
            breakKeyguard(0);

            if (SoftPhoneApplication.powerWl != null) {
                try {
                    SoftPhoneApplication.powerWl.release();
                } catch (Throwable th) {
                    Log.e("SoftPhoneActivity", "Release powerup wakelock exception");
                    DBG_LOG("Release powerup wakelock exception");
                }
                SoftPhoneApplication.powerWl = null;
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
                    DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")");
                    Log.e("SoftPhoneActivity", "Release powerWl timer 3");
                    DBG_LOG("Release powerWl timer 3");
                }
            }
            if (wakeWl != null) {
                try {
                    wakeWl.release();
                } catch (Throwable th) {
                    Log.e("SoftPhoneActivity", "Release wakeWl wakelock exception");
                    DBG_LOG("Release wakeWl wakelock exception");
                }
                wakeWl = null;
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", "Release wakeWl timer 3");
                    DBG_LOG("Release wakeWl timer 3");
                }
            }

            if (wake2Wl != null) {
                try {
                    wake2Wl.release();
                } catch (Throwable th) {
                    Log.e("SoftPhoneActivity", "Release wake2Wl wakelock exception");
                    DBG_LOG("Release wake2Wl wakelock exception");
                }
                wake2Wl = null;
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", "Release wake2Wl timer 3");
                    DBG_LOG("Release wake2Wl timer 3");
                }
            }
        } else
            iConnectionState = 4;

        // Permissions are asked for one at a time with request codes 1005, 1006 and 1007. Only the
        // first missing one is requested per onCreate. The state stays 4 until all three are
        // granted.
        if (iConnectionState == 4) { // a provisioned version, check needed permissions
            if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                    android.Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{android.Manifest.permission.READ_CONTACTS},
                        1005);

            } else if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                    android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{android.Manifest.permission.RECORD_AUDIO},
                        1006);

            } else if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                    android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{android.Manifest.permission.READ_PHONE_STATE},
                        1007);

            } else {
                // The telephony call state is mapped to callState: 1 means off hook, 2 means
                // ringing, and any other value means idle (0).
                iConnectionState = 5; // it's ok provisioned and has all permissions
                int gsmBusy = 0;
                // check gsm call state
                if (SoftPhoneApplication.telephonyManager != null) {
                    gsmBusy = SoftPhoneApplication.telephonyManager.getCallState();
                    switch (gsmBusy) {
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            SoftPhoneApplication.callState = 1; // gsm phone is off hook
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            SoftPhoneApplication.callState = 2; // gsm phone is ringing
                            break;
                        default:
                            SoftPhoneApplication.callState = 0; // gsm phone is idle default
                            break;
                    }
                    SoftPhoneApplication.simState = SoftPhoneApplication.telephonyManager.getSimState();
                }
            }
        }

        if (iConnectionState == 5) { // install ok
            // The iLastView check avoids inflating the same layout again when the activity is
            // recreated.
            if (iLastView != R.layout.white_main_keypad) {
                setContentView(R.layout.white_main_keypad);
                iLastView = R.layout.white_main_keypad;
            }
        } else if (iConnectionState == 4) { // permissions still pending
            if (iLastView != R.layout.calling_waiting) {
                // The low-memory layout is used when memoryClass is below memoryLimit, for example
                // 128 MB against 148 MB. iLastView records calling_waiting for both variants, so
                // later checks treat them as the same view.
                if (memoryClass >= memoryLimit)
                    setContentView(R.layout.calling_waiting);
                else
                    setContentView(R.layout.calling_waiting_lowmem);
                iLastView = R.layout.calling_waiting;
            }
            iLastDisplay = R.layout.calling_waiting;
        }
        if (SoftPhoneApplication.bLog) {
            Time tme = new Time(Time.getCurrentTimezone());
            tme.setToNow();
            String cT = tme.format("%c");
            DBG_LOG("onCreate Act  " + cT);
            Log.e("SoftPhoneActivity", "onCreate Act  " + cT);
        }
        DBG_LOG("android " + Build.VERSION.RELEASE);
        DBG_LOG("android sdk " + Build.VERSION.SDK_INT);
        DBG_LOG("brand " + Build.MANUFACTURER);
        DBG_LOG("model " + Build.MODEL);
        DBG_LOG("dev " + Build.DEVICE);

        pm = context.getPackageManager();

        try {
            // Flag 1 is GET_ACTIVITIES. vcode keeps its current value (3333 by default) when no
            // info is returned.
            PackageInfo info = pm.getPackageInfo(getPackageName(), 1);
            if (info != null)
                vcode = info.versionCode;
            DBG_LOG("softphone version " + vcode + " vname " + info.versionName);

            Log.e("SoftPhoneActivity", "softphone version " + vcode + " vname " + info.versionName);
            app.setAppVersion(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            DBG_LOG("softphone NameNotFoundException");
        }

        // Without a web view, state 3 is treated like state 4, the pending-permissions state.
        if (!bWebView && iConnectionState == 3) {
            iConnectionState = 4;
        }

        if (!bWebView) {
            // States 2 and 4 skip this block. State 0 shows provisioning, and every other state
            // wires up the main view. In state 5, a call wake (wakeWlType 2) or a pending dial
            // string switches to calling_waiting after the main elements are set.
            if (iConnectionState != 2 && iConnectionState != 4) {
                if (iConnectionState == 0) { // present provisioning
                    if (iLastView != R.layout.provisioning) {
                        setContentView(R.layout.provisioning);
                        iLastView = R.layout.provisioning;
                    }
                    setPairViewElements();
                } else { // present main menu screen
                    // get all the views
                    setMainViewElements();
                    if (iConnectionState == 5 && (wakeWlType == 2 || sDialStr != null)) { // stay on the calling waiting screen
                        if (iLastView != R.layout.calling_waiting) {
                            if (memoryClass >= memoryLimit)
                                setContentView(R.layout.calling_waiting);
                            else
                                setContentView(R.layout.calling_waiting_lowmem);
                            iLastView = R.layout.calling_waiting;
                        }
                        iLastDisplay = R.layout.calling_waiting;
                    }
                }
            }

        }
        int doInit = 0;

        gestureDetector = new GestureDetector(this);

        // Every creation after the first returns here. The handler, timers, command buffer,
        // database, cached images, keyboard listener and formatter are therefore built only once
        // per process, because iInstances is static. The gesture detector above and the layout
        // choice are still redone on every creation.
        if (iInstances > 0) {
            // launched before, do not proceed the init code
            DBG_LOG("iInstances " + iInstances);
            return;
        }

        // doInit is 0 only on Lollipop or later, with no running service and registration_debug
        // equal to 0. On older SDKs it is always 1. A value of 0 takes the keyguard path and the
        // service start retry. Any other value releases the power-up wake lock and shows the
        // exiting screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            softphoneApiDialog = new SoftphoneApi();
            Log.e("SoftPhoneActivity", "softphoneApiDialog init");

            doInit = 0;
        } else
            doInit = 1;

        // Because of the early return above, iInstances is always 0 at this point. The effective
        // test is whether the phone service is already running.
        if (iInstances == 0 && isMyServiceRunning(SoftPhoneService.class))
            doInit = 1;

        if (SoftPhoneApplication.registration_debug != 0)
            doInit = 1;

        if (doInit == 0) {
            if (SoftPhoneApplication.powerWl != null) {
                Window window = this.getWindow();
                KeyguardManager myKeyManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (myKeyManager.isKeyguardLocked()) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                    window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                }
            }
        } else {
            if (SoftPhoneApplication.powerWl != null) {
                try {
                    SoftPhoneApplication.powerWl.release();
                } catch (Throwable th) {
                    Log.e("SoftPhoneActivity", "Release powerup wakelock exception Act");
                }
                SoftPhoneApplication.powerWl = null;
                if (SoftPhoneApplication.bLog) {
                    Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
                    DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")");
                    Log.e("SoftPhoneActivity", "Release powerWl Act");
                    DBG_LOG("Release powerWl Act");
                }
            }
            timerTask7 = new TimerTask7();
        }

        bLoudspeaker = false;

        // This handler is created on the main thread, so every task posted to it runs there. It
        // must exist before the postDelayed calls below. Until then it is null, and callers must
        // check it.
        mHandler = new Handler();

        timerTask1 = new TimerTask1();
        timerTask2 = new TimerTask2();
        timerTask4 = new TimerTask4();
        timerTask8 = new TimerTask8();
        timerTask9 = new TimerTask9();
        timerTask10 = new TimerTask10();
        timerTask11 = new TimerTask11();
        timerTask12 = new TimerTask12();

        // The counter is raised only after the handler and all timer tasks exist. Every later
        // onCreate relies on those static objects when it returns early.
        iInstances++;
        commandBuffer = new CommandBuffer();
        if (softphoneActDialog != null) {
            if (SoftPhoneApplication.bLog) {
                Log.e("SoftPhoneActivity", "SET dialog in onCreate Act");
                DBG_LOG("SET dialog in onCreate Act");
            }
            softphoneActDialog.setDialogActivity(this);
        } else if (SoftPhoneApplication.bLog) {
            Log.e("SoftPhoneActivity", "dialog null in onCreate Act");
            DBG_LOG("dialog null in onCreate Act");
        }

        // Removing each task before posting it prevents duplicate delayed runs. timerTask2 fires
        // after 8 s and timerTask7 after 0.5 s.
        if (doInit != 0) { // if service is running only show init for a while
            if (mHandler != null && timerTask2 != null) {
                mHandler.removeCallbacks(timerTask2);
                mHandler.postDelayed(timerTask2, 8000); // 8 secs
            }
            if (mHandler != null && timerTask7 != null) {
                mHandler.removeCallbacks(timerTask7);
                mHandler.postDelayed(timerTask7, 500); // show the exiting screen in half sec
            }

        } else
        if (mHandler != null && timerTask9 != null) {
            mHandler.removeCallbacks(timerTask9);
            mHandler.postDelayed(timerTask9, 500); // retry the service start in half sec
        }


        // These lists are static and are created only when null, so their contents survive the
        // activity being recreated.
        if (recentCalls == null) {
            recentCalls = new ArrayList<RecentCall>();
        }

        if (recentActCalls == null) {
            recentActCalls = new ArrayList<RecentCall>();
        }

        if (grpdevices == null) {
            grpdevices = new ArrayList<grpDevices>();
        }

        if (grpmembers == null) {
            grpmembers = new ArrayList<grpMembers>();
        }

        if (apps == null) {
            apps = new AppStates();
        }

        // mProfile is a final local set to a constant, so it can serve as a case label.
        final int mProfile = 0;

        // rivBlank0 stands in for the whole cached set, so every image is built together or not at
        // all. The loop is inclusive, so rivNum 6 gives seven passes (0 to 6). Any index above 6
        // falls into the default case and rebuilds rivBlank6.
        if (rivBlank0 == null) {
            for (int ix = 0; ix <= rivNum; ++ix) {
                // preloaded profile images to save a little time later
                Drawable mDrawable = null;
                switch (ix) {
                    case mProfile:
                        mDrawable = softphoneActivity.getResources().getDrawable(R.drawable.profile0);

                        // The cached static views are built from the application context rather
                        // than from this activity.
                        rivBlank0 = new RoundedImageView(SoftPhoneApplication.getAppContext());

                        rivBlank0.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank0.setCornerRadius(10.0f);

                        // Set the border thickness and color
                        rivBlank0.setBorderWidth(0.0f);
                        rivBlank0.setBorderColor(Color.DKGRAY);

                        // Don't forget this, otherwise the background can black.
                        rivBlank0.mutateBackground(true);

                        // Apply the drawable.
                        rivBlank0.setImageDrawable(mDrawable);

                        // Set the oval property
                        rivBlank0.setOval(true);
                        break;
                    case 1:
                        mDrawable = softphoneActivity.getResources().getDrawable(R.drawable.profile1);
                        rivBlank1 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank1.setCornerRadius(10.0f);

                        rivBlank1.setBorderWidth(0.0f);
                        rivBlank1.setBorderColor(Color.DKGRAY);
                        rivBlank1.mutateBackground(true);
                        rivBlank1.setImageDrawable(mDrawable);
                        rivBlank1.setOval(true);
                        break;
                    case 2:
                        mDrawable = softphoneActivity.getResources().getDrawable(R.drawable.profile2);
                        rivBlank2 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank2.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank2.setCornerRadius(10.0f);
                        rivBlank2.setBorderWidth(0.0f);
                        rivBlank2.setBorderColor(Color.DKGRAY);
                        rivBlank2.mutateBackground(true);
                        rivBlank2.setImageDrawable(mDrawable);
                        rivBlank2.setOval(true);
                        break;
                    case 3:
                        mDrawable = softphoneActivity.getResources().getDrawable(R.drawable.profile3);
                        rivBlank3 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank3.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank3.setCornerRadius(10.0f);
                        rivBlank3.setBorderWidth(0.0f);
                        rivBlank3.setBorderColor(Color.DKGRAY);
                        rivBlank3.mutateBackground(true);
                        rivBlank3.setImageDrawable(mDrawable);
                        rivBlank3.setOval(true);
                        break;
                    case 4:
                        mDrawable = softphoneActivity.getResources().getDrawable(R.drawable.profile4);
                        rivBlank4 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank4.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank4.setCornerRadius(10.0f);
                        rivBlank4.setBorderWidth(0.0f);
                        rivBlank4.setBorderColor(Color.DKGRAY);
                        rivBlank4.mutateBackground(true);
                        rivBlank4.setImageDrawable(mDrawable);
                        rivBlank4.setOval(true);
                        break;
                    case 5:
                        mDrawable = softphoneActivity.getResources().getDrawable(R.drawable.profile5);
                        rivBlank5 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank5.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank5.setCornerRadius(10.0f);
                        rivBlank5.setBorderWidth(0.0f);
                        rivBlank5.setBorderColor(Color.DKGRAY);
                        rivBlank5.mutateBackground(true);
                        rivBlank5.setImageDrawable(mDrawable);
                        rivBlank5.setOval(true);
                        break;
                    default:
                    case 6:
                        mDrawable = softphoneActivity.getResources().getDrawable(R.drawable.profile6);
                        rivBlank6 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        rivBlank6.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        rivBlank6.setCornerRadius(10.0f);
                        rivBlank6.setBorderWidth(0.0f);
                        rivBlank6.setBorderColor(Color.DKGRAY);
                        rivBlank6.mutateBackground(true);
                        rivBlank6.setImageDrawable(mDrawable);
                        rivBlank6.setOval(true);
                        break;
                }
            }

            Drawable mDrawable = softphoneActivity.getResources().getDrawable(R.drawable.round);
            rivRound = new RoundedImageView(SoftPhoneApplication.getAppContext());
            rivRound.setScaleType(ImageView.ScaleType.CENTER_CROP);
            rivRound.setCornerRadius(10.0f);
            rivRound.setBorderWidth(0.0f);
            rivRound.setBorderColor(Color.DKGRAY);
            rivRound.mutateBackground(true);
            rivRound.setImageDrawable(mDrawable);
            rivRound.setOval(true);

            mDrawable = softphoneActivity.getResources().getDrawable(R.drawable.profiles);
            rivBlankS = new RoundedImageView(SoftPhoneApplication.getAppContext());
            rivBlankS.setScaleType(ImageView.ScaleType.CENTER_CROP);
            rivBlankS.setCornerRadius(10.0f);
            rivBlankS.setBorderWidth(0.0f);
            rivBlankS.setBorderColor(Color.DKGRAY);
            rivBlankS.mutateBackground(true);
            rivBlankS.setImageDrawable(mDrawable);
            rivBlankS.setOval(true);
            mDrawable = softphoneActivity.getResources().getDrawable(R.drawable.profilegr);
            rivBlankGr = new RoundedImageView(SoftPhoneApplication.getAppContext());
            rivBlankGr.setScaleType(ImageView.ScaleType.CENTER_CROP);
            rivBlankGr.setCornerRadius(10.0f);
            rivBlankGr.setBorderWidth(0.0f);
            rivBlankGr.setBorderColor(Color.DKGRAY);
            rivBlankGr.mutateBackground(true);
            rivBlankGr.setImageDrawable(mDrawable);
            rivBlankGr.setOval(true);
            mDrawable = softphoneActivity.getResources().getDrawable(R.drawable.profilesk);
            rivBlankSk = new RoundedImageView(SoftPhoneApplication.getAppContext());
            rivBlankSk.setScaleType(ImageView.ScaleType.CENTER_CROP);
            rivBlankSk.setCornerRadius(10.0f);
            rivBlankSk.setBorderWidth(0.0f);
            rivBlankSk.setBorderColor(Color.DKGRAY);
            rivBlankSk.mutateBackground(true);
            rivBlankSk.setImageDrawable(mDrawable);
            rivBlankSk.setOval(true);
        }

        // The database helper and writable database are opened once per process, on the first full
        // initialisation.
        dbHelper = new SpeedDialHelper(context); // open the database
        database = dbHelper.getWritableDatabase();

        /*
            Check if the virtual keyboard is opened or closed for the attached handler.
         */
        final View rootView;
        // The listener is attached only when the main layout was chosen, because the other layouts
        // may lack mainLayout.
        if (!bWebView && iConnectionState != 2 && iConnectionState != 4) {
            rootView = findViewById(R.id.mainLayout);
            if (rootView != null) {
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        final View rootViewFromLambda = findViewById(R.id.mainLayout);
                        if (rootViewFromLambda != null) {
                            Rect r = new Rect();
                            rootViewFromLambda.getWindowVisibleDisplayFrame(r);
                            int screenHeight = rootViewFromLambda.getRootView().getHeight();

                            // r.bottom is the position above soft keypad
                            // or device button.
                            // If keypad is shown, the r.bottom is smaller
                            // than that before.
                            int keypadHeight = screenHeight - r.bottom;

                            // The keyboard counts as open when the hidden part exceeds 15% of the
                            // root height. With a screen of 2000 and r.bottom of 1600, 400 is more
                            // than 300, so it is open. A 100-pixel button bar stays below the
                            // threshold and reads as closed.
                            if (keypadHeight > screenHeight * 0.15) {
                                // keyboard is opened
                                bKeyboardOpened = true;
                            } else {
                                // keyboard is closed
                                bKeyboardOpened = false;
                            }
                        }
                    }
                });
            }
        }

        // The formatter uses the default locale's country. If creation fails, aytf stays null.
        if (aytf == null) {
            try {
                String countryCode = Locale.getDefault().getCountry();
                PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
                aytf = phoneUtil.getAsYouTypeFormatter(countryCode);
            } catch (Throwable th) {
                Log.e("SoftPhoneActivity", "ayft fail");
                DBG_LOG("ayft fail");
            }
        }

    }

}
