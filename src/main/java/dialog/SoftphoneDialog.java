package dialog;

import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.util.Log;

import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The softphone engine: it takes the activity's commands from SoftPhoneActivity.commandBuffer,
 * keeps the link to the phone system and the call appearances, and drives the screens through
 * the activity's public methods and the notifications through SoftPhoneService.
 */
public class SoftphoneDialog {
    private static final String TAG = "SoftphoneDialog";

    // Guards: media player, recents, chat (taken before contactsem) and the directory lists.
    public static final Semaphore recentsem = new Semaphore(1);
    public static final Semaphore chatsem = new Semaphore(1);
    public static final Semaphore contactsem = new Semaphore(1);
    public final Semaphore mediasem = new Semaphore(1);

    // The current call appearance in SoftPhoneActivity.apps, -1 for none.
    public static int iCurrentApp = -1;
    public static boolean bCallActive = false;
    public static boolean bHoldChange = false;
    public static boolean bMuteN = false;
    public static boolean bAllow96 = true;
    public static boolean bRecThreadRunning = false;
    public static boolean bVoicemailCall = false;
    public static boolean bVoicemailRequest = false;

    // The link to the phone system and what the UI asks of it.
    public static boolean bPbxSocketConnected = false;
    public static boolean bRetryConnection = false;
    public static boolean bReconnectConnection = false;
    public static boolean bNetworkChange = false;
    public static int iHeartBeatCount = 15;
    public static long lWsSettingsDelay = 0;
    public static boolean bInSettings = false;
    public static boolean bShowAccountSettingWebpage = false;
    public static String sUrl = null, sUser = null, sPin = null;
    public static boolean bClearMissedCalls = false;
    public static boolean bUsersChange = false;
    public static boolean bSendLog = false;
    public static boolean bSetCLI = false, bSetDND = false;
    public static boolean bSetDivSettings = false, bSetDnaSettings = false, bSetDobSettings = false;

    // Values the phone system supplies.
    public static String sSystemInfo = null;
    public static String sInternational = null, sNational = null, sCountry = null, sArea = null;
    public static String sGroupModeNumber = null;
    public static String sGroupModeIdx = null;
    public static boolean bDublineGroupMode = false;
    public static int iJitterMin = 6;

    // The directory: parallel lists under contactsem, and the copy kept with the contacts file.
    public static List<String> internalContactIdx = new ArrayList<String>();
    public static List<String> internalContactNames = new ArrayList<String>();
    public static List<String> internalContactExtns = new ArrayList<String>();
    public static List<String> internalContactType = new ArrayList<String>();
    public static List<String> internalContactPics = new ArrayList<String>();
    public static List<String> internalContactSelected = new ArrayList<String>();
    public static List<String> fInternalContactIdx = new ArrayList<String>();
    public static List<String> fInternalContactNames = new ArrayList<String>();
    public static List<String> fInternalContactExtns = new ArrayList<String>();
    public static List<String> fInternalContactType = new ArrayList<String>();
    public static List<String> fInternalContactPics = new ArrayList<String>();
    public static int maxPhoneDeviceID = 0;
    public static int numberOfGroups = 0;

    // Chat.
    public static boolean bLoadChat = false;
    public static boolean bSendChat = false;
    public static String sLoadDevs = null;

    // Audio: system services, the UI's tone generator, the device ids the service keeps.
    public static AudioManager mAudioManager = null;
    public static NotificationManager mNotificationManager = null;
    public static ToneGenerator mToneGen = null;
    public static Vibrator vibrateManager = null;
    public static final int maxTypeStr = 32;
    public static int audio1_out = -1, audio2_out = -1, blue_out = -1, head_out = -1;
    public static int audio1_in = -1, audio2_in = -1, blue_in = -1, head_in = -1;
    public static boolean bDevDisplay = false;

    // Call statistics shown on call_stats.
    public static int rxQuality = 4;
    public static long iRtpRXDPackets = 0, iRtpTXDPackets = 0;
    public long rtp_dump, rtp_early, rtp_late, rtp_skip, rtp_resync, rtp_full, rtp_ovr;
    public long spkr_drop, dry_drop, jPlay;
    public long thread_max, thread_avg;
    public int iJitterBufferSize = 0, iJitterBufferMin = 0;

    public MediaPlayer mediaPlayer = null;
    public int iMissedCalls = 0;

    private final Context context;
    private SoftPhoneService service = null;
    private SoftPhoneActivity activity = null;
    private volatile Thread worker = null;
    private File logFile = null;
    private BufferedWriter logWriter = null;

    public SoftphoneDialog(Context ctx) {
        context = ctx;
    }

    public void passSoftphone1(SoftPhoneService svc) {
        service = svc;
    }

    /** Keeps the system services, creates the chat lists and starts the worker thread. */
    public void autoConnect(AudioManager audioManager, NotificationManager notificationManager) {
        mAudioManager = audioManager;
        mNotificationManager = notificationManager;
        try {
            chatsem.acquire();
            if (SoftPhoneApplication.chatMsgs == null) SoftPhoneApplication.chatMsgs = new ArrayList<>();
            if (SoftPhoneApplication.newChatMsgs == null) SoftPhoneApplication.newChatMsgs = new ArrayList<>();
            chatsem.release();
        } catch (InterruptedException e) {
            return;
        }
        if (worker == null) {
            worker = new Thread(this::run, "SoftphoneDialog");
            worker.setDaemon(true);
            worker.start();
        }
    }

    public void setDialogActivity(SoftPhoneActivity act) {
        activity = act;
    }

    public void handleStart() {
    }

    public void handleRestart() {
    }

    public void handleResume() {
    }

    public void handlePause() {
    }

    public void handleStop() {
    }

    /** The activity is going away for good: the worker stops. */
    public void handleDestroy() {
        Thread t = worker;
        worker = null;
        if (t != null) t.interrupt();
    }

    public static boolean isCallActive() {
        return bCallActive;
    }

    public void DOrestartStream() {
        bAllow96 = true;
    }

    public void StartStopRing(boolean start) {
    }

    /** The worker: takes the activity's command frames until it is stopped. */
    private void run() {
        while (worker == Thread.currentThread()) {
            try {
                byte[] frame = SoftPhoneActivity.commandBuffer == null ? null : SoftPhoneActivity.commandBuffer.readCommand(200);
                if (frame == null) {
                    if (SoftPhoneActivity.commandBuffer == null) Thread.sleep(200);
                    continue;
                }
                if (SoftPhoneApplication.bLog2) DBG_LOG("command " + (char) frame[0] + " " + frame[1]);
                if (frame[0] == 'a') worker = null;
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /** Appends one numbered line to the engine's log file under the app's files folder. */
    public synchronized void DBG_LOG(String s) {
        if (logFile == null)
            logFile = new File(context.getFilesDir(), SoftPhoneApplication.registration_debug != 0 ? "debugdlg.log" : "softdlg.log");
        try {
            if (logWriter == null) logWriter = new BufferedWriter(new FileWriter(logFile, true));
            SoftPhoneApplication.iLog++;
            logWriter.write(SoftPhoneApplication.iLog + ": " + s + "\n");
            logWriter.flush();
        } catch (IOException e) {
            Log.e(TAG, "log failed " + e);
        }
    }
}
