/*
 * Runs the softphone engine on one worker thread. On each turn it reads a command frame from
 * SoftPhoneActivity.commandBuffer, handles every PBX message that the link's reader thread has
 * queued in inbox, and then calls tick to keep the TCP link, heartbeat and pending requests going.
 * PBX messages update static state shared with the activity and the service: call appearances in
 * SoftPhoneActivity.apps, directory lists, recents, chat lists and settings. chatsem, contactsem
 * and mediasem guard the lists and the ring player. Calls are matched to appearances through
 * callIds, and a call's audio runs on its own thread over a loopback UDP socket. autoConnect
 * starts the worker; handleDestroy or an exit frame stops it.
 */
package dialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.elronix.softphonelib.AppStates;
import com.elronix.softphonelib.ChatMsg;
import com.elronix.softphonelib.ChatSorter;
import com.elronix.softphonelib.R;
import com.elronix.softphonelib.RecentCall;
import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.SoftPhoneService;
import com.elronix.softphonelib.UsersProvider;
import com.elronix.softphonelib.grpDevices;
import com.elronix.softphonelib.grpMembers;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;

/**
 * The softphone engine: it takes the activity's commands from SoftPhoneActivity.commandBuffer,
 * keeps the link to the phone system and the call appearances, and drives the screens through
 * the activity's public methods and the notifications through SoftPhoneService.
 *
 * The link to the PBX is TCP to the stored server address (host[:port], port 5080 by default),
 * one message a line, fields separated by tabs (a backslash escapes a backslash, a tab or a line
 * break). The engine registers with the stored name and PIN, sends PING when the heartbeat count
 * runs out, and takes the link for lost when nothing came for 15 s.
 */
public class SoftphoneDialog {
    private static final String TAG = "SoftphoneDialog";

    // Guards: media player, recents, chat (taken before contactsem) and the directory lists.
    public static final Semaphore recentsem = new Semaphore(1);
    /**
     * chatsem guards SoftPhoneApplication.chatMsgs and newChatMsgs in autoConnect, sendChat and
     * chatLoaded. contactsem guards the internalContact lists that directory replaces.
     */
    public static final Semaphore chatsem = new Semaphore(1);
    public static final Semaphore contactsem = new Semaphore(1);
    /**
     * Unlike the static semaphores, this one belongs to the instance and only guards mediaPlayer
     * while StartStopRing stops or swaps it.
     */
    public final Semaphore mediasem = new Semaphore(1);

    // The current call appearance in SoftPhoneActivity.apps, -1 for none.
    public static int iCurrentApp = -1;
    /**
     * Set by dial and by a ringing, connected or conference state. It is cleared only when cleared
     * finds no other appearance still holding a call. Key 14 and key 17 and the ring and call wake
     * locks depend on it.
     */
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
    /**
     * While registered, tick takes one off each second and sends PING when it reaches 0, then
     * starts again from 5, so a PING goes out every 5 s. REGISTERED also sets it to 5.
     */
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
    /**
     * directory sets this to the number of DEV rows in the last load, and numberOfGroups to the
     * number of the remaining rows.
     */
    public static int maxPhoneDeviceID = 0;
    public static int numberOfGroups = 0;

    // Chat.
    public static boolean bLoadChat = false;
    /**
     * Raised by the screens. tick then runs sendChat, which lowers it only after the whole queue
     * is sent.
     */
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
    /**
     * Counted by the audio thread and reset by startMedia. Their ratio gives rxQuality.
     */
    public static long iRtpRXDPackets = 0, iRtpTXDPackets = 0;
    public long rtp_dump, rtp_early, rtp_late, rtp_skip, rtp_resync, rtp_full, rtp_ovr;
    public long spkr_drop, dry_drop, jPlay;
    public long thread_max, thread_avg;
    public int iJitterBufferSize = 0, iJitterBufferMin = 0;

    /**
     * The looping ring tone player. It is only created, stopped or released while mediasem is
     * held.
     */
    public MediaPlayer mediaPlayer = null;
    public int iMissedCalls = 0;

    /**
     * Used when the stored address has no ':port' part.
     */
    public static final int DEFAULT_PORT = 5080;
    /**
     * RETRY_MS is both the wait before the next connect and the TCP connect timeout. After REFUSED
     * the wait is REFUSED_RETRY_MS. SILENCE_MS without any received line counts as a lost link.
     */
    private static final long RETRY_MS = 3000, REFUSED_RETRY_MS = 10000, SILENCE_MS = 15000;

    private final Context context;
    private SoftPhoneService service = null;
    private SoftPhoneActivity activity = null;
    /**
     * Volatile because handleDestroy clears it from another thread. run loops only while this
     * still names the running thread, so setting it to null (or to a new thread) ends the old
     * loop.
     */
    private volatile Thread worker = null;
    private File logFile = null;
    private BufferedWriter logWriter = null;

    // The link: its socket, the messages its reader thread takes in, and its state.
    private Socket socket = null;
    private PrintWriter out = null;
    /**
     * The reader thread adds lines and only the worker takes them out, so every PBX message is
     * handled on the worker thread.
     */
    private final LinkedBlockingQueue<String[]> inbox = new LinkedBlockingQueue<>();
    /**
     * Compared by identity in message. A PBX line that reads LINK_LOST is a new array and is never
     * taken for this marker.
     */
    private static final String[] LINK_LOST = {"LINK_LOST"};
    private boolean registered = false;
    /**
     * Millisecond times. nextConnect is the earliest next connect attempt and lastRx the last
     * received line. lastBeat and lastWake mark the last once-a-second heartbeat step and
     * wake-lock step.
     */
    private long nextConnect = 0, lastRx = 0, lastBeat = 0, lastWake = 0;
    /**
     * Each is true while its GET is unanswered, so tick does not send it again. The matching END
     * and disconnect set it back to false.
     */
    private boolean askedSettings, askedDirectory, askedHistory;
    /** The CHAT GETs not answered yet; each answer is a load, and only the latest one stands. */
    private int askedChat;
    /**
     * MSG lines gathered while a CHAT GET is pending. They are handed to chatLoaded when the END
     * that answers the last pending GET arrives.
     */
    private final List<ChatMsg> chatLoading = new ArrayList<>();
    /** What a directory or history load has gathered until its END. */
    private final List<String[]> loading = new ArrayList<>();
    /**
     * The MISSED count of the history load in progress. It becomes iMissedCalls when that load's
     * END arrives.
     */
    private int missedLoaded = 0;

    // Calls: the digits being dialled, the PBX's call id of each appearance, the audio stream.
    private final StringBuilder dialled = new StringBuilder();
    /**
     * Null for a free appearance. A dialled call gets the local id "out<slot>-<millis>" and an
     * incoming one keeps the PBX's id. appOf maps an id back to its slot.
     */
    private final String[] callIds = new String[AppStates.MAX_APPS];
    /**
     * When nonzero, the time at which tick, 1.5 s after the last call was cleared, unsets the
     * current appearance and runs timerTask12.
     */
    private long idleAt = 0;
    /**
     * Volatile because the audio thread loops only while this still equals its own socket.
     * stopMedia ends that thread by clearing this field and closing the socket.
     */
    private volatile DatagramSocket media = null;
    /**
     * The appearance whose audio is streaming, or -1.
     */
    private int mediaApp = -1;
    /**
     * The mute state last sent to the PBX. tick sends AUDIO mute or unmute whenever bMuteN differs
     * from it.
     */
    private boolean mutedSent = false;
    /**
     * For each appearance: 0 when nothing is pending, the time a cleared call that shows a reason
     * is to be freed, or -1 during that delayed second pass, so cleared frees the slot instead of
     * delaying again.
     */
    private final long[] clearAt = new long[AppStates.MAX_APPS];
    /**
     * The reason kept for the delayed pass, handed back to cleared by tick.
     */
    private final String[] clearReason = new String[AppStates.MAX_APPS];
    /** The last LCD text the PBX sent for each appearance's call. */
    private final String[] lcdText = new String[AppStates.MAX_APPS];

    public SoftphoneDialog(Context ctx) {
        context = ctx;
    }

