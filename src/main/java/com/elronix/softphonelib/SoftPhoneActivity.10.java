package com.elronix.softphonelib;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.util.TimerTask;

/**
 * Main softphone screen. Most state is static and shared with other classes, and view lookups go
 * through the static softphoneActivity rather than this, so softphoneActivity must point at the
 * live instance whenever these handlers run.
 */
public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Wraps a single-byte command into the packet format passed to sendApiCommand.
     */
    public class SoftphoneApi {

        void doCommand(int command) {
            context.getPackageManager();

            if (SoftPhoneApplication.bLog2)
                Log.e("SoftPhoneActivity", "doCommand " + command);
            // Two-byte packet: type 99, then the command. The cast keeps only the low 8 bits, so
            // commands above 127 are sent as negative bytes (for example, 200 is sent as -56) and
            // values above 255 wrap around.
            byte[] command_pkt = {
                    99,		// Command type
                    (byte) command
            };
            sendApiCommand(command_pkt);
        }

    }

    public static int iConnectionState=0;
    public static int iStartupVoicemail;
    public static boolean bStartupRecents;
    public static String sessionUrl = null;
    public  static AppStates apps = null;
    public static String sDialStr;

    public static Handler mHandler=null;
    private static TimerTask timerTask2 = null;
    /**
     * Holds a layout id, or -1 before any display has been chosen. It is compared against
     * R.layout.calling_waiting when a call event arrives.
     */
    public static int iLastDisplay = -1;
    /**
     * Holds the layout id last passed to setContentView, or -1 if none yet. The guards below check
     * it so a layout is not inflated again, which would replace the current views and their
     * listeners.
     */
    public static int iLastView = -1;
    public static SoftPhoneActivity softphoneActivity = null;
    static SoftphoneApi softphoneApiDialog;
    public static int wakeWlType = 0;
    /**
     * Lowered to 3 by incoming-call events when wakeWlType is 2 and the count is above 3.
     */
    public static int wakeWlCount = 5;



    private Context context;


    /**
     * Pull-to-refresh asks for a missed-call check, then hides the spinner after 2 s no matter
     * what the check does.
     */
    @Override
    public void onRefresh() {
        SoftPhoneApplication.bCheckMissedCalls = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run()
            {
                // The lookup happens when the timer fires. By then the layout may have been
                // swapped for one without swiperefresh, in which case findViewById returns null.
                SwipeRefreshLayout mSwipeRefreshLayout = softphoneActivity.findViewById(R.id.swiperefresh);
                if (mSwipeRefreshLayout != null){
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        }, 2000);
    }

    /**
     * Permissions are requested in a fixed chain: contacts, then audio, then phone state. A grant
     * moves on to the next missing permission. Once all three are held, the state becomes 5 and
     * the keypad is shown. Codes 100x are the first request and 200x the single retry for the same
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(SoftPhoneApplication.bLog)
        {
            switch (requestCode) {
                case 1005:
                    DBG_LOG("perm CONTACTS_REQ1");
                    Log.e("SoftPhoneActivity", "perm CONTACTS_REQ1");
                    break;
                case 1006:
                    DBG_LOG("perm AUDIO_REQ1");
                    Log.e("SoftPhoneActivity", "perm AUDIO_REQ1");
                    break;
                case 1007:
                    DBG_LOG("perm PHONE_REQ1");
                    Log.e("SoftPhoneActivity", "perm PHONE_REQ1");
                    break;

                case 2005:
                    DBG_LOG("perm CONTACTS_REQ2");
                    Log.e("SoftPhoneActivity", "perm CONTACTS_REQ2");
                    break;
                case 2006:
                    DBG_LOG("perm AUDIO_REQ2");
                    Log.e("SoftPhoneActivity", "perm AUDIO_REQ2");
                    break;
                case 2007:
                    DBG_LOG("perm PHONE_REQ2");
                    Log.e("SoftPhoneActivity", "perm PHONE_REQ2");
                    break;

                default:
                    DBG_LOG("perm Unknown " + requestCode);
                    Log.e("SoftPhoneActivity", "perm Unknown " + requestCode);
                    break;
            }
        }
        // Every path that does not return falls through to the settings screen. This covers three
        // cases: a denial on the retry code with no rationale, a result that is neither granted
        // nor denied, and an empty grantResults (an interrupted request).
        switch(requestCode)
        {
            case 1005:
            case 2005:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Contacts permission granted, check audio permission next
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.RECORD_AUDIO}, 1006);

                    }
                    else
                    {
                        // Audio permission granted, check phone permission next
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this,
                                    new String[] {Manifest.permission.READ_PHONE_STATE}, 1007);

                        }
                        else
                        {
                            // Perms OK
                            iConnectionState = 5;
                            if (iLastView != R.layout.white_main_keypad) {
                                setContentView(R.layout.white_main_keypad);
                                iLastView = R.layout.white_main_keypad;
                            }
                            setMainViewElements();
                        }
                    }
                    return;
                }
                else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Permission denied - explain why the permission is needed
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale( this,
                            Manifest.permission.READ_CONTACTS);
                    // The rationale screen is used only when the system says an explanation should
                    // be shown. Otherwise a first-code denial is retried once as 2005, and a 2005
                    // denial ends on the settings screen.
                    if (showRationale==true)
                    {
                        // Contacts permission not granted
                        if(iLastView != R.layout.permissions) {
                            setContentView(R.layout.permissions);
                            iLastView = R.layout.permissions;
                        }
                        TextView textView = softphoneActivity.findViewById(R.id.text1);
                        textView.setText(getResources().getString(R.string.perm1_txt1));
                        textView = softphoneActivity.findViewById(R.id.text2);
                        textView.setText(getResources().getString(R.string.perm1_txt2));
                        textView = softphoneActivity.findViewById(R.id.text3);
                        textView.setText(getResources().getString(R.string.perm1_txt3));
                        textView = softphoneActivity.findViewById(R.id.text4);
                        textView.setText(getResources().getString(R.string.perm1_txt4));
                        textView = softphoneActivity.findViewById(R.id.text5);
                        textView.setText(getResources().getString(R.string.perm1_txt5));
                        Button Button = softphoneActivity.findViewById(R.id.exitButton);
                        Button.setOnClickListener(softphoneActivity);
                        // removeCallbacks comes first so at most one run of timerTask2 is pending,
                        // and it restarts the 30 s delay instead of adding a second run.
                        if(mHandler != null && timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 30000);
                        }
                        return;
                    }
                    else if(requestCode==1005)
                    {
                        // Ask once more with the second request code
                        ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.READ_CONTACTS}, 2005);
                        return;
                    }
                }
            }

            break;

            case 1006:
            case 2006:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Audio permission granted, check phone permission next
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.READ_PHONE_STATE},
                                1007);

                    }
                    else
                    {
                        iConnectionState = 5;
                        if (iLastView != R.layout.white_main_keypad) {
                            setContentView(R.layout.white_main_keypad);
                            iLastView = R.layout.white_main_keypad;
                        }
                        setMainViewElements();
                    }
                    return;
                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // The rationale check is for RECORD_AUDIO here. Each case checks only the
                    // permission that request covered.
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale( this,
                            Manifest.permission.RECORD_AUDIO );
                    if (showRationale==true)
                    {
                        // Audio permission not granted
                        if(iLastView != R.layout.permissions) {
                            setContentView(R.layout.permissions);
                            iLastView = R.layout.permissions;
                        }
                        TextView textView = softphoneActivity.findViewById(R.id.text1);
                        textView.setText(getResources().getString(R.string.perm1_txt1));
                        textView = softphoneActivity.findViewById(R.id.text2);
                        textView.setText(getResources().getString(R.string.perm1_txt2));
                        textView = softphoneActivity.findViewById(R.id.text3);
                        textView.setText(getResources().getString(R.string.perm1_txt3));
                        textView = softphoneActivity.findViewById(R.id.text4);
                        textView.setText(getResources().getString(R.string.perm1_txt4));
                        textView = softphoneActivity.findViewById(R.id.text5);
                        textView.setText(getResources().getString(R.string.perm1_txt5));
                        Button Button = softphoneActivity.findViewById(R.id.exitButton);
                        Button.setOnClickListener(softphoneActivity);
                        if(mHandler != null && timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 30000);
                        }
                        return;
                    }
                    else if(requestCode==1006)
                    {
                        // Ask once more with the second request code
                        ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.RECORD_AUDIO}, 2006);
                        return;
                    }
                }
            }

            break;

            case 1007:
            case 2007:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    iConnectionState = 5;
                    if (iLastView != R.layout.white_main_keypad) {
                        setContentView(R.layout.white_main_keypad);
                        iLastView = R.layout.white_main_keypad;
                    }
                    setMainViewElements();
                    return;
                } else if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Permission denied - explain why the permission is needed
                    if (ActivityCompat.shouldShowRequestPermissionRationale( this,
                            Manifest.permission.READ_PHONE_STATE ) )
                    {
                        // Phone permission not granted
                        if(iLastView != R.layout.permissions) {
                            setContentView(R.layout.permissions);
                            iLastView = R.layout.permissions;
                        }
                        TextView textView = softphoneActivity.findViewById(R.id.text1);
                        textView.setText(getResources().getString(R.string.perm1_txt1));
                        textView = softphoneActivity.findViewById(R.id.text2);
                        textView.setText(getResources().getString(R.string.perm1_txt2));
                        textView = softphoneActivity.findViewById(R.id.text3);
                        textView.setText(getResources().getString(R.string.perm1_txt3));
                        textView = softphoneActivity.findViewById(R.id.text4);
                        textView.setText(getResources().getString(R.string.perm1_txt4));
                        textView = softphoneActivity.findViewById(R.id.text5);
                        textView.setText(getResources().getString(R.string.perm1_txt5));
                        Button Button = softphoneActivity.findViewById(R.id.exitButton);
                        Button.setOnClickListener(softphoneActivity);
                        if(mHandler != null && timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 30000);
                        }
                        return;
                    }
                    else if(requestCode==1007)
                    {
                        // Ask once more with the second request code
                        ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.READ_PHONE_STATE}, 2007);
                        return;
                    }
                }
            }

            break;

            // An unknown request code shows no screen. It only brings timerTask2 forward to run
            // 500 ms from now.
            default:
                Log.e("SoftPhoneActivity", "Invalid Permission Code in onRequestPermissionsResult");
                if(mHandler != null && timerTask2 != null) {
                    mHandler.removeCallbacks(timerTask2);
                    mHandler.postDelayed(timerTask2, 500);
                }
                return;
        }

        // Permission still missing - point the user to the settings
        if(iLastView != R.layout.permissions2) {
            setContentView(R.layout.permissions2);
            iLastView = R.layout.permissions2;
        }
        TextView textView = softphoneActivity.findViewById(R.id.text1);
        textView.setText(getResources().getString(R.string.perm2_txt1));
        textView = softphoneActivity.findViewById(R.id.text2);
        textView.setText(getResources().getString(R.string.perm2_txt2));
        Button Button = softphoneActivity.findViewById(R.id.settingsButton);
        Button.setOnClickListener(softphoneActivity);
        if(mHandler != null && timerTask2 != null) {
            mHandler.removeCallbacks(timerTask2);
            mHandler.postDelayed(timerTask2, 30000);
        }
    }

    /**
     * Handles deep links from the data URI first, then at most one extras action. The extras keys
     * are tested in a fixed else-if order, so an intent carrying several keys acts only on the
     * first match.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras;
        if (intent == null)
            return;

        String intentString = intent.getDataString();
        if(intentString != null)
        {
            // Any intent that has a data string counts as a liveness ping, whatever its scheme.
            SoftPhoneApplication.bPingedAlive = true;
            if(intentString.startsWith("dublineapp"))
            {
                sessionUrl = intentString.replace("dublineapp:/", SoftPhoneApplication.getAppContext().getBaseUrl());
                refreshWebView();
            }
            else if(intentString.startsWith("tel"))
            {
                // replace removes every "tel:" in the string. For example, "tel:5551234" gives
                // "5551234".
                String sDialStr2 = intentString.replace("tel:", "");
                sDialStr = new String(sDialStr2);
            }
            else if(intentString.startsWith("dubline:"))
            {
                String sDialStr2 = intentString.replace("dubline://", "");
                sDialStr = new String(sDialStr2);
            }
        }
        extras = intent.getExtras();
        if (extras != null) {

            if (extras.containsKey("MDS_MCNotif")) {
                Log.e("SoftPhoneActivity", "Firebase MC");
                DBG_LOG("Firebase MC");

                // The flag is set only when apps.GetAllStates(-1, 0) is true. If apps does not
                // exist yet, it is set unconditionally.
                if(apps != null)
                {
                    if(apps.GetAllStates(-1, 0) == true)
                        bStartupRecents = true;
                }
                else
                    bStartupRecents = true;
            }
            else if (extras.containsKey("MDS_VMNotif")) {
                Log.e("SoftPhoneActivity", "Firebase VM");
                DBG_LOG("Firebase VM");

                if(apps != null)
                {
                    if(apps.GetAllStates(-1, 0) == true) {
                        SoftPhoneApplication.bCheckGroups = true;
                        iStartupVoicemail = 10;
                    }
                }
                else
                {
                    SoftPhoneApplication.bCheckGroups = true;
                    iStartupVoicemail = 10;
                }
            }
            else if (extras.containsKey("MDS_CHATNotif")) {
                Log.e("SoftPhoneActivity", "Firebase CHAT");
                DBG_LOG("Firebase CHAT");
                if(SoftPhoneApplication.bChatEnable)
                {
                    if(apps != null)
                    {
                        if(apps.GetAllStates(-1, 0) == true) {
                            SoftPhoneApplication.iStartupChat = 20;
                            SoftphoneDialog.bLoadChat = true;
                        }
                    }
                    else
                    {
                        SoftPhoneApplication.iStartupChat = 20;
                        SoftphoneDialog.bLoadChat = true;
                    }
                }
            } else if (extras.containsKey("MDS_Firebase")) {
                // The timestamp is only for the log lines below.
                String message = intent.getStringExtra("MDS_Firebase");
                message = message.toString();
                Time time = new Time(Time.getCurrentTimezone());
                time.setToNow();
                String tstamp = time.format("%c");
                Log.e("SoftPhoneActivity", "Firebase " + tstamp + "  " + message);
                DBG_LOG("Firebase " + tstamp + "  " + message);
                // The cause tests are substring matches, tried in this order. "cause=1" or
                // "cause=5" wins over "cause=4", and the last branch catches any other cause
                // value.
                if(message.contains("packet=mdspatch"))
                {
                    if(message.contains("cause=1") || message.contains("cause=5"))
                    {
                        wakeWl_acquire(2);
                    }

                    else if(message.contains("cause=4"))
                    {
                        // Incoming call
                        wakeWl_acquire(1);
                        // A pending answer or decline requested at startup is dropped when a new
                        // incoming call arrives, and the display is recomputed.
                        if(SoftPhoneApplication.bStartupAnswer || SoftPhoneApplication.bStartupDecline)
                        {
                            Log.e("SoftPhoneActivity", "Clear startup flags from Intent");
                            DBG_LOG("Clear startup flags from Intent");
                            SoftPhoneApplication.bStartupAnswer = false;
                            SoftPhoneApplication.bStartupDecline = false;
                            changeDisplay(-1);
                        }
                        else if(iLastDisplay == R.layout.calling_waiting && apps!= null)
                        {
                            // This cap is applied only while the current app's state is 0, which
                            // is the same condition that triggers the display reset below.
                            if(wakeWlType == 2 && apps.GetState(SoftphoneDialog.iCurrentApp) == 0 && wakeWlCount > 3)
                                wakeWlCount = 3;

                            if(apps.GetState(SoftphoneDialog.iCurrentApp) == 0)
                                changeDisplay(-1);
                        }
                        else if(iLastDisplay == R.layout.calling_waiting && apps == null)
                        {
                            if(wakeWlType == 2 && wakeWlCount > 3)
                                wakeWlCount = 3;

                            changeDisplay(-1);
                        }
                    }

                    else if(message.contains("cause="))
                    {
                        // Other event
                        wakeWl_acquire(1);
                    }
                }

            } else if (extras.containsKey("MDS_Prefs")) {

                LogoutDialog logOutDialog = new LogoutDialog();
                Bundle b = new Bundle();
                b.putString("title", getResources().getString(R.string.logout_msg));
                logOutDialog.setArguments(b);
                logOutDialog.initialise(this);
                logOutDialog.show(getFragmentManager(), "tag");

            } else if (extras.containsKey("MDS_Incom")) {
                String message = intent.getStringExtra("MDS_Incom");
                message = message.toString();
                Log.e("SoftPhoneActivity", "Firebase Incom " + message.toString());
                DBG_LOG("Firebase Incom " + message.toString());

                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    // The incoming-call notification (id 14) is removed before the user's choice
                    // is acted on.
                    mNotificationManager.cancel(14);
                }

                // -1 means no alerted app. With "Ignore", nothing changes in that case.
                int iCallerApp = -1;
                if(apps != null)
                {
                    iCallerApp = apps.GetAlerted(-1);
                }

                if(message.contains("Positive"))
                {
                    // Assumes softphoneApiDialog is already set. The MDS_IncomFire branch checks
                    // it first, but this one does not.
                    softphoneApiDialog.doCommand(104);
                }
                else if(message.contains("Negative"))
                {
                    softphoneApiDialog.doCommand(105);
                }
                else if(message.contains("Ignore"))
                {
                    if(iCallerApp != -1) {
                        // The call is moved from alerted to queued. It is not rejected.
                        apps.SetQueued(iCallerApp, true);
                        apps.SetAlerted(iCallerApp, false);
                    }
                }
            } else if (extras.containsKey("MDS_IncomFire")) {

                String message = intent.getStringExtra("MDS_IncomFire");
                Log.e("SoftPhoneActivity", "Firebase IncomFire " + message.toString());
                DBG_LOG("Firebase IncomFire " + message.toString());
                if (message.contains("Positive") ) {
                    // bNotifComplete makes only the first Positive or Negative act on the call.
                    // Later ones just cancel the notification and keep the flag set.
                    if(SoftPhoneApplication.bNotifComplete == false) {
                        SoftPhoneApplication.bStartupAnswer = true;

                        // If the current app is in state 7, the answer is sent now and the startup
                        // flag is cleared. Otherwise bStartupAnswer stays set so the answer can be
                        // applied later.
                        if(softphoneApiDialog != null && apps != null && apps.GetState(SoftphoneDialog.iCurrentApp) == 7) {
                            SoftPhoneApplication.bStartupAnswer = false;
                            softphoneApiDialog.doCommand(16);
                        }
                        changeDisplay(R.layout.calling_waiting);
                    }

                    // Notification 15 is cancelled only while bNotifIncomfire says it is showing,
                    // and the flag is then cleared so it is not cancelled twice.
                    if(SoftPhoneApplication.bNotifIncomfire) {
                        if (SoftPhoneApplication.bLog5)
                            Log.e("FIRE", "CANCEL notif2");
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        if(mNotificationManager != null)
                            mNotificationManager.cancel(15);
                        SoftPhoneApplication.bNotifIncomfire = false;
                    }

                    SoftPhoneApplication.bNotifComplete = true;
                }
                else if (message.contains("Negative") ) {
                    if(SoftPhoneApplication.bNotifComplete == false) {
                        SoftPhoneApplication.bStartupDecline = true;

                        // Decline follows the same rule as answer, but the command goes out before
                        // the startup flag is cleared.
                        if(softphoneApiDialog != null && apps != null && apps.GetState(SoftphoneDialog.iCurrentApp) == 7) {
                            softphoneApiDialog.doCommand(18);
                            SoftPhoneApplication.bStartupDecline = false;
                        }
                        changeDisplay(R.layout.calling_waiting);
                    }

                    if(SoftPhoneApplication.bNotifIncomfire) {
                        if (SoftPhoneApplication.bLog5)
                            Log.e("FIRE", "CANCEL notif3");
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        if(mNotificationManager != null)
                            mNotificationManager.cancel(15);
                        SoftPhoneApplication.bNotifIncomfire = false;
                    }

                    SoftPhoneApplication.bNotifComplete = true;
                }

                else if (message.contains("Logfiles") ) {
                    if(SoftPhoneApplication.bNotifIncomfire) {
                        if (SoftPhoneApplication.bLog5)
                            Log.e("FIRE", "CANCEL notif8");
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        if(mNotificationManager != null)
                            mNotificationManager.cancel(15);
                        SoftPhoneApplication.bNotifIncomfire = false;
                    }

                    SoftPhoneApplication.bNotifComplete = true;
                    // When a call is ringing, ringing is restarted, because this message has ended
                    // the notification's handling.
                    if(SoftPhoneApplication.bRinging && softphoneApiDialog != null) {
                        softphoneApiDialog.doCommand(119);
                        if (SoftPhoneApplication.bLog5)
                            Log.e("FIRE", "bRinging SET restart ringing");
                    }

                    Toast internetToast = Toast.makeText(this, SoftPhoneApplication.getAppContext().getString(R.string.updated), Toast.LENGTH_LONG);
                    internetToast.show();
                }
                else
                {
                    if(SoftPhoneApplication.bNotifIncomfire) {
                        if (SoftPhoneApplication.bLog5)
                            Log.e("FIRE", "CANCEL notif6");
                        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        if(mNotificationManager != null)
                            mNotificationManager.cancel(15);
                        SoftPhoneApplication.bNotifIncomfire = false;
                    }

                    SoftPhoneApplication.bNotifComplete = true;
                    if(SoftPhoneApplication.bRinging && softphoneApiDialog != null) {
                        softphoneApiDialog.doCommand(119);
                        if (SoftPhoneApplication.bLog5)
                            Log.e("FIRE", "bRinging SET restart ringing");
                    }
                }
                // Every MDS_IncomFire message ends with wakeWl_acquire(2), whatever its content.
                wakeWl_acquire(2);
            }
        }
    }
}
