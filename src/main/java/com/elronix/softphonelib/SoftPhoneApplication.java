/*
 * Sets up process-wide state for a softphone when the app process starts. It takes a short partial
 * wake lock, registers receivers for GSM call state, Bluetooth SCO/ACL and connectivity changes,
 * schedules a 15-minute periodic worker, and resets a stale bundled ringtone. Many static fields
 * act as shared flags and call lists between this class, SoftPhoneActivity and SoftphoneDialog.
 * Typed getters and setters wrap the default SharedPreferences. Several setters raise a one-shot
 * suppress flag in SoftPhoneActivity, so the change callback skips the write the app made itself,
 * while user edits are dispatched to the activity or dialog. Phone and notification services are
 * started and stopped by class name, and a numbered debug log is appended to a file in app
 * storage.
 */
package com.elronix.softphonelib;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;
import android.util.Log;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class SoftPhoneApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener, Configuration.Provider {
    protected static final String TAG = "SoftPhoneApplication";

    /**
     * WorkManager initialises itself from this on its first use, as no startup provider of the
     * library is declared.
     */
    @Override
    public Configuration getWorkManagerConfiguration() {
        // Uses only the default builder, so no custom executor, worker factory or logging level is
        // set.
        return new Configuration.Builder().build();
    }

    /**
     * Derived in setDIVpref from the divert destination: false only when that destination equals
     * exactly "disabled".
     */
    public static boolean bFWD = false;
    /**
     * Mirrors the "DND" preference; both getDND and setDND overwrite it.
     */
    public static boolean bDND = false;
    public static boolean bPingedAlive = true;
    public static boolean bFocusAlive = false;
    public static boolean bCheckSettings = true;
    public static boolean bFocusState = false;
    public static int iPingedReason;

    public static String spgidx = null;
    public static String sMyExtn = null;
    public static String sMyName = null;
    public static boolean bActivityActive = false;
    public static boolean bCheckGroups = true;
    public static boolean bCheckMissedCalls = true;
    public static boolean bFirstStart = true;
    public static boolean bMsgActive = false;
    public static boolean bPrefActive = false;
    public static boolean bMsgStart = false;
    public static boolean bChatStart = false;
    public static boolean bChatActive = false;
    public static boolean bRinging = false;
    public static boolean bStartupAnswer = false;
    public static boolean bStartupDecline = false;
    /**
     * Only initialised here; this class never changes it.
     */
    public static int iStartupChat = 0;
    public static String typingDevs = null;

    /**
     * These three arrays are parallel and hold nine entries each. onCreate reads index
     * registration_debug - 1 from all three together.
     */
    public static String[] registration_ip = {"pbx1.example", "pbx1.example",  "pbx1.example",  "192.168.1.77",  "pbx2.example",  "pbx3.example", "pbx4.example", "pbx5.example", "pbx6.example"};
    public static String[] registration_name = {"demo-user-1", "demo-user-2", "demo-user-3", "demo-user-4", "demo-user-5", "demo-user-6", "demo-user-7", "demo-user-8", "demo-user-9"};
    public static String[] registration_pin = {"YOUR_PIN", "YOUR_PIN", "YOUR_PIN",  "YOUR_PIN",  "YOUR_PIN",  "YOUR_PIN", "YOUR_PIN",  "YOUR_PIN", "YOUR_PIN"};

    /**
     * 0 leaves stored registration details alone. Values 1 to 9 select an entry of the arrays
     * above and write it into preferences at every start. Any non-zero value also switches DBG_LOG
     * to the file debugapp.log.
     */
    public static int registration_debug = 0;
    public static boolean bChatEnable = false;
    public static boolean bContactPicSupport = false;
    public static boolean bChatSupport = false;
    public static final int cUNREGISTERED = 0;
    public static final int cREGISTERED_WAITING = 1;
    public static final int cPAID_WAITING = 2;
    public static final int cLOGGEDIN = 3;
    public static final int cPERMISSION = 4;
    public static final int cREGISTERED = 5;

    public static String sTitle = null;

    //Tones
    public static int iTone = 0;
    /**
     * Notification ids. NOTIFICATION_INCOMFIRE_ID also doubles as the extra value
     * MyBroadcastReceiver expects on action-less intents, and as the id it cancels on
     * ACTION_IGNORE.
     */
    public static final int NOTIFICATION_ID = 10;
    public static final int NOTIFICATION_REG_IDQ = 11;
    public static final int NOTIFICATION_MC_ID = 12;
    public static final int NOTIFICATION_VM_ID = 13;
    public static final int NOTIFICATION_WAIT_ID = 14;
    public static final int NOTIFICATION_INCOMFIRE_ID = 15;
    public static final int NOTIFICATION_RESTART_ID = 16;
    public static final int NOTIFICATION_CHAT_ID = 17;
    /**
     * Set when a ring has to stop but no dialog is attached yet; setDialog consumes it and stops
     * the new dialog's player.
     */
    public static boolean bRingFail = false;
    /**
     * Loaded from "notifnum" once in onCreate; setRingNotifNum writes only the preference, not
     * this field.
     */
    public static int ringNotifNum = 0;
    public static boolean bIsEncrypt = true;
    /**
     * Raised in onCreate on API 29 and above when the app is not exempt from battery optimisation;
     * this class never lowers it.
     */
    public static boolean bPauseConnection = false;

    // Calling
    public static int iMyNewVM = 0;
    public static String calledNumber;
    public static String calledName;
    public static boolean bNotifIncomfire = false;
    public static boolean bNotifComplete = false;

    //Incoming Call Stack
    public static ArrayList<RecentCall> incomingCalls;
    public static ArrayList<RecentCall> missedCalls;
    public static ArrayList<RecentCall> outgoingCalls;
    public static String contactsFile = "contacts001.txt";

    //Chat message stack
    public static ArrayList<ChatMsg> chatMsgs;
    public static ArrayList<ChatMsg> newChatMsgs;

    public static String sNewDevs = null;
    public static String sNewNames = null;
    public static String ringUriPath;

    /**
     * Assigned first thing in onCreate, so getAppContext returns null before the application
     * object is created.
     */
    private static SoftPhoneApplication appContext = null;
    /**
     * Attached through setDialog. Read by the receiver and the phone-state handler, which each
     * check it for null first.
     */
    public static SoftphoneDialog softphoneAppDialog = null;
    /**
     * Attached through the static setActivity.
     */
    private static SoftPhoneActivity softphoneAppActivity = null;
    private Resources res;

    public static int simState = TelephonyManager.SIM_STATE_ABSENT;
    /**
     * HandlePhoneStateBroadcast stores the GSM_* codes below here. GSM_OFF_HOOK (1) and
     * GSM_RINGING (2) differ from TelephonyManager's CALL_STATE_OFFHOOK (2) and CALL_STATE_RINGING
     * (1), so compare gsmCallState() only with GSM_*. Only idle is 0 in both.
     */
    public static int callState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * Bluetooth flags are updated only by MyBroadcastReceiver, except bBlueEnabled, which
     * getStartupPref loads from the "BlueEnabled" preference.
     */
    public static boolean bBlueAclConnected = false;
    public static boolean bBlueScoConnected = false;
    public static boolean bBlueActive = false;
    public static boolean bBlueEnabled = false;

    // General Logging parameters...
    public static boolean bLog = true;
    public static boolean bLog1 = false;
    public static boolean bLog2 = true;
    public static boolean bLog3 = false;
    public static boolean bLog4 = false;
    public static boolean bLog5 = false;
    public static boolean bLog8 = false;
    public static boolean bLog9 = false;
    /**
     * getStartupPref resets this to match bLog.
     */
    public static boolean bRtpLog = true;
    public static boolean bRtpLog1 = false;
    public static boolean bRtpLog2 = false;
    public static boolean bPingDisplay = false;
    /**
     * Running counter written before each DBG_LOG line. It restarts at 0 in every process, so
     * numbers repeat across runs in the appended file.
     */
    public static int iLog = 0;
    private static final String PHONE_STATE_INTENT = "android.intent.action.PHONE_STATE";
    /**
     * Created once per process in onCreate and held with a 2-minute timeout.
     */
    public static PowerManager powerPM = null;
    public static PowerManager.WakeLock powerWl = null;

    public static TelephonyManager telephonyManager = null;
    /**
     * Opened lazily by DBG_LOG and kept open for the life of the process.
     */
    public static File lfpApp = null;
    public static BufferedWriter recvlogfileApp = null;

    /**
     * Stays null until someone calls setAppVersion.
     */
    private String appVersion = null;
    public SharedPreferences prefs;
    /**
     * Type codes kept as strings, "0" to "6".
     */
    public static final String TYPE_UNUSED = "0";
    public static final String TYPE_LOCKED = "1";
    public static final String TYPE_SELF = "2";
    public static final String TYPE_EXTN = "3";
    public static final String TYPE_GROUP = "4";
    public static final String TYPE_SKILL = "5";
    public static final String TYPE_ADDRESS = "6";


    /**
     * Values stored in callState; see the note on callState about how they differ from
     * TelephonyManager codes.
     */
    public static final int GSM_IDLE = 0;
    public static final int GSM_OFF_HOOK = 1;
    public static final int GSM_RINGING = 2;

    /**
     * Order matters here: appContext and prefs must be set before getStartupPref, getRingTone,
     * getEncrypt and the registration-debug setters run, because they all read prefs or call
     * getAppContext().
     */
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "OnCreate pocketitel_commercial");
        appContext = this;

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        //Setup WakeLock for operation
        powerPM = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerWl == null) {
            // The wake lock is only created when the static field is empty. acquire(120000)
            // releases it by itself after 120000 ms, which is 2 minutes, so startup work has a
            // short window with the CPU kept on.
            powerWl = powerPM.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiba:power");
            powerWl.acquire(120000);
        }

        res = this.getResources();
        sTitle = res.getString(R.string.mds_app_name);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The Application object lives as long as the process, so this listener stays registered
        // for every preference write the process makes.
        prefs.registerOnSharedPreferenceChangeListener(this);
        bChatEnable = true;

        IntentFilter phoneStateFilter = new IntentFilter();
        // This registration carries only the five actions added below. The receiver's
        // BOOT_COMPLETED, ACTION_IGNORE and action-less branches run only for intents that reach
        // the class some other way.
        BroadcastReceiver phoneStateReceiver = new MyBroadcastReceiver();
        phoneStateFilter.addAction(PHONE_STATE_INTENT);
        phoneStateFilter.addAction("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
        phoneStateFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        phoneStateFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        phoneStateFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
        this.registerReceiver(phoneStateReceiver, phoneStateFilter);

        IntentFilter networkFilter = new IntentFilter();
        networkFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Any connectivity broadcast just raises SoftphoneDialog.bNetworkChange; see mIRNetwork.
        registerReceiver(mIRNetwork, networkFilter);

        // Must follow the prefs assignment, because it reads the logging and Bluetooth flags from
        // the preferences.
        getStartupPref();

        //Set Telephony Manager
        if (telephonyManager == null)
            telephonyManager = (TelephonyManager) (this.getSystemService(TELEPHONY_SERVICE));

        ringUriPath = ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.calling;
        ringNotifNum = prefs.getInt("notifnum", 0);

        // Reset a stored resource ringtone that does not match the bundled one
        String ringp = getRingTone();
        // Only android.resource URIs are compared, so a user-picked content or file URI is kept as
        // is. A stored resource URI whose numeric id differs from the current raw id is
        // overwritten. When nothing is stored, getRingTone returns ringUriPath itself, so the two
        // match and nothing is written.
        if (ringp.contains("android.resource")) {
            Uri ru = Uri.parse(ringUriPath);
            Uri u1 = Uri.parse(ringp);
            if (!u1.equals(ru)) {
                setRingTone(ringUriPath);
                Log.e(TAG, "Ringtone fail " + ringp + " - " + ringUriPath);
            }
        }

        // Each start cancels all of this app's queued work, then enqueues one unique job keyed by
        // the app name. It repeats every 15 minutes, the shortest period WorkManager allows for
        // periodic work.
        WorkManager.getInstance(this).cancelAllWork();
        PeriodicWorkRequest periodicMask =  new PeriodicWorkRequest.Builder(myWorker.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                getApplicationContext().getString(R.string.mds_app_name),
                ExistingPeriodicWorkPolicy.KEEP,
                periodicMask);

        // Read once per process; later setEncrypt calls do not refresh this field.
        bIsEncrypt = appContext.getEncrypt();
        // Only on API 29 and above, and only when the app is not exempt from battery optimisation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            if (powerPM != null) {
                 if (!powerPM.isIgnoringBatteryOptimizations(getPackageName())) bPauseConnection = true;
            }
        }
        // Registraion debug
        if (registration_debug != 0) {
            Log.e(TAG, registration_ip[registration_debug - 1]);

            getAppContext().setIpAddr1(registration_ip[registration_debug - 1]);
            getAppContext().setRegName(registration_name[registration_debug - 1]);
            getAppContext().setRegPin(registration_pin[registration_debug - 1]);
            // Entry 4 alone gets pbxname2 "patch"; every other debug entry clears it to an empty
            // string.
            if (registration_debug == 4) {
                getAppContext().setPbxName2("patch");
            } else {
                getAppContext().setPbxName2("");
            }
        }

 		if (bLog) {
            //Logging
            Time sGmtTime;
            sGmtTime = new Time(Time.getCurrentTimezone());
            sGmtTime.setToNow();
            String time;
            // "%c" formats the local date and time in the locale's default style.
            time = sGmtTime.format("%c");
            Log.e(TAG, "OnCreateApp " + time);
            DBG_LOG("OnCreateApp " + time);
        }
    }

    /**
     * Maps the intent's EXTRA_STATE string onto callState. A missing or unknown state leaves
     * callState unchanged. The context parameter is not used.
     */
    protected static void HandlePhoneStateBroadcast(Context context, Intent intent) {
        String stateExtra;

        //Determine GSM call state
        stateExtra = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        if ((bLog2) || (bLog3)) Log.e(TAG, "GSM call state " + stateExtra);

        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateExtra)) {
            callState = GSM_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(stateExtra)) {
            // On return to GSM idle, resumption needs three things: SoftPhoneActivity.apps, the
            // dialog and the activity must all be present, and GetAnyStates(-1, 7, true) must
            // report a match. Only then is the current app entry un-queued, ringing restarted, the
            // calling_active layout shown and a display update flagged, in that order. Otherwise
            // only a log line is written.
            callState = GSM_IDLE;
            // Resume current Incoming if WSIP call on hold,
            if (SoftPhoneActivity.apps != null) {
                if (softphoneAppDialog != null) {
                    if (softphoneAppActivity != null) {
                        if (SoftPhoneActivity.apps.GetAnyStates(-1, 7, true)) {
                            SoftPhoneActivity.apps.SetQueued(SoftphoneDialog.iCurrentApp, false);
                            softphoneAppDialog.StartStopRing(true);
                            softphoneAppActivity.changeDisplay(R.layout.calling_active);
                            SoftPhoneActivity.apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, true);
                        }
                    } else {
                        Log.e(TAG, "softphoneAppActivity is NULL");
                    }
                } else {
                    Log.e(TAG, "softphoneAppDialog is NULL");
                }
            } else {
                Log.e(TAG, "apps is NULL");
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateExtra)) {
            callState = GSM_OFF_HOOK;
        }
    }

    /**
     * Returns true only when a Wi-Fi NetworkInfo exists and reports connected. A device with no
     * Wi-Fi network type gives false.
     */
    public boolean IsWifiUp() {
        ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null) {
            if (wifi.isConnected()) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static int gsmCallState() {
        return callState;
    }

    public static int gsmSimState() {
        return simState;
    }

    /**
     * Resolves the string resource named "mds_" + name at run time. For example, "app_name" looks
     * up mds_app_name. An unknown name gives id 0 and returns "" instead of throwing.
     */
    public String getDistributorString(String name) {
        String rv = "";
        int id = 0;

        id = res.getIdentifier("mds_" + name, "string", getPackageName());
        if (id != 0) rv = res.getString(id);
        return rv;
    }

    /**
     * Declared static, so it holds no reference to the application. It works only through static
     * fields and getAppContext().
     */
    public static class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // An intent without an action must carry extras, or requireNonNull throws a
            // NullPointerException. A missing "NOTIFICATION_INCOMFIRE_ID" extra reads as 0, which
            // falls to the unknown-id log.
            if (action == null) {
                Bundle extras = intent.getExtras();
                Objects.requireNonNull(extras);
                int fromNotif = extras.getInt("NOTIFICATION_INCOMFIRE_ID");
                if (fromNotif == SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID) {
                    Log.e(TAG, "MyBroadcastReceiver NOTIFICATION_INCOMFIRE_ID");
                    // Runs only while a ring is active. The player is stopped, released and nulled
                    // while holding mediasem, so code that takes the same semaphore never sees a
                    // released player. An interrupt during acquire skips all three steps and only
                    // logs. With no dialog attached, bRingFail defers the stop to setDialog. In
                    // both cases the notification service is stopped and bNotifIncomfire cleared.
                    if (bRinging) {
                        if (softphoneAppDialog != null) {
                            if (softphoneAppDialog.mediaPlayer != null) {
                                try {
                                    softphoneAppDialog.mediasem.acquire();
                                    softphoneAppDialog.mediaPlayer.stop();
                                    softphoneAppDialog.mediaPlayer.release();
                                    softphoneAppDialog.mediaPlayer = null;
                                    softphoneAppDialog.mediasem.release();
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "broadcast exception");
                                }
                            }
                            if (SoftphoneDialog.vibrateManager != null) {
                                SoftphoneDialog.vibrateManager.cancel();
                            }
                            bRinging = false;
                        } else {
                            Log.e(TAG, "softphoneAppDialog is NULL");
                            bRingFail = true;
                        }
                        getAppContext().hideNotification();
                        bNotifIncomfire = false;
                    }
                } else {
                    Log.e(TAG, "MyBroadcastReceiver unknownID " + fromNotif);
                }
            } else {
                // compareTo(...) == 0 is plain string equality here.
                if (action.compareTo(PHONE_STATE_INTENT) == 0) {
                    Log.e(TAG, "MyBroadcastReceiver PHONE_STATE_INTENT");
                    HandlePhoneStateBroadcast(context, intent);
                } else if (action.compareTo("android.media.ACTION_SCO_AUDIO_STATE_UPDATED") == 0) {
                    // A missing extra reads as -1 and lands in the default branch.
                    int sco_state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    switch (sco_state) {
                        // A connected SCO link marks both ACL and SCO up. The audio stream
                        // restarts only when the user enabled Bluetooth and an activity is
                        // attached.
                        case AudioManager.SCO_AUDIO_STATE_CONNECTED:
                            bBlueAclConnected = true;
                            bBlueScoConnected = true;
                            Log.e(TAG, "SCO_AUDIO_STATE_CONNECTED - Acl " + bBlueAclConnected + "  Act " + bBlueActive);
                            if (bBlueEnabled) {
                                if (softphoneAppActivity != null) softphoneAppActivity.restartStream();
                            }
                            break;
                        // SCO already counts as connected while the link is still connecting.
                        case AudioManager.SCO_AUDIO_STATE_CONNECTING:
                            Log.e(TAG, "SCO_AUDIO_STATE_CONNECTING");
                            bBlueScoConnected = true;
                            break;
                        case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
                            Log.e(TAG, "SCO_AUDIO_STATE_DISCONNECTED - Acl " + bBlueAclConnected + "  Act " + bBlueActive);
                            // Clears the SCO flag and restarts the stream only when an activity is
                            // attached and Bluetooth audio is active. Otherwise both flags keep
                            // their values.
                            if (softphoneAppActivity != null) {
                                if (bBlueActive) {
                                    bBlueScoConnected = false;
                                    softphoneAppActivity.restartStream();
                                }
                            }
                            break;
                        default:
                            Log.e(TAG, "Unhandled Audio SCO State = " + sco_state);
                            break;
                    }
                } else if (action.compareTo("android.bluetooth.device.action.ACL_CONNECTED") == 0) {
                    // ACL connect also marks SCO as connected, before any SCO broadcast arrives.
                    bBlueAclConnected = true;
                    bBlueScoConnected = true;
                    Log.e(TAG, "ACL_CONNECTED - Acl " + bBlueAclConnected + "  Act " + bBlueActive);
                } else if (action.compareTo("android.bluetooth.device.action.ACL_DISCONNECTED") == 0) {
                    // Only the ACL flag drops here. ACL_DISCONNECT_REQUESTED is in the filter but
                    // has no branch, so it reaches the unhandled log.
                    bBlueAclConnected = false;
                    Log.e(TAG, "ACL_DISCONNECTED - Acl " + bBlueAclConnected + "  Act " + bBlueActive);
                } else if (action.compareTo("android.intent.action.BOOT_COMPLETED") == 0) {
                    Log.e(TAG, "BOOT_COMPLETED");
                } else if (action.compareTo("ACTION_IGNORE") == 0) {
                    if (bLog5) Log.e("FIRE", "CANCEL notif7");

                    NotificationManager mNotificationManager = (NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (mNotificationManager != null)
                        mNotificationManager.cancel(NOTIFICATION_INCOMFIRE_ID);

                    if (bRinging) {
                        if (softphoneAppDialog != null) {
                            if (softphoneAppDialog.mediaPlayer != null) {
                                try {
                                    softphoneAppDialog.mediasem.acquire();
                                    softphoneAppDialog.mediaPlayer.stop();
                                    softphoneAppDialog.mediaPlayer.release();
                                    softphoneAppDialog.mediaPlayer = null;
                                    softphoneAppDialog.mediasem.release();
                                } catch (InterruptedException e) {
                                    Log.e(TAG, "ignored exception");
                                }
                            }
                            if (SoftphoneDialog.vibrateManager != null) {
                                SoftphoneDialog.vibrateManager.cancel();
                            }
                            bRinging = false;
                        } else {
                            Log.e(TAG, "softphoneAppDialog is NULL");
                            bRingFail = true;
                        }
                        getAppContext().hideNotification();
                        bNotifIncomfire = false;
                    }
                } else {
                    Log.e(TAG, "Unhandled MyBroadcastReceiver " + action);
                }
            }
        }

    }


    /**
     * Runs on every preference write, including the app's own. It works in three stages: a
     * one-shot suppress check, a list of keys that need no reaction, then dispatch of user changes
     * to the dialog flags or the activity.
     */
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (bLog) Log.e(TAG, "onSharedPreferenceChanged " + key);

        // Each suppress flag is raised by a setter when bSet is true and the stored value really
        // changed. It swallows exactly one callback for its key and clears itself. For example,
        // setDND(true, true) with "DND" stored as false raises the flag, and the callback for
        // "DND" clears it and returns without setting SoftphoneDialog.bSetDND.
        if (SoftPhoneActivity.bSuppressCLISettings && key.compareTo("CLI") == 0) {
            SoftPhoneActivity.bSuppressCLISettings = false;
            return;
        } else if (SoftPhoneActivity.bSuppressDNDSettings && key.compareTo("DND") == 0) {
            SoftPhoneActivity.bSuppressDNDSettings = false;
            return;
        } else if (SoftPhoneActivity.bSuppressDIVSettings && key.compareTo("div_setting") == 0) {
            SoftPhoneActivity.bSuppressDIVSettings = false;
            return;
        } else if (SoftPhoneActivity.bSuppressDIVDestSettings && key.compareTo("div_dest") == 0) {
            SoftPhoneActivity.bSuppressDIVDestSettings = false;
            return;
        } else if (SoftPhoneActivity.bSuppressDNATimeSettings && key.compareTo("dna_time") == 0) {
            SoftPhoneActivity.bSuppressDNATimeSettings = false;
            return;
        } else if (SoftPhoneActivity.bSuppressDNASettings && key.compareTo("dna_setting") == 0) {
            SoftPhoneActivity.bSuppressDNASettings = false;
            return;
        } else if (SoftPhoneActivity.bSuppressDNADestSettings && key.compareTo("dna_dest") == 0) {
            SoftPhoneActivity.bSuppressDNADestSettings = false;
            return;
        } else if (SoftPhoneActivity.bSuppressDOBSettings && key.compareTo("dob_setting") == 0) {
            SoftPhoneActivity.bSuppressDOBSettings = false;
            return;
        } else if (SoftPhoneActivity.bSuppressDOBDestSettings && key.compareTo("dob_dest") == 0) {
            SoftPhoneActivity.bSuppressDOBDestSettings = false;
            return;
        }

        // These keys hold registration, URL, logging, audio and internal counter state. A write to
        // any of them returns without further action.
        if ((key.compareTo("regpin") == 0) ||
                (key.compareTo("setupurl") == 0) ||
                (key.compareTo("baseurl") == 0) ||
                (key.compareTo("settingsurl") == 0) ||
                (key.compareTo("sessionurl") == 0) ||
                (key.compareTo("userurl") == 0) ||
                (key.compareTo("ipaddrs1") == 0) ||
                (key.compareTo("ipaddrs2") == 0) ||
                (key.compareTo("regname") == 0) ||
                (key.compareTo("regname2") == 0) ||
                (key.compareTo("regpin") == 0) ||
                (key.compareTo("pbxname2") == 0) ||
                (key.compareTo("blog") == 0) ||
                (key.compareTo("blog1") == 0) ||
                (key.compareTo("blog2") == 0) ||
                (key.compareTo("blog3") == 0) ||
                (key.compareTo("blog4") == 0) ||
                (key.compareTo("blog5") == 0) ||
                (key.compareTo("blog8") == 0) ||
                (key.compareTo("blog9") == 0) ||
                (key.compareTo("resCount") == 0) ||
                (key.compareTo("jitterMin") == 0) ||
                (key.compareTo("jitterMinWiFi") == 0) ||
                (key.compareTo("iecholevel") == 0) ||
                (key.compareTo("Encrypt") == 0) ||
                (key.compareTo("SwapMode") == 0) ||
                (key.compareTo("lChatTime") == 0) ||
                (key.compareTo("BlueEnabled") == 0) ||
                (key.compareTo("notifnum") == 0) ||
                (key.compareTo("mds_registration_id") == 0) ||
                (key.compareTo("ringTonePref") == 0) ||
                (key.compareTo("aecId") == 0) ||
                (key.compareTo("aecspkrId") == 0) ||
                (key.compareTo("aeclevelId") == 0) ||
                (key.compareTo("agcId") == 0) ||
                (key.compareTo("lineaccess") == 0) ||
                (key.compareTo("implicit") == 0) ||
                (key.compareTo("xtraCliId") == 0) ||
                (key.compareTo("batt2chk") == 0)) {
            return;
        } else if (key.compareTo("CLI") == 0) {
            // Only flags the change; SoftphoneDialog acts on bSetCLI.
            SoftphoneDialog.bSetCLI = true;
        } else if (key.compareTo("DND") == 0) {
            SoftphoneDialog.bSetDND = true;
        } else {
            // Clamps the divert-on-no-answer time to 5..180 and resets non-numbers to "30". For
            // example, "200" is rewritten as "180". That write passes bSet false, so it raises
            // another callback, which finds 180 in range and writes nothing more.
            if (key.compareTo("dna_time") == 0) {
                int time = 0;
                String sTime;

                sTime = getDNATime();
                try {
                    time = Integer.parseInt(sTime);
                } catch (Exception e) {
                    Log.e(TAG, "caught integer exception");
                    time = 30;
                    setDNATime("30", false);
                }

                if (time < 5) {
                    setDNATime("5", false);
                } else if (time > 180) {
                    setDNATime("180", false);
                }
            }
            // User changes reach the activity only when one is attached. Only keys starting
            // "div_d", "dna_d", "dna_t" or "dob_d" trigger a specific settings push, so
            // div_setting, dna_setting and dob_setting cause none here. Keys outside those groups
            // that do not start with "default" trigger genSettings.
            if (softphoneAppActivity != null) {
                if (key.startsWith("div_")) {
                    if (key.startsWith("div_d")) {
                        SoftphoneDialog.bSetDivSettings = true;
                        softphoneAppActivity.divSettings();
                    }
                } else if (key.startsWith("dna_")) {
                    if ((key.startsWith("dna_d") || (key.startsWith("dna_t")))) {
                        SoftphoneDialog.bSetDnaSettings = true;
                        softphoneAppActivity.dnaSettings();
                    }
                } else if (key.startsWith("dob_")) {
                    if (key.startsWith("dob_d")) {
                        SoftphoneDialog.bSetDobSettings = true;
                        softphoneAppActivity.dobSettings();
                    }
                } else if (!key.startsWith("default")) {
                    softphoneAppActivity.genSettings();
                }
            }
        }
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static SoftPhoneApplication getAppContext() {
        return appContext;
    }

    /**
     * Each plain setter writes one key asynchronously with apply(). The listener still fires, but
     * these registration keys are on its ignore list.
     */
    public void setIpAddr1(String inString) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("ipaddrs1", inString);
        ed.apply();
    }

    public void setIpAddr2(String inString) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("ipaddrs2", inString);
        ed.apply();
    }

    public void setRegName(String inString) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("regname", inString);
        ed.apply();
    }

    public void setRegName2(String inString) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("regname2", inString);
        ed.apply();
    }

    public void setRegPin(String inString) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("regpin", inString);
        ed.apply();
    }

    public void setPbxName2(String inString) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("pbxname2", inString);
        ed.apply();
    }

    /**
     * An empty string removes the key, so getSetupUrl falls back to its built-in default. A null
     * argument throws on length(). The URL setters below follow the same rule.
     */
    public void setSetupUrl(String inString) {
        SharedPreferences.Editor ed = prefs.edit();
        if (inString.length() == 0) {
            ed.remove("setupurl");
        } else {
            ed.putString("setupurl", inString);
        }
        ed.apply();
    }

    /**
     * Returns the built-in default only when "setupurl" is absent. The other URL getters below
     * work the same way with their own keys.
     */
    public String getSetupUrl() {
        String temp = "https://setup.example";
        temp = prefs.getString("setupurl", temp);
        return temp;
    }

    public void setBaseUrl(String inString) {
        SharedPreferences.Editor ed = prefs.edit();
        if (inString.length() == 0) {
            ed.remove("baseurl");
        } else {
            ed.putString("baseurl", inString);
        }
        ed.apply();
    }

    public String getBaseUrl() {
        String temp = "https://provisioning.example";
        temp = prefs.getString("baseurl", temp);
        return temp;
    }

    public void setSettingsUrl(String inString) {
        SharedPreferences.Editor ed = prefs.edit();
        if (inString.length() == 0) {
            ed.remove("settingsurl");
        } else {
            ed.putString("settingsurl", inString);
        }
        ed.apply();
    }

    public String getSettingsUrl() {
        String temp = "https://provisioning.example/test/gate";
        temp = prefs.getString("settingsurl", temp);
        return temp;
    }

    public void setAuthSessionUrl(String inString) {
        SharedPreferences.Editor ed = prefs.edit();
        if (inString.length() == 0) {
            ed.remove("sessionurl");
        } else {
            ed.putString("sessionurl", inString);
        }
        ed.apply();
    }

    public String getAuthSessionUrl() {
        String temp = "https://provisioning.example/test/v1/auth/key";
        temp = prefs.getString("sessionurl", temp);
        return temp;
    }

    public void setAuthUserUrl(String inString) {
        SharedPreferences.Editor ed = prefs.edit();
        if (inString.length() == 0) {
            ed.remove("userurl");
        } else {
            ed.putString("userurl", inString);
        }
        ed.apply();
    }

    public String getAuthUserUrl() {
        String temp = "https://provisioning.example/test/v1/auth/supply";
        temp = prefs.getString("userurl", temp);
        return temp;
    }

    /**
     * Registration getters return "" when the key was never written.
     */
    public String getIpAddr1() {
        String temp = "";
        temp = prefs.getString("ipaddrs1", temp);
        return temp;
    }

    public String getIpAddr2() {
        String temp = "";
        temp = prefs.getString("ipaddrs2", temp);
        return temp;
    }

    public String getRegName() {
        String temp = "";
        temp = prefs.getString("regname", temp);
        return temp;
    }

    public String getRegName2() {
        String temp = "";
        temp = prefs.getString("regname2", temp);
        return temp;
    }

    public String getRegPin() {
        String temp = "";
        temp = prefs.getString("regpin", temp);
        return temp;
    }

    public String getPbxName2() {
        String temp = "";
        temp = prefs.getString("pbxname2", temp);
        return temp;
    }

    /**
     * Read-only here: no setter for "ringdest2" exists in this class, and the key is not on the
     * listener's ignore list.
     */
    public String getRingDest2() {
        String temp = "";
        temp = prefs.getString("ringdest2", temp);
        return temp;
    }

    /**
     * Loads logging flags with the defaults given here, which can differ from the fields' initial
     * values. It also ties bRtpLog to bLog and refreshes bBlueEnabled.
     */
    public void getStartupPref() {
        bLog = prefs.getBoolean("blog", true);
        bLog1 = prefs.getBoolean("blog1", false);
        bLog2 = prefs.getBoolean("blog2", false);
        bLog3 = prefs.getBoolean("blog3", false);
        bLog4 = prefs.getBoolean("blog4", false);
        bLog5 = prefs.getBoolean("blog5", false);
        bLog8 = prefs.getBoolean("blog8", false);
        bLog9 = prefs.getBoolean("blog9", false);

        bRtpLog = bLog;

        bBlueEnabled = getBlueEnabled();
    }


    /**
     * Off the SoftPhoneActivity.bSamsung path this always returns false, whatever is stored. On
     * that path the stored value wins, defaulting to true.
     */
    public boolean getBatt2Chk() {
        boolean rv = false;

        if (SoftPhoneActivity.bSamsung) {
            rv = true;
            rv = prefs.getBoolean("batt2chk", rv);
        }
        return rv;
    }

    public void setBatt2Chk(boolean inBool) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("batt2chk", inBool);
        ed.apply();
    }


    public SoftphoneDialog getDialog() {
        return softphoneAppDialog;
    }

    public static void setActivity(SoftPhoneActivity activity) {
        softphoneAppActivity = activity;
    }

    /**
     * Attaching a dialog consumes a pending bRingFail. If the new dialog already has a player, it
     * is stopped, released and nulled under mediasem. The flag is cleared even when there is no
     * player.
     */
    public void setDialog(SoftphoneDialog dialog) {
        softphoneAppDialog = dialog;
        Log.e(TAG, "softphoneAppDialog init");
        if (bRingFail) {
            bRingFail = false;
            Log.e(TAG, "vRingFail");
            softphoneAppDialog.DBG_LOG("vRingFail");
            if (softphoneAppDialog.mediaPlayer != null) {
                try {
                    softphoneAppDialog.mediasem.acquire();
                    softphoneAppDialog.mediaPlayer.stop();
                    softphoneAppDialog.mediaPlayer.release();
                    softphoneAppDialog.mediaPlayer = null;
                    softphoneAppDialog.mediasem.release();
                } catch (InterruptedException e) {
                    Log.e(TAG, "setDialog exception");
                }
            }
        }
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String version) {
        this.appVersion = version;
    }

    /**
     * A non-null value from SoftphoneDialog wins, even an empty string; only null falls back to
     * the resource default. getNationalCode, getCountryCode and getAreaCode follow the same rule.
     */
    public String getInternationalCode() {
        String rv = "";
        if (SoftphoneDialog.sInternational == null) {
            rv = res.getString(R.string.mds_international_access_code);
        } else {
            rv = SoftphoneDialog.sInternational;
        }
        return rv;
    }

    public String getNationalCode() {
        String rv = "";
        if (SoftphoneDialog.sNational == null) {
            rv = res.getString(R.string.mds_national_access_code);
        } else {
            rv = SoftphoneDialog.sNational;
        }
        return rv;
    }

    public String getCountryCode() {
        String rv = "";
        if (SoftphoneDialog.sCountry == null) {
            rv = res.getString(R.string.mds_country_code);
        } else {
            rv = SoftphoneDialog.sCountry;
        }
        return rv;
    }

    public String getAreaCode() {
        String rv = "";
        if (SoftphoneDialog.sArea == null) {
            rv = res.getString(R.string.mds_area_code);
        } else {
            rv = SoftphoneDialog.sArea;
        }
        return rv;
    }

    public void setLineAccessCode(String code) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("lineaccess", code);
        ed.apply();
    }

    /**
     * The resource value is only the default; any stored "lineaccess" value overrides it.
     */
    public String getLineAccessCode() {
        String rv = "";
        rv = res.getString(R.string.mds_line_access_code);
        rv = prefs.getString("lineaccess", rv);
        return rv;
    }

    public void setImplicitDial(boolean bovl) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("implicit", bovl);
        ed.apply();
    }


    public boolean getImplicitDial() {
        boolean rv = false;
        rv = prefs.getBoolean("implicit", rv);
        return rv;
    }

    /**
     * Each field is written and its suppress flag raised only when the stored value differs, so an
     * unchanged field leaves its flag untouched. bFWD is always set from the divDest argument:
     * exactly "disabled" turns it off, and anything else, including "Disabled", turns it on.
     */
    public void setDIVpref(String divSetting, String divDest, boolean bSet) {
        if ((bLog) || (bLog4)) Log.e(TAG, "setDIV " + divSetting + " " + divDest);
        SharedPreferences.Editor ed = prefs.edit();
        if (!getDIVSetting().equals(divSetting)) {
            SoftPhoneActivity.bSuppressDIVSettings = bSet;
            ed.putString("div_setting", divSetting);
            ed.apply();
        }
        if (!getDIVDest().equals(divDest)) {
            SoftPhoneActivity.bSuppressDIVDestSettings = bSet;
            ed.putString("div_dest", divDest);
            ed.apply();
        }
        if (divDest.equals("disabled")) {
            bFWD = false;
        } else {
            bFWD = true;
        }
    }

    public String getDIVSetting() {
        return prefs.getString("div_setting", "0");
    }

    public String getDIVDest() {
        // The default here is lower-case "disabled", while the DNA and DOB destination getters
        // default to "Disabled".
        return prefs.getString("div_dest", "disabled");
    }

    /**
     * Same write-if-changed and suppress rule as setDIVpref, applied to the two DNA keys, but bFWD
     * is left alone.
     */
    public void setDNApref(String dnaSetting, String dnaDest, boolean bSet) {
        if ((bLog) || (bLog4))
            Log.e(TAG, "setDNApref " + dnaSetting + " " + dnaDest);
        SharedPreferences.Editor ed = prefs.edit();
        if (!getDNASetting().equals(dnaSetting)) {
            SoftPhoneActivity.bSuppressDNASettings = bSet;
            ed.putString("dna_setting", dnaSetting);
            ed.apply();
        }
        if (!getDNADest().equals(dnaDest)) {
            SoftPhoneActivity.bSuppressDNADestSettings = bSet;
            ed.putString("dna_dest", dnaDest);
            ed.apply();
        }
    }

    /**
     * Skips the write when the stored time already matches. The listener's clamp passes bSet
     * false, so its own write is not suppressed.
     */
    public void setDNATime(String dnaTime, boolean bSet) {
        if ((bLog) || (bLog4)) Log.e(TAG, "setDNATime " + dnaTime);
        String dnaT = getDNATime();
        if (!dnaT.equals(dnaTime)) {
            SoftPhoneActivity.bSuppressDNATimeSettings = bSet;
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("dna_time", dnaTime);
            ed.apply();
        }
    }

    public String getDNASetting() {
        return prefs.getString("dna_setting", "0");
    }

    public String getDNADest() {
        return prefs.getString("dna_dest", "Disabled");
    }

    public String getDNATime() {
        return prefs.getString("dna_time", "30");
    }

    /**
     * Same write-if-changed and suppress rule as setDNApref, applied to the DOB keys.
     */
    public void setDOBpref(String dobSetting, String dobDest, boolean bSet) {
        if ((bLog) || (bLog4)) Log.e(TAG, "setDOBpref " + dobSetting + " " + dobDest);
        SharedPreferences.Editor ed = prefs.edit();
        if (!getDOBSetting().equals(dobSetting)) {
            SoftPhoneActivity.bSuppressDOBSettings = bSet;
            ed.putString("dob_setting", dobSetting);
            ed.apply();
        }
        if (!getDOBDest().equals(dobDest)) {
            SoftPhoneActivity.bSuppressDOBDestSettings = bSet;
            ed.putString("dob_dest", dobDest);
            ed.apply();
        }
    }

    public String getDOBSetting() {
        return prefs.getString("dob_setting", "0");
    }

    public String getDOBDest() {
        return prefs.getString("dob_dest", "Disabled");
    }


    /**
     * When "xtraCliId" was never written, the default comes from the R.bool.xtraCli_default
     * resource.
     */
    public boolean getXtraCli() {
        return prefs.getBoolean("xtraCliId", getResources().getBoolean(R.bool.xtraCli_default));
    }

    /**
     * Saves the current static flags. All "blog" keys are on the listener's ignore list, so no
     * dispatch follows.
     */
    public void setLoggingPref() {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("blog", bLog);
        ed.putBoolean("blog1", bLog1);
        ed.putBoolean("blog2", bLog2);
        ed.putBoolean("blog3", bLog3);
        ed.putBoolean("blog4", bLog4);
        ed.putBoolean("blog5", bLog5);
        ed.putBoolean("blog8", bLog8);
        ed.putBoolean("blog9", bLog9);
        ed.apply();
    }

    /**
     * bSuppress only takes effect when the stored CLI value actually changes. Otherwise nothing is
     * written and no callback follows to clear the flag.
     */
    public void setCLI(boolean bPref, boolean bSuppress) {
        if (getCLI() != bPref) {
            SoftPhoneActivity.bSuppressCLISettings = bSuppress;
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("CLI", bPref);
            ed.apply();
        }
    }

    public boolean getCLI() {
        return prefs.getBoolean("CLI", true);
    }


    /**
     * getDND() first copies the stored value into bDND. So after this call bDND equals bPref,
     * whether or not a write happened.
     */
    public void setDND(boolean bPref, boolean bSet) {
        if (getDND() != bPref) {
            bDND = bPref;
            SoftPhoneActivity.bSuppressDNDSettings = bSet;
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("DND", bPref);
            ed.apply();
        }
    }

    /**
     * Has a side effect: it refreshes the static bDND from storage, defaulting to false.
     */
    public boolean getDND() {
        bDND = false;

        bDND = prefs.getBoolean("DND", bDND);
        return bDND;
    }

    public void setRingTone(String inStr) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("ringTonePref", inStr);
        ed.apply();
    }

    /**
     * Falls back to ringUriPath, which stays null until onCreate has built it.
     */
    public String getRingTone() {
        String rv = ringUriPath;
        rv = prefs.getString("ringTonePref", rv);
        return rv;
    }

    public void setRingNotifNum(int inInt) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("notifnum", inInt);
        ed.apply();
    }


    public void setResCounter(int iPref) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("resCount", iPref);
        ed.apply();
    }

    public int getResCounter() {
        return prefs.getInt("resCount", 0);
    }

    public void setJitterMin(int jstate) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("jitterMin", jstate);
        ed.apply();
    }

    /**
     * Defaults to true when unset. bIsEncrypt is only loaded from here in onCreate.
     */
    public void setEncrypt(boolean bEncrypt) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("Encrypt", bEncrypt);
        ed.apply();
    }

    public boolean getEncrypt() {
        return prefs.getBoolean("Encrypt", true);
    }

    public void setSwapMode(int iSwap) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("SwapMode", iSwap);
        ed.apply();
    }

    public int getSwapMode() {
        return prefs.getInt("SwapMode", 0);
    }

    /**
     * "BlueEnabled" is on the listener's ignore list, so bBlueEnabled changes only at the next
     * getStartupPref call.
     */
    public void setBlueEnabled(boolean bEnabled) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putBoolean("BlueEnabled", bEnabled);
        ed.apply();
    }

    public boolean getBlueEnabled() {
        boolean rv = false;
        return prefs.getBoolean("BlueEnabled", rv);

    }

    public void setJitterMinWiFi(int jstate) {
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("jitterMinWiFi", jstate);
        ed.apply();
    }


    /**
     * Both jitter minimums default to 6 when unset.
     */
    public int getJitterMin() {
        int jstate = 6;
        jstate = prefs.getInt("jitterMin", jstate);
        return jstate;
    }

    public int getJitterMinWiFi() {
        int jstate = 6;
        jstate = prefs.getInt("jitterMinWiFi", jstate);
        return jstate;
    }

    /**
     * Starts ActiveCallService by class name. Its title is the mds_app_name string, or "" if that
     * resource is missing. An IllegalStateException, which startService throws when the app may
     * not start services from the background, is logged and dropped.
     */
    public void showNotification(String msg) {

        String m_name = getAppContext().getDistributorString("app_name");

        try {
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), "com.elronix.softphonelib.ActiveCallService");
            intent.putExtra("contentTitle", (CharSequence) m_name);
            intent.putExtra("contentText", msg);
            startService(intent);
        } catch (IllegalStateException e) {
            Log.e(TAG, "showNotif fail " + e);
        }
    }

    /**
     * Stops the same service that showNotification starts. A refused stop is only logged.
     */
    public void hideNotification() {
        try {
            Intent intent = new Intent();
            intent.setClassName(getPackageName(), "com.elronix.softphonelib.ActiveCallService");
            stopService(intent);
        } catch (IllegalStateException e) {
            Log.e(TAG, "hideNotif fail " + e);
        }


    }

    /**
     * Process-wide flag: set only after startService succeeds, cleared only by stopPhoneService.
     */
    static boolean startServ = false;

    /**
     * Returns true when the service was already marked started or the start succeeds. Returns
     * false when startService throws; in that case the flag stays false, so the next call tries
     * again.
     */
    public boolean startPhoneService() {
        if (!startServ) {
            try {
                Intent i = new Intent();
                i.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneService");
                startService(i);
            } catch (IllegalStateException e) {
                Log.e(TAG, "Service Start Fail " + e);
                return false;
            }
            startServ = true;
        }

        return true;
    }


    /**
     * Does nothing unless startPhoneService marked the service started.
     */
    public void stopPhoneService() {
        if (startServ) {
            startServ = false;
            Intent i = new Intent();
            i.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneService");
            stopService(i);
        }
    }

    /**
     * The file name is chosen at the first call and kept for the process, so later changes to
     * registration_debug do not switch files. The writer appends and flushes each numbered line,
     * so entries already written survive a process kill. If opening fails, the writer stays null
     * and the next call tries again.
     */
    public void DBG_LOG(String sIn) {
        if (lfpApp == null) {
            if (registration_debug != 0) {
                lfpApp = new File(getAppContext().getFilesDir(), "debugapp.log");
            } else {
                lfpApp = new File(getAppContext().getFilesDir(), "softapp.log");
            }
        }
        if (lfpApp == null) {
            Log.e(TAG, "softact.log failed failed");
            return;
        }
        if (recvlogfileApp == null) {
            try {
                boolean bAppend = true;
                recvlogfileApp = new BufferedWriter(new FileWriter(lfpApp, bAppend));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (recvlogfileApp != null) {
            iLog++;
            try {
                recvlogfileApp.write(iLog + ": " + sIn + "\n");
                recvlogfileApp.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Raises SoftphoneDialog.bNetworkChange on every connectivity broadcast, whatever the new
     * state. Nothing in this class clears it.
     */
    private final BroadcastReceiver mIRNetwork = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SoftphoneDialog.bNetworkChange = true;
        }
    };


}