    /**
     * Until this is called, every notification change that needs the service is skipped.
     */
    public void passSoftphone1(SoftPhoneService svc) {
        service = svc;
    }

    /** Keeps the system services, creates the chat lists and starts the worker thread. */
    public void autoConnect(AudioManager audioManager, NotificationManager notificationManager) {
        // Kept in statics so that StartStopRing and other classes reach the same managers.
        mAudioManager = audioManager;
        mNotificationManager = notificationManager;
        try {
            // The chat lists are created under chatsem before the worker starts. An interrupt
            // while waiting returns without starting the worker.
            chatsem.acquire();
            if (SoftPhoneApplication.chatMsgs == null) SoftPhoneApplication.chatMsgs = new ArrayList<>();
            if (SoftPhoneApplication.newChatMsgs == null) SoftPhoneApplication.newChatMsgs = new ArrayList<>();
            chatsem.release();
        } catch (InterruptedException e) {
            return;
        }
        // A second call keeps the running worker. A new thread starts only on the first call or
        // after handleDestroy has cleared worker.
        if (worker == null) {
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    SoftphoneDialog.this.run();
                }
            }, "SoftphoneDialog");
            // As a daemon thread it does not keep the process from exiting.
            worker.setDaemon(true);
            worker.start();
        }
    }

    public void setDialogActivity(SoftPhoneActivity act) {
        activity = act;
    }

    /**
     * These lifecycle hooks do nothing: the engine keeps running through start, pause and stop,
     * and only handleDestroy stops it.
     */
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
        // Clearing worker first makes run's loop condition false. The interrupt breaks a sleep or
        // wait, and run then disconnects with BYE.
        Thread t = worker;
        worker = null;
        if (t != null) t.interrupt();
    }

    public static boolean isCallActive() {
        return bCallActive;
    }

    /** Restarts the call's audio, after the audio devices changed. */
    public void DOrestartStream() {
        // Runs only while audio streams. stopMedia resets mediaApp, so the slot is saved first;
        // startMedia then opens a new socket and sends a new MEDIA message for it.
        if (mediaApp != -1) {
            int app = mediaApp;
            stopMedia();
            startMedia(app);
        }
        bAllow96 = true;
    }

    /**
     * Starts ringing for the current incoming call: the ring tone, vibration, the screen woken and
     * the incoming-call notification with answer, decline and ignore; or stops all of it.
     */
    public void StartStopRing(boolean start) {
        SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
        try {
            // A tone that is already playing is stopped and released first, so starting twice
            // never leaves two players looping.
            mediasem.acquire();
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            String tone = app.getRingTone();
            // An empty tone setting gives a silent ring: vibration and the notification only.
            if (start && tone.length() > 0) {
                MediaPlayer player = new MediaPlayer();
                try {
                    player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
                    player.setDataSource(context, Uri.parse(tone));
                    player.setLooping(true);
                    player.prepare();
                    player.start();
                    mediaPlayer = player;
                } catch (IOException | RuntimeException e) {
                    // A tone that cannot be opened or played is logged and its player released;
                    // the ringing goes on without sound.
                    DBG_LOG("ring tone " + e);
                    player.release();
                }
            }
            mediasem.release();
        } catch (InterruptedException e) {
            return;
        }
        vibrateManager = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibration is skipped only in silent ringer mode. With no AudioManager the phone
        // vibrates.
        boolean vibrate = mAudioManager == null || mAudioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT;
        if (vibrateManager != null) {
            // Pattern {0, 800, 800} with repeat index 0: no delay, 800 ms on, 800 ms off, repeated
            // until cancel.
            if (start && vibrate) vibrateManager.vibrate(new long[] {0, 800, 800}, 0);
            else vibrateManager.cancel();
        }
        SoftPhoneApplication.bRinging = start;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Stopping ends here: the incoming-call notification is removed and its flag cleared. The
        // screen is woken only when ringing starts.
        if (!start) {
            if (nm != null) nm.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
            SoftPhoneApplication.bNotifIncomfire = false;
            return;
        }
        SoftPhoneActivity a = activity();
        if (a != null) a.wakeWl_acquire(3);
        AppStates apps = SoftPhoneActivity.apps;
        // The caller line shows the current appearance's name, else its number. It is empty when
        // no appearances exist.
        String caller = apps == null ? "" : apps.GetName(iCurrentApp) != null ? apps.GetName(iCurrentApp) : apps.GetNumber(iCurrentApp);
        // The channel id encodes the ring options: "ds" for no tone, "d" for the tone at
        // SoftPhoneApplication.ringUriPath, "x" for any other tone, then "v" when vibrating. For
        // example, ringNotifNum 2 with a custom tone and vibration gives NOTIF_2xv.
        String channel = "NOTIF_" + SoftPhoneApplication.ringNotifNum
                + (app.getRingTone().length() == 0 ? "ds" : app.getRingTone().equals(SoftPhoneApplication.ringUriPath) ? "d" : "x")
                + (vibrate ? "v" : "");
        // Tapping the notification and its full-screen intent open the activity with no action.
        // Answer and decline open it with the action Positive or Negative. Ignore and dismissing
        // the notification go to the broadcast receiver instead.
        NotificationCompat.Builder b = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.dubline_icon)
                .setContentTitle(app.getString(R.string.calling))
                .setContentText(caller)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .setContentIntent(activityIntent(null, 0))
                .setFullScreenIntent(activityIntent(null, 0), true)
                .addAction(R.drawable.answer_icon, app.getString(R.string.answer), activityIntent("Positive", 1))
                .addAction(R.drawable.decline_icon, app.getString(R.string.decline), activityIntent("Negative", 2))
                .addAction(R.drawable.decline_icon, "Ignore", broadcast(new Intent("ACTION_IGNORE"), 3))
                .setDeleteIntent(broadcast(new Intent().putExtra("NOTIFICATION_INCOMFIRE_ID", SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID), 4));
        SoftPhoneApplication.bNotifComplete = false;
        SoftPhoneApplication.bNotifIncomfire = true;
        if (nm != null) nm.notify(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID, b.build());
    }

    /**
     * Request codes are NOTIFICATION_INCOMFIRE_ID*10 plus 0 to 4, so the answer, decline, ignore
     * and delete intents do not replace one another under FLAG_UPDATE_CURRENT.
     */
    private PendingIntent broadcast(Intent intent, int request) {
        // Names the receiver class nested in SoftPhoneApplication, making the broadcast explicit.
        intent.setClassName(context, "com.elronix.softphonelib.SoftPhoneApplication$MyBroadcastReceiver");
        return PendingIntent.getBroadcast(context, SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID * 10 + request, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent activityIntent(String answer, int request) {
        Intent i = new Intent(context, SoftPhoneActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Answer and decline carry their word both as the intent's action and as the MDS_IncomFire
        // extra.
        if (answer != null) i.setAction(answer).putExtra("MDS_IncomFire", answer);
        return PendingIntent.getActivity(context, SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID * 10 + request, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The worker: takes the activity's command frames and the PBX's messages until it is stopped. */
    private void run() {
        // The condition is checked once per pass, so clearing worker (exit frame or handleDestroy)
        // stops the loop after the current pass.
        while (worker == Thread.currentThread()) {
            try {
                byte[] frame = SoftPhoneActivity.commandBuffer == null ? null : SoftPhoneActivity.commandBuffer.readCommand(50);
                // With no command buffer there is nothing to wait on, so the thread sleeps 50 ms
                // instead of spinning.
                if (frame == null && SoftPhoneActivity.commandBuffer == null) Thread.sleep(50);
                if (frame != null) command(frame);
                // Every queued PBX message is handled before tick, so tick sees the latest
                // registration state and lastRx.
                for (String[] m; (m = inbox.poll()) != null; ) message(m);
                tick();
            } catch (InterruptedException e) {
                break;
            } catch (RuntimeException e) {
                // A runtime error in one frame or message, such as a PBX line with too few fields,
                // is logged, and the loop goes on with the next pass.
                Log.e(TAG, "worker", e);
                DBG_LOG("worker " + e);
            }
        }
        // Once the loop ends, the link closes with BYE and each call still held is cleared.
        disconnect(true);
    }

    /**
     * Key codes 1 to 12 index this string at code-1: code 10 is '0', 11 is '*' and 12 is '#'.
     */
    private static final String DIGITS = "1234567890*#";

    /** A frame from the activity: {'c', code} a key or command, {'b', 0|1} the headset hook, {'a', 0} exit. */
    private void command(byte[] frame) {
        if (SoftPhoneApplication.bLog2) DBG_LOG("command " + (char) frame[0] + " " + frame[1]);
        AppStates apps = SoftPhoneActivity.apps;
        int cur = iCurrentApp;
        // The current appearance's state, read once, decides between DTMF and collecting a digit,
        // and between answering and hanging up.
        int state = apps == null ? 0 : apps.GetState(cur);
        if (frame[0] == 'a') {
            // Exit frame: HANGUP is sent for each call with an id, then worker is cleared so run
            // ends and disconnects.
            for (int i = 0; i < callIds.length; i++) if (callIds[i] != null) send("HANGUP", callIds[i]);
            worker = null;
            return;
        }
        // For example, while the current call is in state 7, either hook value becomes key 16 and
        // answers; in any other state it becomes key 18 and hangs up.
        if (frame[0] == 'b') {
            // The headset key answers a ringing call and ends any other.
            command(new byte[] {'c', (byte) (state == 7 ? 16 : 18)});
            return;
        }
        // Masked to 0..255 because Java bytes are signed; without it, codes above 127 would be
        // negative.
        int code = frame[1] & 0xff;
        if (code >= 1 && code <= 12) {
            char digit = DIGITS.charAt(code - 1);
            // Only a connected current call (state 3) with an id gets the digit as DTMF. Otherwise
            // the digit is added to the number for the next dial.
            if (state == 3 && callIds[cur] != null) send("DTMF", callIds[cur], String.valueOf(digit));
            else dialled.append(digit);
            return;
        }
        // Every key below works on the appearances, so none of them acts before they exist.
        if (apps == null) return;
        switch (code) {
            case 16:
                // Key 16 answers a ringing current call, stopping the ring first, or dials the
                // collected digits. With nothing collected and nothing ringing it does nothing.
                if (state == 7) {
                    StartStopRing(false);
                    send("ANSWER", callIds[cur]);
                } else if (dialled.length() > 0) {
                    dial(apps);
                }
                break;
            case 18:
                // Key 18 always drops the collected digits, and hangs up the current call if it
                // has an id.
                dialled.setLength(0);
                if (cur >= 0 && callIds[cur] != null) {
                    if (state == 7) StartStopRing(false);
                    send("HANGUP", callIds[cur]);
                }
                break;
            case 100: {
                // The hold key: a connected call goes on hold; with none connected, the current
                // (or another) held call is retrieved.
                // The state is taken at once, so a second key press acts on it; the PBX confirms.
                int connected = apps.GetAppearance(3);
                if (connected != -1) {
                    apps.SetState(connected, 11);
                    send("HOLD", callIds[connected]);
                } else {
                    int held = apps.GetState(cur) == 11 ? cur : apps.GetAppearance(11);
                    if (held != -1) {
                        iCurrentApp = held;
                        apps.SetState(held, 3);
                        send("RETRIEVE", callIds[held]);
                    }
                }
                break;
            }
            case 102: {
                // Key 102 sends TRANSFER with the current and the other call's ids. Nothing is
                // sent without a second call.
                int other = other(apps, cur);
                if (other != -1) send("TRANSFER", callIds[cur], callIds[other]);
                break;
            }
            case 103:
                // Key 103 toggles: a conferenced current call is split, otherwise it is joined
                // with the other call, if there is one.
                if (apps.GetConfer(cur)) send("SPLIT", callIds[cur]);
                else if (other(apps, cur) != -1) send("CONFER", callIds[cur], callIds[other(apps, cur)]);
                break;
            case 104: {
                // Key 104 answers a waiting call (state 6). A connected current call is put on
                // hold first and the waiting one becomes current.
                int waiting = apps.GetAppInState(-1, 6, false);
                if (waiting == -1) waiting = apps.GetAppInState(-1, 6, true);
                if (waiting != -1) {
                    if (apps.GetState(cur) == 3) send("HOLD", callIds[cur]);
                    iCurrentApp = waiting;
                    send("ANSWER", callIds[waiting]);
                }
                break;
            }
            case 105: {
                int waiting = apps.GetAppInState(-1, 6, false);
                if (waiting == -1) waiting = apps.GetAppInState(-1, 6, true);
                // Key 105 hangs up the waiting call and leaves the current one as it is.
                if (waiting != -1) send("HANGUP", callIds[waiting]);
                break;
            }
            case 106: {
                // The line key of the other call: it becomes the current one; the hold key follows.
                int other = other(apps, cur);
                if (other != -1) iCurrentApp = other;
                break;
            }
            case 95:
            case 96:
                // Key 96 turns the loudspeaker on and 95 turns it off, on the device, in the
                // activity and, for a current call with an id, at the PBX.
                if (mAudioManager != null) mAudioManager.setSpeakerphoneOn(code == 96);
                SoftPhoneActivity.setLoudspeaker(code == 96);
                if (cur >= 0 && callIds[cur] != null) send("AUDIO", callIds[cur], code == 96 ? "speaker" : "handset");
                break;
            case 120:
            case 121:
                // Key 120 starts Bluetooth SCO audio and 121 stops it; the flag follows even
                // without an AudioManager.
                SoftPhoneApplication.bBlueActive = code == 120;
                if (mAudioManager != null) {
                    if (code == 120) mAudioManager.startBluetoothSco();
                    else mAudioManager.stopBluetoothSco();
                }
                break;
            case 107:
                redraw(true);
                break;
            case 94:
                // The encryption setting changed; the PBX keeps it for the account's calls.
                send("SET", "encrypt", SoftPhoneApplication.bIsEncrypt ? "1" : "0");
                break;
            case 17:
                // The down key in a call shows its statistics, the up key the call again.
                if (bCallActive) show(R.layout.call_stats);
                break;
            case 14:
                if (bCallActive) show(R.layout.call_active);
                break;
            case 118:
                // Key 118 reopens the call's audio stream, for example after an audio device
                // change.
                DOrestartStream();
                break;
            case 119:
                // Key 119 restarts the ring only while the current call still rings.
                if (state == 7) StartStopRing(true);
                break;
            default:
                break;
        }
    }

    /** Another appearance that holds a call, or -1. */
    private static int other(AppStates apps, int cur) {
        // Scans from slot 0, so with several other calls the lowest one wins. State 0 is a free
        // appearance.
        for (int i = 0; i < AppStates.MAX_APPS; i++) if (i != cur && apps.GetState(i) != 0) return i;
        return -1;
    }

    /** Dials the collected digits on a free appearance. */
    private void dial(AppStates apps) {
        int slot = -1;
        // A slot counts as free only when its state is 0 and no call id is left on it.
        for (int i = 0; i < AppStates.MAX_APPS && slot == -1; i++) if (apps.GetState(i) == 0 && callIds[i] == null) slot = i;
        String number = dialled.toString();
        dialled.setLength(0);
        // The digits are dropped even when no slot is free, so the same number is not dialled
        // again by itself.
        if (slot == -1) return;
        int connected = apps.GetAppearance(3);
        // A connected call goes on hold before the new one is dialled.
        if (connected != -1) send("HOLD", callIds[connected]);
        // The local id is what later CALLSTATE lines for this call carry, so appOf can find the
        // slot.
        callIds[slot] = "out" + slot + "-" + System.currentTimeMillis();
        // The new appearance starts in state 5 with the dialled number and no name, until the
        // activity or the PBX gives it one.
        apps.SetState(slot, 5);
        apps.SetNameAndNumber(slot, number, null);
        iCurrentApp = slot;
        bCallActive = true;
        show(R.layout.calling_waiting);
        send("DIAL", callIds[slot], number);
    }

    private SoftPhoneActivity activity() {
        // Prefers the activity given through setDialogActivity and falls back to the static
        // SoftPhoneActivity.softphoneActivity. It can still be null, so callers check it.
        return activity != null ? activity : SoftPhoneActivity.softphoneActivity;
    }

    private void show(int layout) {
        SoftPhoneActivity a = activity();
        if (a != null) a.changeDisplay(layout);
    }

    private void redraw(final boolean force) {
        final SoftPhoneActivity a = activity();
        // doDisplay is posted to the UI thread because the worker thread must not touch views.
        if (a != null) a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                a.doDisplay(force);
            }
        });
    }

    private static int appOf(String[] ids, String id) {
        // id.equals skips null slots; -1 means no appearance holds a call with this id.
        for (int i = 0; i < ids.length; i++) if (id.equals(ids[i])) return i;
        return -1;
    }

    /** A call's state from the PBX: CALLSTATE id state number name [called-number called-name | reason]. */
    private void callState(String[] m) {
        AppStates apps = SoftPhoneActivity.apps;
        if (apps == null) return;
        int app = appOf(callIds, m[1]);
        String state = m[2];
        // An unknown id is taken only as a new incoming call; any other state for an unknown id is
        // ignored.
        if (app == -1) {
            if (!state.equals("incoming")) return;
            // The first free slot takes the call. With all slots busy, the PBX is told to hang it
            // up at once.
            for (int i = 0; i < AppStates.MAX_APPS && app == -1; i++) if (apps.GetState(i) == 0 && callIds[i] == null) app = i;
            if (app == -1) {
                send("HANGUP", m[1]);
                return;
            }
            callIds[app] = m[1];
            // For incoming calls, m[3] is the caller's number and m[4] its name; an empty name is
            // stored as null.
            apps.SetNameAndNumber(app, m[3], m[4].isEmpty() ? null : m[4]);
        }
        switch (state) {
            case "ringing":
            case "connected":
            case "conference":
                // Only for the current appearance: the name the activity gave the dialled number
                // sits on pseudo-appearance -2 and is copied over once, with the photo reset.
                if (apps.GetName(app) == null && apps.GetName(-2) != null && app == iCurrentApp) {
                    // The name the activity gave the number it dialled.
                    apps.SetNameAndNumber(app, apps.GetNumber(app), apps.GetName(-2));
                    apps.SetPhoto(app, null);
                }
                // Otherwise a name from the PBX in m[4] fills a still unnamed appearance.
                if (apps.GetName(app) == null && !m[4].isEmpty()) apps.SetNameAndNumber(app, apps.GetNumber(app), m[4]);
                // PBX states map to appearance states: ringing gives 5, connected and conference
                // give 3, and the conference flag is set only for conference.
                apps.SetState(app, state.equals("ringing") ? 5 : 3);
                apps.SetConfer(app, state.equals("conference"));
                if (!state.equals("ringing")) {
                    // A connected call becomes the current one. A conference keeps the current
                    // appearance, and the audio started is that appearance's.
                    if (state.equals("connected")) iCurrentApp = app;
                    currentLcd();
                    // startMedia returns at once if this appearance already streams, so repeated
                    // connected messages do not restart the audio.
                    startMedia(iCurrentApp);
                    SoftPhoneApplication.getAppContext().showNotification(apps.GetName(app) != null ? apps.GetName(app) : apps.GetNumber(app));
                }
                bCallActive = true;
                show(R.layout.call_active);
                break;
            case "held":
                apps.SetState(app, 11);
                bHoldChange = true;
                show(R.layout.call_active);
                currentLcd();
                break;
            case "incoming":
                // For incoming calls, m[5] and m[6] are the called number and name; empty means
                // none.
                SoftPhoneApplication.calledNumber = m[5].isEmpty() ? null : m[5];
                SoftPhoneApplication.calledName = m[6].isEmpty() ? null : m[6];
                // When GetAnyStates finds a call in state 3, 5 or 11, the new call waits in state
                // 6 without ringing, and only the display is flagged and redrawn.
                if (apps.GetAnyStates(app, 3, false) || apps.GetAnyStates(app, 5, false) || apps.GetAnyStates(app, 11, false)) {
                    apps.SetState(app, 6);
                    apps.SetDisplayUpdate(iCurrentApp, true);
                    redraw(true);
                } else if (SoftPhoneApplication.callState != 0) {
                    // A mobile call is up: the call waits, queued, and rings when that one ends.
                    apps.SetState(app, 7);
                    apps.SetQueued(app, true);
                    iCurrentApp = app;
                } else {
                    apps.SetState(app, 7);
                    iCurrentApp = app;
                    StartStopRing(true);
                    show(R.layout.calling_active);
                }
                break;
            case "cleared":
                // The reason is m[5] when the line has it, else empty.
                cleared(apps, app, m.length > 5 ? m[5] : "");
                break;
            default:
                break;
        }
        // Each handled CALLSTATE reschedules timerTask12 200 ms later. postTimer removes a pending
        // run first, so a burst of messages runs it once.
        postTimer(SoftPhoneActivity.timerTask12, 200);
    }

    /** A call ended: the screen says so, and a moment later the appearance is freed. */
    private void cleared(AppStates apps, int app, String reason) {
        // The delayed path runs once (clearAt 0), only for the current call, with a reason other
        // than "transferred", and not for a call still ringing in. For example, "busy" on a
        // current call ringing out stays on the screen for 1.5 s before tick calls this again.
        if (!reason.isEmpty() && !reason.equals("transferred") && app == iCurrentApp && clearAt[app] == 0 && apps.GetState(app) != 7) {
            // The PBX's reason (busy, say) stays on the line of a call that rang out or was up
            // for a moment first; a ringing call that the caller ends stops at once.
            if (apps.GetState(app) != 3) apps.SetState(app, 5);
            clearAt[app] = System.currentTimeMillis() + 1500;
            clearReason[app] = reason;
            show(R.layout.call_active);
            lcd(reason);
            return;
        }
        // From here the appearance is freed: the ring stops if it rang, the id and LCD text are
        // dropped, its audio is closed and its state becomes 9.
        clearAt[app] = 0;
        if (apps.GetState(app) == 7) StartStopRing(false);
        callIds[app] = null;
        lcdText[app] = null;
        if (app == mediaApp) stopMedia();
        apps.SetTransferred(app, reason.equals("transferred"));
        apps.SetState(app, 9);
        apps.SetVerify(app);
        if (!reason.isEmpty() && !reason.equals("transferred") && app == iCurrentApp) lcd(reason);
        // If another appearance holds a live call (state other than 9), it becomes current and its
        // LCD text returns. Otherwise the phone goes idle.
        int other = other(apps, app);
        if (other != -1 && apps.GetState(other) != 9) {
            iCurrentApp = other;
            currentLcd();
        } else {
            bCallActive = false;
            // The name the activity gave a number it dialled is not kept for the next call.
            apps.SetNameAndNumber(-2, null, null);
            SoftPhoneApplication.getAppContext().hideNotification();
            // tick unsets the current appearance and runs timerTask12 1.5 s later.
            idleAt = System.currentTimeMillis() + 1500;
        }
        redraw(true);
        // Each ended call reloads the call history so the recents and the missed count follow.
        send("GET", "history");
        askedHistory = true;
    }

    /** The caller line follows the current call: its last LCD text is shown again. */
    private void currentLcd() {
        if (iCurrentApp != -1 && lcdText[iCurrentApp] != null) lcd(lcdText[iCurrentApp]);
    }

    /** Gives the screens line 2 of the LCD: a record 0x12 of the ST7066 character set. */
    private void lcd(String text) {
        SoftPhoneActivity a = activity();
        if (a == null) return;
        // ISO-8859-1 gives one byte per character; a character outside it is sent as the charset's
        // replacement byte.
        byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
        // At most 20 characters are kept: "Call rejected by user" (21 characters) loses its last
        // letter.
        int n = Math.min(t.length, 20);
        byte[] rec = new byte[4 + n];
        rec[0] = 0x12;
        rec[1] = (byte) rec.length;
        rec[2] = 2;
        System.arraycopy(t, 0, rec, 4, n);
        a.receiveApiMsg(rec, rec.length);
    }

    private static void postTimer(Runnable task, long delay) {
        // Nothing is posted until the activity's handler and the task both exist.
        if (SoftPhoneActivity.mHandler != null && task != null) {
            SoftPhoneActivity.mHandler.removeCallbacks(task);
            SoftPhoneActivity.mHandler.postDelayed(task, delay);
        }
    }

    /**
     * The call's audio: frames from the microphone (silence while muted) go to the PBX over UDP,
     * the frames that come back are played; the counts are the call statistics.
     */
    private void startMedia(int app) {
        // A stream for the same appearance is kept as it is; a stream for another appearance is
        // closed first.
        if (media != null && mediaApp == app) return;
        stopMedia();
        try {
            // Port 0 lets the system pick a free port on the loopback address. That port goes to
            // the PBX in the MEDIA message, and the PBX's own port comes back in its MEDIA reply.
            final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            media = socket;
            mediaApp = app;
            // The counters restart with each stream, so call_stats shows this stream only.
            iRtpRXDPackets = iRtpTXDPackets = 0;
            thread_max = thread_avg = 0;
            send("MEDIA", callIds[app], String.valueOf(socket.getLocalPort()));
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    audio(socket);
                }
            }, "SoftphoneDialog-audio");
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            // If the socket cannot be opened, the call goes on without audio.
            DBG_LOG("media " + e);
        }
    }

    private void stopMedia() {
        // media is cleared before the close, so the audio thread's loop test fails and its waiting
        // receive ends on the closed socket.
        DatagramSocket m = media;
        media = null;
        mediaApp = -1;
        if (m != null) m.close();
    }

    /** The PBX's end of the call's audio. */
    private volatile InetSocketAddress mediaPeer = null;

    private void audio(DatagramSocket socket) {
        // 320 bytes are 160 16-bit samples, which is 20 ms at 8000 Hz and matches the 20 ms pace
        // of the loop.
        final int frame = 320;
        AudioRecord mic = null;
        AudioTrack speaker = null;
        try {
            // Both buffers hold four frames (1280 bytes).
            mic = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, frame * 4);
            speaker = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, frame * 4, AudioTrack.MODE_STREAM);
            mic.startRecording();
            speaker.play();
        } catch (RuntimeException e) {
            // If a device cannot be opened, the loop still runs with that side null: packets are
            // still counted, but nothing is recorded or played.
            DBG_LOG("audio devices " + e);
        }
        bRecThreadRunning = true;
        byte[] out = new byte[frame], in = new byte[2048];
        long loops = 0, total = 0;
        try {
            // A receive waits at most 20 ms, so a missing packet holds up a pass by at most one
            // frame.
            socket.setSoTimeout(20);
            while (media == socket) {
                long start = System.nanoTime();
                if (mic != null) mic.read(out, 0, frame);
                // While muted, frames of silence are still sent, so the PBX keeps getting one
                // frame per pass.
                if (bMuteN) java.util.Arrays.fill(out, (byte) 0);
                InetSocketAddress peer = mediaPeer;
                if (peer != null) {
                    socket.send(new DatagramPacket(out, frame, peer));
                    iRtpTXDPackets++;
                }
                try {
                    DatagramPacket p = new DatagramPacket(in, in.length);
                    socket.receive(p);
                    iRtpRXDPackets++;
                    jPlay++;
                    if (speaker != null) speaker.write(p.getData(), 0, p.getLength());
                } catch (java.net.SocketTimeoutException e) {
                    // A timeout counts as a dry drop only once the PBX's port is known.
                    if (peer != null) dry_drop++;
                }
                long took = System.nanoTime() - start;
                loops++;
                total += took;
                thread_max = Math.max(thread_max, took);
                thread_avg = total / loops;
                // Quality 0 to 4 comes from packets received per packet sent. For example, 90
                // received for 100 sent gives 360/100 = 3; with no peer it is 0. Each change posts
                // timerTask10 at once.
                int quality = peer == null ? 0 : (int) Math.min(4, iRtpRXDPackets * 4 / Math.max(1, iRtpTXDPackets));
                if (quality != rxQuality) {
                    rxQuality = quality;
                    postTimer(SoftPhoneActivity.timerTask10, 0);
                }
                // Sleeps whatever is left of 20 ms. A pass that took 20 ms or more goes on at
                // once.
                Thread.sleep(Math.max(0, 20 - took / 1000000));
            }
        } catch (IOException | InterruptedException ignored) {
        } finally {
            // A closed socket or an interrupt ends the loop; the devices are released and the peer
            // forgotten either way.
            bRecThreadRunning = false;
            if (mic != null) mic.release();
            if (speaker != null) speaker.release();
            mediaPeer = null;
        }
    }


    /** Keeps the link as the stored account and the UI's flags ask, and passes on their requests. */
    private void tick() {
        long now = System.currentTimeMillis();
        SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
        // Once a second the wake lock is counted down, whether or not the link is up.
        if (now - lastWake >= 1000) {
            lastWake = now;
            wakeLocks();
        }
        // A reconnect request drops the link with BYE and allows an immediate connect.
        if (bReconnectConnection) {
            bReconnectConnection = false;
            disconnect(true);
            nextConnect = 0;
        }
        // A network change drops the link without BYE and without the warning notification, then
        // allows an immediate connect instead of the 3 s wait.
        if (bNetworkChange) {
            bNetworkChange = false;
            if (socket != null) linkLost(false);
            nextConnect = 0;
        }
        String address = app.getIpAddr1();
        // With no stored address, a connection state other than 5, or a paused connection, the
        // link is closed and pending retries are dropped.
        if (address.length() == 0 || SoftPhoneActivity.iConnectionState != 5 || SoftPhoneApplication.bPauseConnection) {
            if (socket != null) disconnect(true);
            bRetryConnection = false;
            return;
        }
        if (socket == null) {
            // A retry request skips the wait in nextConnect.
            if (bRetryConnection || now >= nextConnect) {
                bRetryConnection = false;
                connect(address, app);
            }
            return;
        }
        // Everything below needs a registered link.
        if (!registered) return;
        if (bMuteN != mutedSent && mediaApp != -1 && callIds[mediaApp] != null) {
            mutedSent = bMuteN;
            send("AUDIO", callIds[mediaApp], bMuteN ? "mute" : "unmute");
        }
        // Delayed clears whose 1.5 s has passed are finished here. -1 marks the second pass, so
        // cleared frees the slot instead of delaying again.
        for (int i = 0; i < clearAt.length; i++) {
            if (clearAt[i] != 0 && now >= clearAt[i] && SoftPhoneActivity.apps != null) {
                clearAt[i] = -1;
                cleared(SoftPhoneActivity.apps, i, clearReason[i]);
            }
        }
        if (idleAt != 0 && now >= idleAt) {
            idleAt = 0;
            // No call left: none is current, so the next dial names its own appearance.
            if (!bCallActive) iCurrentApp = -1;
            postTimer(SoftPhoneActivity.timerTask12, 0);
        }
        // While connected, a retry request only repeats the registered status to the screens.
        if (bRetryConnection) {
            bRetryConnection = false;
            status(7);
        }
        // With a PING every 5 s, 15 s without any line from the PBX is taken as a lost link;
        // reconnecting waits 3 s.
        if (now - lastRx > SILENCE_MS) {
            linkLost(true);
            return;
        }
        if (now - lastBeat >= 1000) {
            lastBeat = now;
            if (--iHeartBeatCount <= 0) {
                send("PING");
                iHeartBeatCount = 5;
            }
        }
        // Each GET goes once while its check flag is set. The asked flag becomes true only if the
        // write succeeded, so a failed send is tried again on the next pass.
        if (SoftPhoneApplication.bCheckSettings && !askedSettings) askedSettings = send("GET", "settings");
        if (SoftPhoneApplication.bCheckGroups && !askedDirectory) askedDirectory = send("GET", "directory");
        if (SoftPhoneApplication.bCheckMissedCalls && !askedHistory) askedHistory = send("GET", "history");
        if (bClearMissedCalls) {
            bClearMissedCalls = false;
            send("CLEARMISSED");
            iMissedCalls = 0;
            if (service != null) service.changeMissedCallNotification(0);
        }
        // Each SET flag stays raised until its send succeeds.
        if (bSetCLI) bSetCLI = !send("SET", "CLI", app.getCLI() ? "1" : "0");
        if (bSetDND) bSetDND = !send("SET", "DND", app.getDND() ? "1" : "0");
        if (bSetDivSettings) bSetDivSettings = !send("SET", "div", app.getDIVSetting(), "divDest", app.getDIVDest());
        if (bSetDnaSettings)
            bSetDnaSettings = !send("SET", "dna", app.getDNASetting(), "dnaDest", app.getDNADest(), "dnaTime", app.getDNATime());
        if (bSetDobSettings) bSetDobSettings = !send("SET", "dob", app.getDOBSetting(), "dobDest", app.getDOBDest());
        if (bShowAccountSettingWebpage && activity != null) {
            bShowAccountSettingWebpage = false;
            // The page opens with the registration name as its user parameter. Only the activity
            // given through setDialogActivity is used here.
            activity.reloadAccountSettingsView(app.getSettingsUrl() + "?user=" + app.getRegName());
        }
        if (bSendLog) {
            bSendLog = false;
            sendLogs();
        }
        if (SoftPhoneActivity.sDialStr != null && activity() != null && !SoftPhoneApplication.bCheckSettings && !SoftPhoneApplication.bCheckGroups) {
            // A tel: or dubline: link the app was opened with: dialled as the dial pad does, once
            // the PBX's codes and directory are in.
            final String number = SoftPhoneActivity.sDialStr;
            final SoftPhoneActivity a = activity();
            SoftPhoneActivity.sDialStr = null;
            a.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If makeCall refuses the number, changeDisplay(-1) is called on the UI
                    // thread.
                    if (!a.makeCall(number)) a.changeDisplay(-1);
                }
            });
        }
        if (bSendChat) sendChat();
        // A chat load starts only when no CHAT GET is pending; askedChat counts the GETs not yet
        // answered.
        if (bLoadChat && askedChat == 0 && send("CHAT", "GET")) askedChat++;
    }

    /**
     * Sends the chat work the screens queued: new messages (escaped for the wire as the ChatMsg
     * constructor unescapes them), read marks ("1"), deletions ("2") and the typing state; then
     * the conversations are loaded again.
     */
    private void sendChat() {
        try {
            chatsem.acquire();
        } catch (InterruptedException e) {
            // An interrupt leaves bSendChat raised, so the next tick tries again.
            return;
        }
        try {
            if (SoftPhoneApplication.newChatMsgs != null) {
                for (ChatMsg c : SoftPhoneApplication.newChatMsgs) {
                    StringBuilder devs = new StringBuilder();
                    // Recipients are joined with '|': devices 12 and 15 give "12|15".
                    for (int i = 0; i < c.getToDevSize(); i++) devs.append(i > 0 ? "|" : "").append(c.getToDev(i));
                    send("CHAT", "SEND", devs.toString(), escapeChat(c.getMsg()));
                }
                SoftPhoneApplication.newChatMsgs.clear();
            }
            if (SoftPhoneApplication.chatMsgs != null) {
                for (ChatMsg c : SoftPhoneApplication.chatMsgs) {
                    if (c.getWrite().equals("1")) send("CHAT", "READ", String.valueOf(c.getMsgId()));
                    else if (c.getWrite().equals("2")) send("CHAT", "DELETE", String.valueOf(c.getMsgId()));
                    // Each message's mark returns to "0" after this pass, marked or not.
                    c.setWrite("0");
                }
            }
            String typing = SoftPhoneApplication.typingDevs;
            if (typing != null) {
                // The first character of typingDevs goes as its own field and the rest as the next
                // field.
                send("CHAT", "TYPING", typing.substring(0, 1), typing.substring(1));
                SoftPhoneApplication.typingDevs = null;
            }
            bSendChat = false;
        } finally {
            chatsem.release();
        }
        // The reload is asked after chatsem is released. Each successful GET adds one to
        // askedChat, and only the END that brings it back to 0 replaces the list.
        if (send("CHAT", "GET")) askedChat++;
    }

    static String escapeChat(String text) {
        // Backslashes are doubled first so the escapes added after are not doubled again. Double
        // quotes become single quotes, and < > % become character references, so "a<b" becomes
        // "a&#60;b". send escapes the result once more for the line format.
        return text.replace("\\", "\\\\").replace("\"", "'").replace("<", "&#60;").replace(">", "&#62;").replace("%", "&#37;")
                .replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    /** A chat message from the PBX: MSG id from time devs names reads text. */
    private static ChatMsg chatMsg(String[] m) {
        // Fields are m[1] id, m[2] from, m[3] time, m[4] devs, m[5] names, m[6] reads and m[7]
        // text, with lists split on '|'. ChatMsg takes them as from, names, devs, id, time, reads,
        // text. A non-numeric id or time throws, and run logs it.
        return new ChatMsg(m[2], new ArrayList<>(Arrays.asList(m[5].split("\\|"))), new ArrayList<>(Arrays.asList(m[4].split("\\|"))),
                Integer.parseInt(m[1]), Long.parseLong(m[3]), new ArrayList<>(Arrays.asList(m[6].split("\\|"))), m[7]);
    }

    /**
     * The chat messages are in (a load), or one came (a new message): the lists and screens follow.
     * A load keeps the messages that the screens marked (read "1", delete "2") and sendChat has not sent yet.
     */
    private void chatLoaded(List<ChatMsg> msgs, boolean load) {
        int unread = 0;
        try {
            chatsem.acquire();
            if (load) {
                java.util.Map<Integer, ChatMsg> marked = new java.util.HashMap<>();
                // Messages whose mark is not yet sent are kept by id, so a load does not undo a
                // read or delete that the screens asked for before sendChat ran.
                for (ChatMsg c : SoftPhoneApplication.chatMsgs) if (!c.getWrite().equals("0")) marked.put(c.getMsgId(), c);
                SoftPhoneApplication.chatMsgs.clear();
                for (ChatMsg c : msgs) SoftPhoneApplication.chatMsgs.add(marked.containsKey(c.getMsgId()) ? marked.get(c.getMsgId()) : c);
            } else SoftPhoneApplication.chatMsgs.addAll(msgs);
            // ChatSorter orders the whole list after each change.
            java.util.Collections.sort(SoftPhoneApplication.chatMsgs, new ChatSorter());
            // Unread counts the messages whose read state for sMyName over all their devices is
            // "0".
            for (ChatMsg c : SoftPhoneApplication.chatMsgs)
                if ("0".equals(c.getReadState(SoftPhoneApplication.sMyName, c.getToAllDevs()))) unread++;
            // Only a load lowers bLoadChat; a single new message leaves it as it was.
            if (load) bLoadChat = false;
            chatsem.release();
        } catch (InterruptedException e) {
            return;
        }
        // The chat notification changes only for a new message, not for a load.
        if (!load && service != null) service.changeChatNotification(unread);
        SoftPhoneActivity a = activity();
        if (a != null) a.flagChatActivity();
    }

    /**
     * Counts the screen's wake lock down by a second and releases it at 0: a partial or full wake
     * counts from its seconds, a ring or call wake lasts while the phone rings or a call is up.
     */
    private void wakeLocks() {
        if (SoftPhoneActivity.wakeWl == null) return;
        // Types 3 and above stay held while a call is up or the phone rings. Lower types count
        // wakeWlCount down: a count of 3 releases the lock on the third second.
        boolean held = SoftPhoneActivity.wakeWlType >= 3 ? bCallActive || SoftPhoneApplication.bRinging
                : --SoftPhoneActivity.wakeWlCount > 0;
        if (held) return;
        try {
            SoftPhoneActivity.wakeWl.release();
        } catch (RuntimeException e) {
            // A failed release is logged, and the fields are cleared anyway so the lock is not
            // released a second time.
            DBG_LOG("wake lock " + e);
        }
        SoftPhoneActivity.wakeWl = null;
        SoftPhoneActivity.wakeWlType = 0;
        SoftPhoneActivity.wakeWlCount = 0;
    }

    /** Connects to host[:port] (a scheme or a path around it is left out) and registers. */
    private void connect(String address, SoftPhoneApplication app) {
        long now = System.currentTimeMillis();
        // Set first, so any failure below waits 3 s before the next try.
        nextConnect = now + RETRY_MS;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo net = cm == null ? null : cm.getActiveNetworkInfo();
        // With no connected network, the notification shows state 1 and no socket is opened.
        if (net == null || !net.isConnected()) {
            if (service != null) service.changeNotification(1);
            return;
        }
        String hostPort = address.replaceFirst("^[a-zA-Z]+://", "").replaceFirst("/.*$", "");
        // The last ':' separates the port; a colon at index 0 is not taken as one.
        int colon = hostPort.lastIndexOf(':');
        try {
            String host = colon > 0 ? hostPort.substring(0, colon) : hostPort;
            // A non-numeric port throws NumberFormatException, which is handled below like a
            // failed connect.
            int port = colon > 0 ? Integer.parseInt(hostPort.substring(colon + 1)) : DEFAULT_PORT;
            Socket s = new Socket();
            // The TCP connect waits at most RETRY_MS (3 s).
            s.connect(new InetSocketAddress(host, port), (int) RETRY_MS);
            socket = s;
            // With autoflush, each println reaches the socket at once, and send can check for
            // errors right after.
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            // Lines left over from an earlier link are dropped before the new reader starts.
            inbox.clear();
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    read(s);
                }
            }, "SoftphoneDialog-link");
            reader.setDaemon(true);
            reader.start();
            // lastRx starts at connect time; the silence check only runs once the link is
            // registered.
            lastRx = now;
            // The PBX answers REGISTERED or REFUSED.
            send("REGISTER", app.getRegName(), app.getRegPin(), app.getPbxName2());
        } catch (IOException | RuntimeException e) {
            DBG_LOG("connect " + address + ": " + e);
            // A failed connect shows notification state 2 and waits the 3 s set above.
            socket = null;
            if (service != null) service.changeNotification(2);
        }
    }

    /** The link's reader thread: each line becomes a message for the worker. */
    private void read(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                // A limit of -1 keeps trailing empty fields, so a line ending in tabs still has
                // all its indexes.
                String[] m = line.split("\t", -1);
                // Fields are unescaped after the split, so an escaped tab never splits a field.
                for (int i = 0; i < m.length; i++) m[i] = unescape(m[i]);
                inbox.add(m);
            }
        } catch (IOException ignored) {
        }
        // Only the reader of the current socket reports the loss. disconnect sets socket to null
        // first, so a reader whose socket was closed on purpose stays quiet.
        if (s == socket) inbox.add(LINK_LOST);
    }

    private boolean send(String... fields) {
        // Returns false with no link, or once the PrintWriter has seen a write error. A null field
        // goes as an empty field.
        if (out == null) return false;
        StringBuilder b = new StringBuilder();
        for (String f : fields) b.append(b.length() > 0 ? "\t" : "").append(escape(f == null ? "" : f));
        out.println(b);
        return !out.checkError();
    }

    static String escape(String s) {
        // The backslash goes first so the escapes added after are not doubled: a tab becomes
        // backslash-t, and a backslash becomes two backslashes.
        return s.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n");
    }

    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Backslash-t and backslash-n decode to a tab and a line break. A backslash before any
            // other character gives that character, and a lone trailing backslash stays as it is.
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                b.append(n == 't' ? '\t' : n == 'n' ? '\n' : n);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private void disconnect(boolean bye) {
        if (socket == null) return;
        // BYE is written before the close only when the disconnect is wanted.
        if (bye) send("BYE");
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        // socket is cleared before the calls are, so the old reader's loss report is ignored.
        socket = null;
        out = null;
        registered = false;
        AppStates apps = SoftPhoneActivity.apps;
        for (int i = 0; i < callIds.length; i++) {
            // Each call still held is cleared with no reason, so it is freed at once; the 1.5 s
            // delay needs a reason.
            if (callIds[i] != null && apps != null) cleared(apps, i, "");
            callIds[i] = null;
        }
        bPbxSocketConnected = false;
        // Reset after the calls are cleared, because cleared marks the history as asked.
        askedSettings = askedDirectory = askedHistory = false;
        askedChat = 0;
    }

    /** The link went down: the screens show reconnecting, the notification warns, and it is tried again. */
    private void linkLost(boolean warn) {
        // No BYE: the link is already gone.
        disconnect(false);
        status(0);
        if (warn && service != null) service.changeNotification(2);
        // Reconnects after 3 s; a network change or a reconnect request in tick sets it to 0.
        nextConnect = System.currentTimeMillis() + RETRY_MS;
    }

    /** Tells the screens the link's state, as a status record: 7 registered, 0 lost. */
    private void status(int state) {
        SoftPhoneActivity a = activity();
        // A two-byte status record: type 3, then the state.
        if (a != null) a.receiveApiMsg(new byte[] {3, (byte) state}, 2);
    }

    /** A message from the PBX. */
    private void message(String[] m) {
        if (m == LINK_LOST) {
            // The marker from the reader; it is ignored if the link was already dropped.
            if (socket != null) linkLost(true);
            return;
        }
        // Any line counts as traffic for the 15 s silence check.
        lastRx = System.currentTimeMillis();
        SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
        switch (m[0]) {
            case "REGISTERED":
                // m[1] goes to sMyExtn, m[2] to sMyName and m[3] to spgidx. Settings, directory
                // and history are then asked for at once.
                registered = true;
                bPbxSocketConnected = true;
                SoftPhoneApplication.sMyExtn = m[1];
                SoftPhoneApplication.sMyName = m[2];
                SoftPhoneApplication.spgidx = m[3];
                iHeartBeatCount = 5;
                status(7);
                if (service != null) service.changeNotification(0);
                askedSettings = send("GET", "settings");
                askedDirectory = send("GET", "directory");
                askedHistory = send("GET", "history");
                break;
            case "REFUSED":
                DBG_LOG("refused: " + m[1]);
                // A refused registration closes the link without BYE and waits 10 s before the
                // next try.
                disconnect(false);
                if (service != null) service.changeNotification(2);
                nextConnect = System.currentTimeMillis() + REFUSED_RETRY_MS;
                break;
            case "SETTING":
                setting(m, app);
                break;
            case "VM":
                SoftPhoneApplication.iMyNewVM = Integer.parseInt(m[1]);
                if (service != null) service.changeVoiceMailNotification(SoftPhoneApplication.iMyNewVM);
                break;
            case "DEV":
            case "GROUP":
            case "CALL":
                // Rows of a directory or history load are gathered until their END.
                loading.add(m);
                break;
            case "MISSED":
                missedLoaded = Integer.parseInt(m[1]);
                break;
            case "CALLSTATE":
                callState(m);
                break;
            case "MSG":
                // While a CHAT GET is pending, MSG lines belong to the load; otherwise each one is
                // a new message and is added at once.
                if (askedChat > 0) chatLoading.add(chatMsg(m));
                else chatLoaded(java.util.Collections.singletonList(chatMsg(m)), false);
                break;
            case "TYPING": {
                SoftPhoneActivity a = activity();
                if (a != null) a.flagChatTyping(m[1], m[2], m[3]);
                break;
            }
            case "LCD": {
                int call = appOf(callIds, m[1]);
                // The text is kept for its call even when that call is not current; it is shown at
                // once only for the current one.
                if (call != -1) lcdText[call] = m[3];
                if (call == iCurrentApp && iCurrentApp != -1) lcd(m[3]);
                break;
            }
            case "MEDIA":
                // The PBX's audio port, on the loopback address like the local socket.
                mediaPeer = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(m[2]));
                break;
            case "END":
                if (m[1].equals("settings")) {
                    askedSettings = false;
                    SoftPhoneApplication.bCheckSettings = false;
                } else if (m[1].equals("directory")) {
                    directory();
                } else if (m[1].equals("history")) {
                    history();
                } else if (m[1].equals("chat")) {
                    // Only the END that answers the last pending GET applies its messages.
                    // Messages gathered before an earlier END are dropped.
                    if (askedChat > 0 && --askedChat == 0) chatLoaded(new ArrayList<>(chatLoading), true);
                    chatLoading.clear();
                }
                break;
            default:
                break;
        }
    }

    /** A setting the PBX holds for the user; written as coming from the server, so it is not sent back. */
    private void setting(String[] m, SoftPhoneApplication app) {
        // The fields from m[2] on depend on the key; unknown keys are ignored.
        switch (m[1]) {
            case "system": sSystemInfo = m[2]; break;
            case "codes":
                sInternational = m[2];
                sNational = m[3];
                sCountry = m[4];
                sArea = m[5];
                break;
            case "lineaccess":
                app.setLineAccessCode(m[2]);
                app.setImplicitDial(m[3].equals("1"));
                break;
            case "features":
                SoftPhoneApplication.bChatSupport = m[2].equals("1");
                SoftPhoneApplication.bContactPicSupport = m[3].equals("1");
                break;
            case "CLI": app.setCLI(m[2].equals("1"), true); break;
            case "DND": app.setDND(m[2].equals("1"), true); break;
            case "div": app.setDIVpref(m[2], m[3], true); break;
            case "dna":
                app.setDNApref(m[2], m[3], true);
                app.setDNATime(m[4], true);
                break;
            case "dob": app.setDOBpref(m[2], m[3], true); break;
            case "ringdest2": {
                // "-" means no ring destination and is stored as empty. The preference is written
                // only when it changes.
                String dest = m[2].equals("-") ? "" : m[2];
                SharedPreferences prefs = app.getPrefs();
                if (!prefs.getString("ringdest2", "").equals(dest)) prefs.edit().putString("ringdest2", dest).apply();
                break;
            }
            default: break;
        }
    }

    /** The directory is in: the lists, the Users rows, the groups, then the UI is told. */
    private void directory() {
        askedDirectory = false;
        List<String> idx = new ArrayList<>(), names = new ArrayList<>(), extns = new ArrayList<>(), types = new ArrayList<>(), pics = new ArrayList<>();
        ArrayList<grpDevices> groups = new ArrayList<>();
        ArrayList<grpMembers> members = new ArrayList<>();
        int devices = 0;
        for (String[] m : loading) {
            // Every row fills all five lists at the same index, which keeps them parallel.
            idx.add(m[1]);
            types.add(m[2]);
            names.add(m[3]);
            extns.add(m[4]);
            if (m[0].equals("DEV")) {
                // For DEV rows, m[5] is the picture, with "-" for none.
                pics.add(m[5].equals("-") ? "" : m[5]);
                devices++;
            } else {
                pics.add("");
                // For other rows, m[5] is a comma list of member devices. m[6] is "-" for a group
                // the user is not in, "L" when the user leads it, and m[7] is its new voicemail
                // count.
                members.add(new grpMembers(Integer.parseInt(m[1]), m[5].isEmpty() ? new ArrayList<String>() : Arrays.asList(m[5].split(","))));
                if (!m[6].equals("-")) groups.add(new grpDevices(m[1], m[3], m[4], m[6].equals("L"), Integer.parseInt(m[7])));
            }
        }
        loading.clear();
        try {
            // The lists are replaced under contactsem. An interrupt keeps the old lists and skips
            // the groups and the Users table.
            contactsem.acquire();
            setAll(internalContactIdx, idx);
            setAll(internalContactNames, names);
            setAll(internalContactExtns, extns);
            setAll(internalContactType, types);
            setAll(internalContactPics, pics);
            internalContactSelected.clear();
            for (int i = 0; i < idx.size(); i++) internalContactSelected.add("0");
            maxPhoneDeviceID = devices;
            // For example, 30 rows of which 25 are DEV give 25 devices and 5 groups.
            numberOfGroups = idx.size() - devices;
            contactsem.release();
        } catch (InterruptedException e) {
            return;
        }
        if (SoftPhoneActivity.grpdevices != null) {
            SoftPhoneActivity.grpdevices.clear();
            SoftPhoneActivity.grpdevices.addAll(groups);
        }
        if (SoftPhoneActivity.grpmembers != null) {
            SoftPhoneActivity.grpmembers.clear();
            SoftPhoneActivity.grpmembers.addAll(members);
        }
        // The Users provider is emptied and refilled with every row except type "2", each with an
        // empty photo.
        context.getContentResolver().delete(UsersProvider.CONTENT_URI, null, null);
        for (int i = 0; i < idx.size(); i++) {
            if (types.get(i).equals("2")) continue;
            ContentValues v = new ContentValues();
            v.put("code", idx.get(i));
            v.put("name", names.get(i));
            v.put("number", extns.get(i));
            v.put("photo", "");
            context.getContentResolver().insert(UsersProvider.CONTENT_URI, v);
        }
        SoftPhoneApplication.bCheckGroups = false;
        // bUsersChange is raised for the screens to pick up.
        bUsersChange = true;
    }

    private static void setAll(List<String> list, List<String> values) {
        list.clear();
        list.addAll(values);
    }

    /** The call history is in: the recents, and the missed calls' count and notification. */
    private void history() {
        askedHistory = false;
        // Shown in the device's locale, as day, short month and 24-hour time.
        SimpleDateFormat format = new SimpleDateFormat("d MMM HH:mm", Locale.getDefault());
        ArrayList<RecentCall> calls = new ArrayList<>();
        for (String[] m : loading) {
            // m[1] is the number, m[2] the name ("-" uses the number), m[3] the time in
            // milliseconds, m[4] an integer, and m[5] text with "-" for empty.
            long time = Long.parseLong(m[3]);
            calls.add(new RecentCall(m[2].equals("-") ? m[1] : m[2], m[1], format.format(new Date(time)), time,
                    Integer.parseInt(m[4]), m[5].equals("-") ? "" : m[5]));
        }
        loading.clear();
        if (SoftPhoneActivity.recentCalls != null) {
            SoftPhoneActivity.recentCalls.clear();
            SoftPhoneActivity.recentCalls.addAll(calls);
            SoftPhoneActivity a = activity();
            if (a != null) a.updateRecentAdaptor();
        }
        // The MISSED count that arrived before END becomes the missed-call count.
        iMissedCalls = missedLoaded;
        if (service != null) service.changeMissedCallNotification(iMissedCalls);
        SoftPhoneApplication.bCheckMissedCalls = false;
    }

    /** Sends the log files under the app's files folder to the PBX. */
    private void sendLogs() {
        File[] files = context.getFilesDir().listFiles();
        if (files == null) return;
        for (File f : files) {
            if (!f.getName().endsWith(".log")) continue;
            try (FileInputStream in = new FileInputStream(f)) {
                // Each .log file is read whole into a buffer of its length and sent as one LOG
                // message, decoded as UTF-8.
                byte[] content = new byte[(int) f.length()];
                int n = 0;
                // A read can return fewer bytes than asked, so the loop goes on until the buffer
                // is full or the file ends.
                for (int r; n < content.length && (r = in.read(content, n, content.length - n)) > 0; ) n += r;
                send("LOG", f.getName(), new String(content, 0, n, StandardCharsets.UTF_8));
            } catch (IOException e) {
                DBG_LOG("log " + f + ": " + e);
            }
        }
    }

    /** Appends one numbered line to the engine's log file under the app's files folder. */
    public synchronized void DBG_LOG(String s) {
        // synchronized because the worker, the audio thread and outside callers share one writer.
        // The file name depends on registration_debug when the first line is written.
        if (logFile == null)
            logFile = new File(context.getFilesDir(), SoftPhoneApplication.registration_debug != 0 ? "debugdlg.log" : "softdlg.log");
        try {
            // The file is opened once in append mode and kept open, and each line is flushed at
            // once.
            if (logWriter == null) logWriter = new BufferedWriter(new FileWriter(logFile, true));
            SoftPhoneApplication.iLog++;
            logWriter.write(SoftPhoneApplication.iLog + ": " + s + "\n");
            logWriter.flush();
        } catch (IOException e) {
            Log.e(TAG, "log failed " + e);
        }
    }
}
