package com.elronix.softphonelib;
import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.makeramen.roundedimageview.RoundedImageView;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.google.i18n.phonenumbers.geocoding.PhoneNumberOfflineGeocoder;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.StyledMessagesActivity;

import dialog.SoftphoneDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The main class for the Softphone App
 */
/**
 * Main screen of the softphone. It holds the pairing form, the dial keypad, the tabbed lists, and
 * the provisioning request.
 */
/*
	Main activity for softphone
	Surface for main functionality
	DTMF key pad
*/
/**
 * Main softphone screen. Most state is static and shared with other classes, and view lookups go
 * through the static softphoneActivity rather than this, so softphoneActivity must point at the
 * live instance whenever these handlers run.
 */
/**
 * Main softphone screen. Much of its state is static, so other classes can read and change it
 * through these fields and the softphoneActivity reference.
 */
/**
 * Activity hosting the softphone dialler; makeCall routes a dialled string to a service code, the
 * system dialler, a voicemail path or the PBX as key commands.
 */
/**
 * Other classes reach this activity through its static fields, such as the live instance, mHandler
 * and the pending tasks. Those fields outlive any single instance.
 */
public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "SoftPhoneActivity";
    private static boolean bAccountSettingActive = false;
    private static boolean bKeyboardOpened = false;
    /**
     * When set, setPagerPrimaryPosition also runs for an unchanged position
     */
    private static boolean bRefreshPosition = false;
    private static boolean bWebView = false;

    public static boolean bStartupRecents = false;
    /**
     * This starts true, so the first visit to recents loads the list and shows the spinner.
     */
    public static boolean bRecentAdapterCleared = true;

    public static boolean bSamsung = false;

    /**
     * True while the contacts search bar is in the toolbar. It is set from the UI thread once the
     * bar is installed.
     */
    public static boolean bSearchCon = false;
    /**
     * True while the users search bar is in the toolbar. It is set from the UI thread once the bar
     * is installed.
     */
    public static boolean bSearchUse = false;
    /**
     * The rest and speedDials (i.e. favourites) have lookupKeys so that they can be opened w/o searching at the correct position
     * The key is cleared to return to the normal tab view
     */
    public static String sContactLookupKey;
    /**
     * The rest and speedDials (i.e. favourites) have lookupKeys so that they can be opened w/o searching at the correct position
     * The key is cleared to return to the normal tab view
     */
    public static String sFavouriteLookupKey;
    /**
     * The rest and speedDials (i.e. favourites) have lookupKeys so that they can be opened w/o searching at the correct position
     * The key is cleared to return to the normal tab view
     */
    public static String sUsersLookupKey;
    /**
     * The rest and speedDials (i.e. favourites) have lookupKeys so that they can be opened w/o searching at the correct position
     * The key is cleared to return to the normal tab view
     */
    public static String sRecentLookupKey;

    static ViewPager vPager;
    // Adapter for TAB views
    static ViewPagerAdapter vAdapter;
    static SlidingTabLayout tabs;

    /**
     * Tab indexes 0 to 3. iPagerPrimaryPosition starts at 0, which is FAVOURITES_TAB.
     */
    public static final int FAVOURITES_TAB = 0,
            RECENTS_TAB = 1,
            CONTACTS_TAB = 2,
            USERS_TAB = 3;

    /**
     * Layout resource id of the current screen, or -1 before any is shown.
     */
    /**
     * iLastDisplay is kept static so the display can be repainted after touch wake.
     */
    // will hold the display code to paint after touchwake
    /**
     * Holds a layout id, or -1 before any display has been chosen. It is compared against
     * R.layout.calling_waiting when a call event arrives.
     */
    /**
     * -1 marks the idle display; layout ids mark the others.
     */
    public static int iLastDisplay = -1;
    /**
     * The layout id last passed to setContentView, or -1 before any.
     */
    // will hold the last view, not restore if is not together with iLastDisplay
    /**
     * Holds the layout id last passed to setContentView, or -1 if none yet. The guards below check
     * it so a layout is not inflated again, which would replace the current views and their
     * listeners.
     */
    /**
     * -1 means no layout has been set yet, so the first switch always inflates.
     */
    public static int iLastView = -1;
    /**
     * The position of the current tab - 0=favourites, 1=recents, 2=contacts, 3=users
     */
    public static int iPagerPrimaryPosition = 0;

    // Search editor
    private static EditText mSearchEt = null;

    private static String lastNumber;
    private static String lastUri;

    // cache of the last contact found by lookupPhoto
    private static String lastLocalContactName;
    private static RoundedImageView lastRiv = null;

    public static final int fullWLtime = 10,
            powerWLtime = 5,
            partialWLtime = 6,
            callWLtime = 20;

    public static int toast1Count = 3;

    /**
     * iInstances is static and counts completed initialisations, so it survives recreation of the
     * activity.
     */
    private static int iInstances = 0;

    /**
     * This class only reads this flag, to choose between commands 95 and 96 and to pick the icon.
     */
    public static boolean bLoudspeaker = false;

    /**
     * Recent-list updates run only while this is true.
     */
    public static boolean bForeground = false;

    public static boolean bNormalExit = false;

    public static boolean bCheckDelete = false;

    public static boolean bShowReconnecting = false;

    /**
     * Lets missed calls be cleared while the keyguard is still up.
     */
    public static boolean bUnlocked = false;

    /**
     * Request codes 100 to 110 must stay distinct from each other, since a returning result is
     * told apart by its code alone. GET_SETTINGS takes 101, between PICK_CONTACT and UNLOCK_CODE.
     */
    public static final int PICK_CONTACT = 100;
    public static final int UNLOCK_CODE = 102;
    public static final int DIV_SETTINGS = 103;
    public static final int DNA_SETTINGS = 104;
    public static final int DOB_SETTINGS = 105;
    public static final int DO_CHAT = 106;
    public static final int CONTACT_DIV = 107;
    public static final int ADV_SETTINGS = 108;
    public static final int BATT_SETTINGS1 = 109;
    public static final int BATT_SETTINGS2 = 110;
    public static final int GET_SETTINGS = 101;

    /**
     * The second permission set below is this one plus 1000 (1005 to 2005, and so on), so the two
     * sets never collide.
     */
    public static final int CONTACTS_REQ1 = 1005;
    public static final int AUDIO_REQ1 = 1006;
    public static final int PHONE_REQ1 = 1007;

    public static final int CONTACTS_REQ2 = 2005;
    public static final int AUDIO_REQ2 = 2006;
    public static final int PHONE_REQ2 = 2007;

    /**
     * Number of placeholders picked by hash in lookupPhoto; rivBlank6 is outside this range.
     */
    public static int rivNum = 6;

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
    public static RoundedImageView rivRound;

    public static int iStartupVoicemail = 0;

    public static boolean bSuppressDIVSettings = false;

    public static boolean bSuppressDNASettings = false;
    public static boolean bSuppressDNATimeSettings = false;
    public static boolean bSuppressDNDSettings = false;
    public static boolean bSuppressDOBSettings = false;

    public static boolean bSuppressCLISettings = false;
    public static boolean bSuppressDNADestSettings = false;
    public static boolean bSuppressDOBDestSettings = false;
    public static boolean bSuppressDIVDestSettings = false;

    /**
     * Set when a line had no width yet. The next doDisplay re-fits that line at the top, before
     * anything else.
     */
    static boolean btv5a,
    btv5b,
    btv6a;

    // State of connection
    /**
     * States used here: 0 means provisioning, 2 and 3 are only tested, 4 means provisioned with
     * permissions pending, and 5 means provisioned with all permissions.
     */
    // 0 show pairing other wise draw main menu
    public static int iConnectionState = 0;

    public static CommandBuffer commandBuffer;

    public static boolean soundInit;

    public static File lfpAct;
    public static BufferedWriter recvlogfileAct;

    private static GestureDetector gestureDetector;

    private Context context;

    ImageView acceptCallHovered;
    ImageView rejectCallHovered;
    ImageView acceptCallTarget;
    ImageView rejectCallTarget;
    Drawable incomingCallButton;
    ImageView callArrowLeft;
    ImageView callArrowRight;

    SeekBar sb;

    Animation fadeLeftAnim;
    Animation fadeRightAnim;
    Animation slideDown;
    // Animations
    Animation slideSide;
    Animation scaleUp;

    private SensorManager mSensorManager;
    private Sensor mProximity;

    long lTime0;

    // for the dbase
    private static SpeedDialHelper dbHelper;
    private static SQLiteDatabase database;

    // All the columns in the table
    private static String[] allColumns = { "_id", "name", "number", "authkey" };

    public static ArrayList<SpeedDial> speedDials = null;
    public static ArrayList<RecentCall> recentCalls = null;

    public static ArrayList<RecentCall> recentActCalls = null;

    public static ArrayList<grpDevices> grpdevices = null;
    public static ArrayList<grpMembers> grpmembers = null;
    public static String sGenerator = null;

    public static String sessionUrl = null;
    public static AppStates apps = null;

    public static int memoryClass = 0;
    /**
     * memoryLimit is compared with getMemoryClass(), which is in megabytes.
     */
    // change this to set the memory for using high density images
    /**
     * Threshold for memoryClass below which the low-memory waiting layout is used.
     */
    public static int memoryLimit = 148;

    public static String sDialStr;

    public AsYouTypeFormatter aytf = null;

    /**
     * Gesture state for the answer slider. Both are set by the first move of a drag and reset on
     * release.
     */
    boolean slidePermission = false;
    boolean firstCheck = false;

    final int CMD_MSG_UPDATE_LCD = 18;
    final int CMD_MSG_UPDATE_LED_CADENCE = 33;

    private int scrollState = 1;
    private boolean screenOn = true;
    // The application
    private SoftPhoneApplication app = null;

    /**
     * The running activity instance
     */
    /**
     * Static reference to the current activity, used as the context for permission checks and
     * requests.
     */
    public static SoftPhoneActivity softphoneActivity = null;

    public static Toolbar myToolbar = null;

    private static WebView myWebView = null;

    public static TimerTask timerTask20,
    timerTask11,
    timerTask10,
    timerTask12,
    timerTask21,
    timerTask4,
    timerTask1,
    timerTask8;
    /**
     * Non-null while a TimerTask5 refresh is pending. It is posted on mHandler as a Runnable.
     */
    private static TimerTask timerTask2,
    timerTask5,
    timerTask7,
    timerTask9;

    /**
     * Delayed list refreshes are posted here; while it is null, none is scheduled.
     */
    /**
     * Static fields are shared by all instances of this activity and outlive any single one.
     */
    /**
     * Timer tasks are posted to mHandler. A null task field means that task is not created or not
     * pending.
     */
    public static android.os.Handler mHandler;
    public static int displayHeight;
    public static PowerManager.WakeLock wakeWl = null,
    wake2Wl = null;
    /**
     * wakeWlType 2 means a call woke the screen. In state 5 it keeps the calling_waiting screen.
     */
    // 0 none, 1 by pin wake screen, 2 by call
    /**
     * Lowered to 3 by incoming-call events when wakeWlType is 2 and the count is above 3.
     */
    public static int wakeWlType = 0,
    wakeWlCount = 5;
    static PowerManager pm = null;

    /**
     * Values run 0 to 4 and double as indexes into wakeString.
     */
    public static final int noWL = 0,
    partialWL = 1,
    fullWL = 2,
    ringWL = 3,
    callWL = 4;
    /**
     * Starts as "..." so any first caller text other than "..." counts as a change in giveDisplay.
     */
    public static String linestr2a = "...", linestr2b = "";
    /**
     * Indexed by the wake lock type constants above, so the order must stay noWL, partialWL,
     * fullWL, ringWL, callWL to match values 0 to 4.
     */
    private String[] wakeString = { "noWL", "partialWL", "fullWL", "ringWL", "callWL" };

    // App version
    private static int vcode = 3333;

    RequestQueue ReqQueue = null;
    String reqURL = null, reqDom = null, altReqURL = null, altReqPair = null;

    /**
     * Each entry pairs a byte code, as the first element, with the character it stands for, as the
     * second. Codes not listed have no entry here.
     */
    int[][] ST7066_0B_to_UTF8 = { { 0x81, 'ü' }, { 0x82, 'é' }, { 0x83, 'â' }, { 0x84, 'ä' }, { 0x85, 'à' }, { 0x86, 'å' },
            { 0x88, 'ê' }, { 0x89, 'ë' }, { 0x8a, 'è' }, { 0x8b, 'ï' }, { 0x8c, 'î' }, { 0x8d, 'ì' }, { 0x8e, 'Ä' }, { 0x8f, 'Å' },
            { 0x90, 'É' }, { 0x91, 'æ' }, { 0x92, 'Æ' }, { 0x93, 'ô' }, { 0x94, 'ö' }, { 0x95, 'ò' }, { 0x96, 'û' }, { 0x97, 'ù' },
            { 0x98, 'ÿ' }, { 0x99, 'Ö' }, { 0x9a, 'Ü' }, { 0x9b, 'ñ' }, { 0x9c, 'Ñ' }, { 0xa0, 'á' }, { 0xa1, 'í' }, { 0xa2, 'ó' },
            { 0xa3, 'ú' }, { 0xaa, 'Ã' }, { 0xab, 'ã' }, { 0xac, 'Õ' }, { 0xad, 'õ' }, { 0xae, 'Ø' }, { 0xaf, 'ø' }, { 0xb2, '°' }, { 0xe0, 'ß' } };

    /**
     * 32 symbols; a character's position in this table is its 5-bit value.
     */
    static char[] b32_enc = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '2', '3', '4', '5', '6', '7',
            '8', '9' };

    /**
     * Must stay declared before dialledDigitDynamicSize. Static fields are set up in textual
     * order, and moving this line below would leave the dynamic size null.
     */
    static Float dialledDigitOriginalSize = 34.0f;
    /**
     * Both sizes start at 34. The backspace path never lets the dynamic size exceed the original.
     */
    /**
     * Starts equal to the original size (34.0f) and is the copy meant to vary.
     */
    static Float dialledDigitDynamicSize = SoftPhoneActivity.dialledDigitOriginalSize;

    //****************** handle dialog parts
    static SoftphoneDialog softphoneActDialog = null;
    static SoftphoneApi softphoneApiDialog;

    public long val = 0L;
    public long tempVal = 0L;
    public long rnum = 0L;
    public long provServerId = 0L;
    public static int iLogCount = 0;

    // Commands are two bytes: an opcode, then one argument byte. The cast keeps only the
    // low 8 bits of val, so doCommand('z') sends {'c', 0x7A}.
    /**
     * Sends a two-byte API message, 'c' followed by the command code. The code is cast to a
     * byte, so values above 127 wrap negative, e.g. 200 is sent as -56.
     */
    /**
     * The command is sent as two bytes, 'c' followed by the command cast to a byte. Only the low 8
     * bits survive, so 200 arrives as -56 and 256 arrives as 0.
     */
    /**
     * Wraps a single-byte command into the packet format passed to sendApiCommand.
     */
    // Two-byte packet: type 99, then the command. The cast keeps only the low 8 bits, so
    // commands above 127 are sent as negative bytes (for example, 200 is sent as -56) and
    // values above 255 wrap around.
    // Command type
    /**
     * Create the outgoing command byte array and send it
     *
     */
    // The command byte carries values 1 to 119, all within a single signed byte.
    // Every command goes out as a two-byte frame: the letter 'c', then the command
    // code as a single byte.
    /*
     * Handle an API command
     */
    // The command is sent as two bytes: a fixed lead byte, then the command narrowed to
    // one byte. Values above 255 wrap, so 300 is sent as 44.
    /**
     * Inner, non-static class: an instance exists only through an enclosing SoftPhoneActivity and
     * uses that activity's context.
     */
    public class SoftphoneApi {

        /**
         * Sends a two-byte command, 99 followed by c. The byte cast keeps only the low 8 bits of
         * c, so 300 is sent as 44 and values 128 to 255 become negative bytes.
         */
        void doCommand( int c ) {
            context.getPackageManager();
            // Logged only when SoftPhoneApplication.bLog2 is set.
            if ( SoftPhoneApplication.bLog2 ) Log.e( TAG, "doCommand " + c );
            byte[] cmdline = {99, (byte) c};
            sendApiCommand( cmdline );
        }

    }

    // Refreshes only the page shown: 2 is contacts, 3 is users.
    // Cleared so that a later refresh can schedule a new TimerTask5.
    /**
     * Refreshes the contacts or users list after a tab change while a search is set
     */
    private static class TimerTask5 extends TimerTask {

        @Override
        public void run() {
            // The tab is read when the task fires, not when it was posted. A quick move to another
            // tab refreshes that tab, or nothing if it is favourites or recents.
            if(softphoneActivity != null) {
                if (iPagerPrimaryPosition == CONTACTS_TAB) {
                    softphoneActivity.updateContacts(null);
                }
                else if (iPagerPrimaryPosition == USERS_TAB) {
                    softphoneActivity.updateUsers(null);
                }
            }
            // This is cleared last, so a new refresh can be posted only after this one has run.
            timerTask5 = null;
        }
    }

    /**
     * This updates the displayed tab position.
     *
     * @param p - pager position
     */
    public static void setPagerPrimaryPosition(int p) {

        // Without bRefreshPosition a repeat call for the tab already shown does nothing. With the
        // flag set, the whole switch runs again, and the flag is cleared at the end, so it forces
        // one run only.
        if(!bRefreshPosition) {
            if(SoftPhoneApplication.bLog2 == true) {
                Log.d("SoftPhoneActivity", "setPagerPrimaryPosition bRefreshPosition false " + p);
            }
            if(iPagerPrimaryPosition == p) {
                if(SoftPhoneApplication.bLog2 == true) {
                    Log.d("SoftPhoneActivity", "setPagerPrimaryPosition return " + p);
                }
                return;
            }
        }
        boolean bTmpContact = false, bTmpRecent = false;
        boolean bTmpUsers = false;

        if (SoftPhoneApplication.bLog2 == true) {
            Log.d("SoftPhoneActivity", "setPagerPrimaryPosition " + p + " bSearchCon " + bSearchCon + " bSearchUse " + bSearchUse);
        }

        // The position is stored before the switch, so a value outside 0 to 3 is still kept. The
        // default branch only logs it.
        iPagerPrimaryPosition = p;

        // Several cases dereference softphoneActivity without a check, so it must be set before
        // any tab change.
        switch (iPagerPrimaryPosition) {
            case 0: {
                // Favourites
                if(sRecentLookupKey != null) {
                    sRecentLookupKey = null;
                    bTmpRecent = RecentListFragment.bReturn = true;
                }
                if(sContactLookupKey != null) {
                    sContactLookupKey = null;
                    bTmpContact = ContactListFragment.bReturn = true;
                }
                if(sUsersLookupKey != null) {
                    sUsersLookupKey = null;
                    bTmpUsers = UsersListFragment.bReturn = true;
                }
                // Leaving for this tab drops the lookup keys of the other tabs and sets their
                // bReturn, so they show their normal list again. The adapter is refreshed only if
                // a key was dropped or users changed. bUsersChange stays set while vAdapter is
                // null, for a later call.
                if (bTmpRecent || bTmpContact || bTmpUsers || SoftphoneDialog.bUsersChange) {
                    if (vAdapter != null) {
                        SoftphoneDialog.bUsersChange = false;
                        ViewPagerAdapter.bRefreshRecents = true;
                        ViewPagerAdapter.bRefreshUsers = true;
                        vAdapter.notifyDataSetChanged();
                    }
                }

                // The keyboard is toggled only while bKeyboardOpened says it is open, because a
                // toggle on a hidden keyboard could show it. The flag is cleared so the next tab
                // change skips this.
                if(bKeyboardOpened) {
                    InputMethodManager imm = (InputMethodManager)softphoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    if(mSearchEt != null) {
                        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                    }
                    bKeyboardOpened = false;

                }
                // The contacts or users search bar is removed, and the normal title comes back
                // with the DND or FWD icon; DND wins when both are set. The view work runs on the
                // UI thread, but the flags below are cleared at once, before it runs.
                if(bSearchCon == true || bSearchUse == true) {
                    softphoneActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (myToolbar != null) {
                                myToolbar.setTitle(SoftPhoneApplication.sTitle);
                                ImageView iv = myToolbar.findViewById(R.id.logoXmarks2);
                                if (iv != null) {
                                    if (SoftPhoneApplication.bDND == true || SoftPhoneApplication.bFWD == true) {
                                        if (SoftPhoneApplication.bDND == true) {
                                            iv.setImageResource(R.drawable.dnd);
                                        } else {
                                            iv.setImageResource(R.drawable.fwd);
                                        }
                                        iv.setVisibility(View.VISIBLE);
                                    } else {
                                        iv.setVisibility(View.GONE);
                                    }
                                }
                            }
                            ActionBar mActionBar = softphoneActivity.getSupportActionBar();
                            Objects.requireNonNull(mActionBar).setDisplayShowCustomEnabled(false);
                        }
                    });
                    bSearchCon = false;
                    bSearchUse = false;
                }

                break;
            }
            case 1: {
                // Recents
                if(softphoneActDialog != null && softphoneActDialog.iMissedCalls != 0) {
                    if(((KeyguardManager) SoftPhoneApplication.getAppContext().getSystemService(Context.KEYGUARD_SERVICE))
                            .inKeyguardRestrictedInputMode() && !bUnlocked) {
                        if(SoftPhoneApplication.bLog2 == true) {
                            Log.d("SoftPhoneActivity", "bClearMissedCalls requires unlock");
                        }
                    } else {
                        ((NotificationManager) SoftPhoneApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE))
                                .cancel(SoftPhoneApplication.NOTIFICATION_MC_ID);
                        // The notification is cancelled here, and bClearMissedCalls is left for
                        // SoftphoneDialog to act on.
                        SoftphoneDialog.bClearMissedCalls = true;
                    }
                }

                if(sFavouriteLookupKey != null) {
                    sFavouriteLookupKey = null;
                    bTmpRecent = FavouriteListFragment.bReturn = true;
                }
                if(sContactLookupKey != null) {
                    sContactLookupKey = null;
                    bTmpContact = ContactListFragment.bReturn = true;
                }
                if(sUsersLookupKey != null) {
                    sUsersLookupKey = null;
                    bTmpUsers = UsersListFragment.bReturn = true;
                }
                if (bTmpRecent || bTmpContact || bTmpUsers || SoftphoneDialog.bUsersChange) {
                    if (vAdapter != null) {
                        SoftphoneDialog.bUsersChange = false;
                        ViewPagerAdapter.bRefreshRecents = true;
                        ViewPagerAdapter.bRefreshUsers = true;
                        vAdapter.notifyDataSetChanged();
                    }
                }

                if(bKeyboardOpened) {
                    InputMethodManager imm = (InputMethodManager)softphoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    if(mSearchEt != null) {
                        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                    }
                    bKeyboardOpened = false;
                }

                if(bSearchCon == true || bSearchUse == true) {
                    softphoneActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (myToolbar != null) {
                                myToolbar.setTitle(SoftPhoneApplication.sTitle);
                                ImageView iv = myToolbar.findViewById(R.id.logoXmarks2);
                                if (iv != null) {
                                    if (SoftPhoneApplication.bDND == true || SoftPhoneApplication.bFWD == true) {
                                        if (SoftPhoneApplication.bDND == true) {
                                            iv.setImageResource(R.drawable.dnd);
                                        } else {
                                            iv.setImageResource(R.drawable.fwd);
                                        }
                                        iv.setVisibility(View.VISIBLE);
                                    } else {
                                        iv.setVisibility(View.GONE);
                                    }
                                }
                            }
                            ActionBar mActionBar = softphoneActivity.getSupportActionBar();
                            Objects.requireNonNull(mActionBar).setDisplayShowCustomEnabled(false);
                        }
                    });
                    bSearchCon = false;
                    bSearchUse = false;
                }

                // If the recents layout is not inflated yet, one retry after 200 ms attaches the
                // listener and stops any spinner. There is no further retry.
                SwipeRefreshLayout swipeRefreshLayout = softphoneActivity.findViewById(R.id.swiperefresh);
                if(swipeRefreshLayout != null) {
                    swipeRefreshLayout.setOnRefreshListener(softphoneActivity);
                } else {
                    // the layout may not be inflated yet
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SwipeRefreshLayout swipeRefreshLayout = softphoneActivity.findViewById(R.id.swiperefresh);
                            if(swipeRefreshLayout != null) {
                                swipeRefreshLayout.setOnRefreshListener(softphoneActivity);
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    }, 200);
                }
                // A cleared recents adapter means the list is loaded again, so the spinner shows
                // and bCheckMissedCalls is set. Without a connected PBX socket, the spinner is
                // stopped after 5 seconds instead of waiting for the load.
                if(bRecentAdapterCleared) {
                    if(swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(true);
                        if(!SoftphoneDialog.bPbxSocketConnected) {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    SwipeRefreshLayout swipeRefreshLayout = softphoneActivity.findViewById(R.id.swiperefresh);
                                    if(swipeRefreshLayout != null) {
                                        swipeRefreshLayout.setRefreshing(false);
                                    }
                                }
                            }, 5000);
                        }
                    }
                    SoftPhoneApplication.bCheckMissedCalls = true;
                } else if(swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                break;
            }
            case 2: {
                // Contacts
                if(sFavouriteLookupKey != null) {
                    sFavouriteLookupKey = null;
                    bTmpRecent = FavouriteListFragment.bReturn = true;
                }
                if(sRecentLookupKey != null) {
                    sRecentLookupKey = null;
                    bTmpRecent = RecentListFragment.bReturn = true;
                }
                if(sUsersLookupKey != null) {
                    sUsersLookupKey = null;
                    bTmpUsers = UsersListFragment.bReturn = true;
                }
                // The favourite key also sets bTmpRecent. These flags only decide whether the
                // adapter refreshes, so which one is set does not matter.
                if (bTmpRecent || bTmpContact || bTmpUsers || SoftphoneDialog.bUsersChange) {
                    if (vAdapter != null) {
                        SoftphoneDialog.bUsersChange = false;
                        ViewPagerAdapter.bRefreshRecents = true;
                        ViewPagerAdapter.bRefreshUsers = true;
                        vAdapter.notifyDataSetChanged();
                    }
                }

                if(bKeyboardOpened) {
                    InputMethodManager imm = (InputMethodManager)softphoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    if(mSearchEt != null) {
                        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                    }
                    bKeyboardOpened = false;
                }

                // Entering contacts ends the users search state, and the search bar is installed
                // only if it is not already shown. bSearchCon is set inside the runnable and only
                // when btn_search was found, so a failed attempt is tried again on the next visit.
                bSearchUse = false;
                if(bSearchCon == false) {
                    softphoneActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             if (myToolbar != null) {
                                myToolbar.setTitle("");
                                ImageView iv = myToolbar.findViewById(R.id.logoXmarks2);
                                 if (iv != null) {
                                     iv.setVisibility(View.GONE);
                                 }
                             }
                            ActionBar mActionBar = softphoneActivity.getSupportActionBar();
                            Objects.requireNonNull(mActionBar).setDisplayShowCustomEnabled(true);
                            mActionBar.setCustomView(R.layout.search_icon);
                            ImageButton imageButton = softphoneActivity.findViewById(R.id.btn_search);
                            if (imageButton != null) {
                                imageButton.setOnClickListener(softphoneActivity);

                                TextView tv = softphoneActivity.findViewById(R.id.etSearch0);
                                tv.setOnClickListener(softphoneActivity);
                                tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_con));

                                bSearchCon = true;
                            }
                        }
                    });
                }
                // While either list has a search string, the tab just entered is refreshed 500 ms
                // later. The null check keeps at most one refresh pending, and TimerTask5 clears
                // timerTask5 when it runs.
                if(ContactListFragment.mSearchString != null || UsersListFragment.mSearchString != null) {
                    if (timerTask5 == null) {
                        timerTask5 = new TimerTask5();
                        if(mHandler != null) {
                            mHandler.removeCallbacks(timerTask5);
                            mHandler.postDelayed(timerTask5, 500);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Users
                if(sFavouriteLookupKey != null) {
                    sFavouriteLookupKey = null;
                    bTmpRecent = FavouriteListFragment.bReturn = true;
                }
                if(sRecentLookupKey != null) {
                    sRecentLookupKey = null;
                    bTmpRecent = RecentListFragment.bReturn = true;
                }
                if(sContactLookupKey != null) {
                    sContactLookupKey = null;
                    bTmpContact = ContactListFragment.bReturn = true;
                }
                if (bTmpRecent || bTmpContact || bTmpUsers || SoftphoneDialog.bUsersChange) {
                    if (vAdapter != null) {
                        SoftphoneDialog.bUsersChange = false;
                        ViewPagerAdapter.bRefreshRecents = true;
                        ViewPagerAdapter.bRefreshUsers = true;
                        vAdapter.notifyDataSetChanged();
                    }
                }

                if(bKeyboardOpened) {
                    InputMethodManager imm = (InputMethodManager)softphoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    if(mSearchEt != null) {
                        imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                    }
                    bKeyboardOpened = false;
                }

                // This mirrors the contacts case for the users tab, with the users search hint.
                // bSearchUse is set only once btn_search was found.
                bSearchCon = false;
                if(bSearchUse == false) {
                    softphoneActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (myToolbar != null) {
                                myToolbar.setTitle("");
                                ImageView iv = myToolbar.findViewById(R.id.logoXmarks2);
                                if (iv != null) {
                                    iv.setVisibility(View.GONE);
                                }
                            }
                            ActionBar mActionBar = softphoneActivity.getSupportActionBar();
                            Objects.requireNonNull(mActionBar).setDisplayShowCustomEnabled(true);
                            mActionBar.setCustomView(R.layout.search_icon);
                            ImageButton imageButton = softphoneActivity.findViewById(R.id.btn_search);
                            if (imageButton != null) {
                                imageButton.setOnClickListener(softphoneActivity);

                                TextView tv = softphoneActivity.findViewById(R.id.etSearch0);
                                if(tv != null) {
                                    tv.setOnClickListener(softphoneActivity);
                                    tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_use));
                                }
                                bSearchUse = true;

                            }
                        }
                    });
                }
                if(ContactListFragment.mSearchString != null || UsersListFragment.mSearchString != null) {
                    if (timerTask5 == null) {
                        timerTask5 = new TimerTask5();
                        if(mHandler != null) {
                            mHandler.removeCallbacks(timerTask5);
                            mHandler.postDelayed(timerTask5, 500);
                        }
                    }
                }
                break;
            }
            default: {
                // Only 0 to 3 are tabs. Any other value changes nothing else, and bRefreshPosition
                // is still cleared.
                Log.e("SoftPhoneActivity", "bad tab position " + iPagerPrimaryPosition + " in setPagerPrimaryPosition");
                break;
            }
        }
        bRefreshPosition = false;
    }

    /**
     * Loads the speed dials from the database into speedDials
     */
    private static void getAllSpeedDials0() {
        if(database != null) {
            // Each load builds a fresh list, so entries are never doubled. The order is the order
            // the query returns, as no ordering is given.
            speedDials = new ArrayList<>();

            Cursor cursor = database.query("speeddials",
                    allColumns, null, null, null, null, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                SpeedDial comment = cursorToSpeedDial(cursor);
                speedDials.add(comment);
                cursor.moveToNext();
            }
            // make sure to close the cursor
            cursor.close();
        }
    }

    /**
     * Returns the authkey of the speed dial at index i, or an empty string
     */
    public static String getSpeedDialAuthkey(int i) {
        if(database != null) {
            // Speed dials are read from the database only while speedDials is null; later calls
            // use that list.
            if (speedDials == null) {
                getAllSpeedDials0();
            }
            // The result is "" when there is no database, the index is past the end, or the entry
            // or its authkey is null, so callers never get null.
            if (speedDials.size() > i) {
                SpeedDial tmp = speedDials.get(i);
                if (tmp != null) {
                    String authkey = tmp.getAuthkey();
                    if(authkey == null) {
                        return "";
                    }
                    return authkey;
                } else {
                    return "";
                }
            }
        }
        return "";
    }

    /**
     * Clears the pairing and the stored data and shows the provisioning view
     *
     */
    public void logout() {
        if(myWebView != null) {
            myWebView.clearSslPreferences();
            myWebView.clearCache(false);
        }
        sessionUrl = null;

        // iLastView holds the layout id shown last, so the provisioning layout is not set again if
        // it is already shown.
        if(iLastView != R.layout.provisioning) {
            setContentView(R.layout.provisioning);
            iLastView = R.layout.provisioning;
        }

        setPairViewElements();

        clearRecentAdaptor();

        SoftphoneDialog.bReconnectConnection = true;
        SoftphoneDialog.bRetryConnection = true;

        // The pairing values are set to empty strings, not null.
        app.setIpAddr1("");
        app.setRegName("");
        app.setRegPin("");

        if(database != null) {
            // The table rows are removed, and the list in memory is read again on next use.
            database.delete("speeddials", null, null);
            speedDials = null;
        }
        // These flags make groups and missed calls be checked again. The cached group, system and
        // identity values are dropped.
        SoftPhoneApplication.bCheckGroups = true;
        SoftPhoneApplication.bCheckMissedCalls = true;
        SoftphoneDialog.sGroupModeNumber = null;
        SoftphoneDialog.sGroupModeIdx = null;
        SoftphoneDialog.sSystemInfo = null;
        SoftPhoneApplication.sMyName = null;
        SoftPhoneApplication.sMyExtn = null;
        grpdevices.clear();
        if(SoftPhoneApplication.chatMsgs != null) {
            SoftPhoneApplication.chatMsgs.clear();
        }
        if(SoftPhoneApplication.newChatMsgs != null) {
            SoftPhoneApplication.newChatMsgs.clear();
        }
    }

    /**
     * Replaces the stored speed dials with the given entry
     *
     */
    public static void addSpeedDial(String name, String num, String authkey) {
        if(database != null) {
            // All rows are deleted first, so afterwards the table holds only this entry, and a
            // load finds it at index 0.
            database.delete("speeddials", null, null);
            ContentValues values = new ContentValues();
            values.put("name", name);
            values.put("number", num);
            values.put("authkey", authkey);
            database.insert("speeddials", null, values);
            speedDials = null;
        }
    }

    /**
     * Builds a SpeedDial from the current cursor row
     */
    private static SpeedDial cursorToSpeedDial(Cursor cursor) {
        SpeedDial speedDial = new SpeedDial();
        // Column indexes follow allColumns: 0 _id, 1 name, 2 number, 3 authkey. Changing that
        // array means changing these.
        speedDial.setId(cursor.getLong(0));
        speedDial.setName(cursor.getString(1));
        speedDial.setNumber(cursor.getString(2));
        speedDial.setAuthkey(cursor.getString(3));
        return speedDial;
    }

    /**
     * Refreshes the pager adapter; with 1 it also closes the keyboard and the search bar
     *
     * @param iv 1 to also close the keyboard and the search bar
     */
    public static void adapterDataSetChanged(int iv) {
        if(vAdapter != null) {
            Log.d("SoftPhoneActivity", "chrome adapterDataSetChanged");
            vAdapter.notifyDataSetChanged();
        }
        // Only 1 also closes the keyboard and the search bar; any other value just refreshes the
        // pager.
        if(iv == 1) {
            if(bKeyboardOpened) {
                InputMethodManager imm = (InputMethodManager)softphoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                if(mSearchEt != null) {
                    imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                }
                bKeyboardOpened = false;
            }
            // This is the same restore of the title and the DND or FWD icon as on a tab change.
            // The flags are cleared before the runnable runs.
            if(bSearchCon == true || bSearchUse == true) {
                softphoneActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (myToolbar != null) {
                            myToolbar.setTitle(SoftPhoneApplication.sTitle);
                            ImageView iv = myToolbar.findViewById(R.id.logoXmarks2);
                            if (iv != null) {
                                if (SoftPhoneApplication.bDND == true || SoftPhoneApplication.bFWD == true) {
                                    if (SoftPhoneApplication.bDND == true) {
                                        iv.setImageResource(R.drawable.dnd);
                                    } else {
                                        iv.setImageResource(R.drawable.fwd);
                                    }
                                    iv.setVisibility(View.VISIBLE);
                                } else {
                                    iv.setVisibility(View.GONE);
                                }
                            }
                        }
                        ActionBar mActionBar = softphoneActivity.getSupportActionBar();
                        Objects.requireNonNull(mActionBar).setDisplayShowCustomEnabled(false);
                    }
                });
                bSearchCon = false;
                bSearchUse = false;
                Log.d("SoftPhoneActivity", "bSearch false 2");
            }
        }
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();


	}

    // Page 2 searches contacts and page 3 searches users; text typed on any other page is
    private class SearchWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String sSearch = s.toString();
            if (sSearch == null) {
                return;
            }

            Log.d("SoftPhoneActivity", "afterTextChanged " + sSearch);
            // Search text filters contacts on page 2 and users on page 3. On other pages it is
            // ignored.
            if (iPagerPrimaryPosition == CONTACTS_TAB) {
                updateContacts(sSearch);
            } else if (iPagerPrimaryPosition == USERS_TAB) {
                updateUsers(sSearch);
            }
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.phone_menu, menu);

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// When chat is disabled the item is hidden. When enabled it is shown but greyed out unless
		// chat is supported.
		if (!SoftPhoneApplication.bChatEnable) {
			menu.findItem(R.id.chatId).setEnabled(false);
			menu.findItem(R.id.chatId).setVisible(false);

		} else {
			menu.findItem(R.id.chatId).setVisible(true);
			menu.findItem(R.id.chatId).setEnabled(SoftPhoneApplication.bChatSupport);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Id 10 is the exit confirmation; any other id yields null.
		if (id == 10) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.exit_msg))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(R.string.sayYes),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									bNormalExit = true;
									byte[] command = new byte[2];
									command[0] = 'a';
									command[1] = 0;
									sendApiCommand(command);
									// bNormalExit and the 'a' command are set first. timerTask2
									// then runs 500 ms later. Removing it first means repeated
									// taps leave one pending run, not several.
									if ((mHandler != null) && (timerTask2 != null)) {
										mHandler.removeCallbacks(timerTask2);
										mHandler.postDelayed(timerTask2, 500);
									}
								}
							})
					.setNegativeButton(getResources().getString(R.string.sayNo),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									dialog.cancel();
								}
							});
			dialog = builder.create();
		}
		return dialog;

	}

	public void genSettings() {
		Intent i = new Intent(context, PrefActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Each screen uses its own request code (101, 103 to 106) so results can be told apart.
		startActivityForResult(i, GET_SETTINGS);
	}

	public void divSettings() {
		Intent i = new Intent(context, DivActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, DIV_SETTINGS);
	}

	public void dnaSettings() {
		Intent i = new Intent(context, DnaActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, DNA_SETTINGS);
	}

	public void dobSettings() {
		Intent i = new Intent(context, DobActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(i, DOB_SETTINGS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		ProgressBar progressBar = null;

		if (item.getItemId() == R.id.phsettings) {
			SoftphoneDialog.bInSettings = true;

			SoftPhoneApplication.bCheckSettings = true;
			SoftphoneDialog.lWsSettingsDelay = System.currentTimeMillis();

			// Shows the spinner of the page currently shown. Positions outside 0..3 show none.
			switch (iPagerPrimaryPosition) {
				case 0:
					progressBar = softphoneActivity.findViewById(R.id.progressBar0);
					break;
				case 1:
					progressBar = softphoneActivity.findViewById(R.id.progressBar1);
					break;
				case 2:
					progressBar = softphoneActivity.findViewById(R.id.progressBar2);
					break;
				case 3:
					progressBar = softphoneActivity.findViewById(R.id.progressBar3);
					break;
			}
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			// Reposting replaces any pending run, so only one settings task fires 300 ms after the
			// last tap.
			if ((mHandler != null) && (timerTask11 != null)) {
				mHandler.removeCallbacks(timerTask11);
				mHandler.postDelayed(timerTask11, 300);
			}
			return true;
		} else if (item.getItemId() == R.id.asettings) {
			// The old WebView is destroyed so the account page is loaded into a new one, without
			// the cached content or SSL choices of the previous one.
			if (myWebView != null) {
				myWebView.clearSslPreferences();
				myWebView.clearCache(false);
				myWebView.removeAllViews();
				myWebView.destroy();
				myWebView = null;
			}
			SoftphoneDialog.bShowAccountSettingWebpage = true;
			bAccountSettingActive = true;
			return true;
		} else if (item.getItemId() == R.id.help) {
			String help_url = app.getDistributorString("help_url");
			if (help_url != null && help_url.length() > 0) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setData(Uri.parse(help_url));
				startActivity(browserIntent);
			}
			return true;
		} else if (item.getItemId() == R.id.exit_app) {
			showDialog(10, null);
			return true;
		} else if (item.getItemId() == R.id.voicemail) {
			makeCall("1233");
			return true;
		} else if (item.getItemId() == R.id.chatId) {
			if (SoftphoneDialog.mAudioManager != null) {
				if (SoftphoneDialog.mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
					// Maps the ring volume onto a 0..70 tone volume. For example, 5 of a maximum 7
					// gives 5 * 70 / 7 = 50. Multiplying before dividing keeps integer division
					// from truncating to 0.
					int volume = SoftphoneDialog.mAudioManager.getStreamVolume(AudioManager.STREAM_RING)
							* 70 / (SoftphoneDialog.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING));

					// A tone generator is created only if none exists and the ring is audible. In
					// silent or vibrate mode any existing one is released.
					if (SoftphoneDialog.mToneGen == null && volume > 0) {
						SoftphoneDialog.mToneGen =
								new ToneGenerator(AudioManager.STREAM_NOTIFICATION, volume);
					}
				} else {
					if (SoftphoneDialog.mToneGen != null) {
						SoftphoneDialog.mToneGen.release();
						SoftphoneDialog.mToneGen = null;
					}
				}
			}
			SoftPhoneApplication.bChatActive = true;
			if (softphoneApiDialog != null)
				softphoneApiDialog.doCommand('z');
			Intent i = new Intent(context, com.elronix.softphonelib.ChatActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(i, DO_CHAT);
			return true;

		}
		return super.onOptionsItemSelected(item);
	}

	private void updateContacts(String name) {
		ContactListFragment.jumpToName(name);
		// The adapter refresh runs on the UI thread; the flag tells the adapter which list to
		// rebuild.
		runOnUiThread(new Runnable() {
			public void run() {
				if (vAdapter != null) {
					ViewPagerAdapter.bRefreshContacts = true;
					Log.d("SoftPhoneActivity", "contact4 adapterDataSetChanged");
					vAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	private void updateUsers(String name) {
		UsersListFragment.jumpToName(name);
		runOnUiThread(new Runnable() {
			public void run() {
				if (vAdapter != null) {
					ViewPagerAdapter.bRefreshUsers = true;
					vAdapter.notifyDataSetChanged();
				}
			}
		});

	}

	private void openSearchBar(String strEditText) {
		ActionBar CustomActionBar = getSupportActionBar();
		// Throws if the activity has no support action bar.
		Objects.requireNonNull(CustomActionBar).setDisplayShowCustomEnabled(true);
		CustomActionBar.setCustomView(R.layout.search_bar);        //load your layout
		View mCustomeView = CustomActionBar.getCustomView();

		mSearchEt = (EditText) mCustomeView.findViewById(R.id.etSearch);
		// The watcher is attached before setText, so restoring the previous text immediately runs
		// a search with it.
		mSearchEt.addTextChangedListener(new SearchWatcher());
		mSearchEt.setText(strEditText);
		mSearchEt.requestFocus();
		ImageButton im = mCustomeView.findViewById(R.id.btn_back);
		im.setOnClickListener(this);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
		Log.d("SoftPhoneActivity", "toggle openSearch");

	}

	private void closeSearchBar() {
		// Replacing the custom view discards the old views, so the click listeners must be bound
		// again on the new ones.
		getSupportActionBar().setCustomView(R.layout.search_icon);
		ImageButton im = softphoneActivity.findViewById(R.id.btn_search);
		im.setOnClickListener(softphoneActivity);
		TextView tv = softphoneActivity.findViewById(R.id.etSearch0);
		tv.setOnClickListener(softphoneActivity);
		if (bSearchUse) {
			tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_use));
        }
        else {
            tv.setText(SoftPhoneApplication.getAppContext().getString(R.string.search_con));
        }
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when it was recorded as open; the flag is then cleared.
		if (bKeyboardOpened) {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
			if (mSearchEt != null) imm.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
			bKeyboardOpened = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return gestureDetector.onTouchEvent(event);
	}

	public static void setLoudspeaker(boolean value) {
		bLoudspeaker = value;
	}


	public void goToFront() {
		if (!bForeground) {
			Intent intent = new Intent();
			intent.setAction(
					Intent.ACTION_VIEW);
			intent.setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Started from the application context rather than an activity, which is why
			// FLAG_ACTIVITY_NEW_TASK is required.
			intent.setClass(app, com.elronix.softphonelib.SoftPhoneActivity.class);
			try {
				app.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				DBG_LOG("failed to start softphone");
			}

		}

	}

	/**
	 * Wraps the raw bytes without copying. If commandBuffer is null the command is silently
	 * dropped; if writeCommand reports the buffer full, it is only logged and also dropped.
	 */
	void sendApiCommand(byte[] array) {
		ByteBuffer buf = ByteBuffer.wrap(array);
		if (commandBuffer != null && (!commandBuffer.writeCommand(buf))) {
			Log.e("TAG", "cmds full");
			DBG_LOG("cmds full");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		lTime0 = System.nanoTime();
		switch (keyCode) {
			case KeyEvent.KEYCODE_F2:
				softphoneApiDialog.doCommand('\'');
				handled = true;
				break;
			// These keys are always reported as handled, so they never reach super.onKeyDown.
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_HEADSETHOOK:
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:

				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				handled = true;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				handled = true;
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			// While ringing, these keys are consumed so they only silence the ring and never
			// change volume or reach the default handler.
			case KeyEvent.KEYCODE_POWER:
				// While ringing, these keys silence the ringtone and vibration
				if ((SoftPhoneApplication.bRinging)) {
					if (softphoneActDialog.mediaPlayer != null) {
						try {
							// The semaphore serialises access to mediaPlayer. Stop, release and
							// clearing the reference must happen together under it so no other
							// holder touches a released player. If the acquire is interrupted, the
							// player is left running.
							softphoneActDialog.mediasem.acquire();
							softphoneActDialog.mediaPlayer.stop();
							softphoneActDialog.mediaPlayer.release();
							softphoneActDialog.mediaPlayer = null;
							softphoneActDialog.mediasem.release();
						} catch (java.lang.InterruptedException ee) {
							Log.e("SoftPhoneActivity", "Key1 exception");

						}
					}
					if (SoftphoneDialog.vibrateManager != null) {
						SoftphoneDialog.vibrateManager.cancel();
					}


					handled = true;

				}

				break;
			default:
				break;
		}
		if (handled) {
			return true;
		} else return super.onKeyDown(keyCode, event);
	}

    /**
     * Appends one numbered line to a log file in the app's files directory. The file and writer
     * are static, so every instance shares them and the file name is fixed by registration_debug
     * on the first call.
     */
    public void DBG_LOG(String DBG_string) {
        if (lfpAct == null) {
            if (SoftPhoneApplication.registration_debug != 0) {
                lfpAct = new File(context.getFilesDir(), "debugact.log");
            } else {
                lfpAct = new File(context.getFilesDir(), "softact.log");
            }
        }

        if (lfpAct != null) {
            if (recvlogfileAct == null) {
                try {
                    boolean bAppend = true;

                    // Opens in append mode so entries from earlier runs are kept. If opening fails
                    // the line is dropped and the next call tries again, since the writer is still
                    // null.
                    recvlogfileAct = new BufferedWriter(new FileWriter(lfpAct, bAppend));
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
            }

            if (recvlogfileAct != null) {
                try {
                    // The counter goes up before the write, so a failed write leaves a gap in the
                    // numbering.
                    SoftPhoneApplication.iLog++;
                    recvlogfileAct.write(SoftPhoneApplication.iLog + ": " + DBG_string + "\n");
                    // Flushing each line keeps the file complete if the process is killed.
                    recvlogfileAct.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.e("SoftPhoneActivity", "softact.log failed failed");
        }
    }


    /**
     * Passes caller-line text for display index 2 only, and returns false when the text was not
     * taken. It is also refused while the app state is 6 or while timerTask20 is pending.
     */
    public boolean giveDisplay(String str, int iIndex) {
        String str2;
        int iCurrentState = 0;

        if (iIndex != 2) {
            return false;
        }

        if (apps != null) {
            iCurrentState = apps.GetState(SoftphoneDialog.iCurrentApp);

            if (iCurrentState == 6) {
                return false;
            }
        }

        if (timerTask20 != null) {
            return false;
        }
        str2 = str.trim();
        // With extra caller info on and an active call in state 7, text longer than one character
        // goes to the second line. linestr2a stays unchanged, so the main line is not redrawn.
        if (SoftPhoneApplication.getAppContext().getXtraCli() == true) {
            if (iLastDisplay == R.layout.calling_active) {
                if (iCurrentState == 7) {
                    if (str2.length() > 1) {
                        linestr2b = str2;
                        if (SoftPhoneApplication.bLog) {
                            Log.e("SoftPhoneActivity", "xCLG update " + linestr2b);
                            DBG_LOG("xCLG update " + linestr2b);
                        }
                        return true;
                    }
                }
            }
        }

        if (str.contentEquals(linestr2a)) {
            return false;
        }

        // The new text is stored before the colon check, so text containing ':' is remembered and
        // repeats of it are refused, but it never triggers the redraw command.
        linestr2a = str2;

        if (str2.contains(":")) {
            return true;
        }

        if (SoftPhoneApplication.bLog) {
            Log.e("SoftPhoneActivity", "CLG update " + linestr2a);
            DBG_LOG("CLG update " + linestr2a);
        }

        // Command 107 asks the dialog to redraw the caller line from linestr2a.
        softphoneApiDialog.doCommand(107);

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int iResult = 0;

        switch (keyCode) {
            default:
                break;

            case KeyEvent.KEYCODE_BACK:
                if (SoftPhoneApplication.bChatActive) {
                    break;
                }

                // On these overlay screens, back restores the previous display and clears the
                // selection on the current pager page, then refreshes the pages.
                if (iLastDisplay == R.layout.phone_keypada ||
                        iLastDisplay == R.layout.call_stats ||
                        iLastDisplay == R.layout.calling_waiting) {
                    changeDisplay(-1);
                    switch (iPagerPrimaryPosition) {
                        default:
                            break;
                        case 0:
                            sFavouriteLookupKey = null;
                            FavouriteListFragment.bReturn = true;
                            if (vAdapter != null) {
                                Log.d("SoftPhoneActivity", "fav adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 1:
                            sRecentLookupKey = null;
                            RecentListFragment.bReturn = true;
                            if (vAdapter != null) {
                                Log.d("SoftPhoneActivity", "recent adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 2:
                            bRefreshPosition = true;
                            sContactLookupKey = null;
                            ContactListFragment.bReturn = true;
                            if (vAdapter != null) {
                                Log.d("SoftPhoneActivity", "contact2 adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                            break;
                        case 3:
                            sUsersLookupKey = null;
                            bRefreshPosition = true;
                            UsersListFragment.bReturn = true;
                            if (vAdapter != null) {
                                Log.d("SoftPhoneActivity", "users adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                            break;
                    }
                } else {
                    // leave the selected entry of the current page
                    if (iPagerPrimaryPosition == FAVOURITES_TAB) {
                        if (sFavouriteLookupKey != null) {
                            sFavouriteLookupKey = null;
                            FavouriteListFragment.bReturn = true;
                            if (vAdapter != null) {
                                Log.d("SoftPhoneActivity", "fav adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                            iResult = 1;
                        }
                    } else if (iPagerPrimaryPosition == RECENTS_TAB) {
                        if (sRecentLookupKey != null) {
                            sRecentLookupKey = null;
                            RecentListFragment.bReturn = true;
                            if (vAdapter != null) {
                                Log.d("SoftPhoneActivity", "recent adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                            iResult = 1;
                        }
                    } else if (iPagerPrimaryPosition == CONTACTS_TAB) {
                        if (sContactLookupKey != null) {
                            sContactLookupKey = null;
                            bRefreshPosition = true;
                            ContactListFragment.bReturn = true;
                            if (vAdapter != null) {
                                Log.d("SoftPhoneActivity", "contact adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                            iResult = 1;
                        }
                    } else if (iPagerPrimaryPosition == USERS_TAB) {
                        if (sUsersLookupKey != null) {
                            sUsersLookupKey = null;
                            bRefreshPosition = true;
                            UsersListFragment.bReturn = true;
                            if (vAdapter != null) {
                                Log.d("SoftPhoneActivity", "users adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                            iResult = 1;
                        }
                    }

                    // With nothing to undo, back leaves the dial pad for the active call screen.
                    // Outside account settings it drops a waiting screen and sends command 18.
                    if (iResult == 0) {
                        if (iLastDisplay == R.layout.dialpada) {
                            changeDisplay(R.layout.call_active);
                        } else if (!bAccountSettingActive) {
                            if (iLastDisplay == R.layout.calling_waiting) {
                                changeDisplay(-1);
                                if (softphoneApiDialog != null) {
                                    softphoneApiDialog.doCommand(18);
                                }
                            }

                            // While connected, the task only goes to the background so the call
                            // keeps running.
                            if (iConnectionState != SoftPhoneApplication.cUNREGISTERED) {
                                moveTaskToBack(true);
                            } else {

                                bNormalExit = true;

                                // Removing before posting keeps repeated back presses from
                                // queueing timerTask2 more than once; it runs 500 ms after the
                                // last press.
                                if (mHandler != null && timerTask2 != null) {
                                    mHandler.removeCallbacks(timerTask2);
                                    mHandler.postDelayed(timerTask2, 500);
                                }
                            }
                        }
                    }
                }

                // In account settings, back walks the WebView history first and leaves the
                // settings screen only when there is no history left.
                if (bAccountSettingActive) {
                    if (myWebView != null) {
                        // enable back in basic WebView
                        if (myWebView.canGoBack()) {
                            myWebView.goBack();
                        } else {
                            bAccountSettingActive = false;
                            changeDisplay(-1);
                        }
                    } else {
                        bAccountSettingActive = false;
                        changeDisplay(-1);
                    }
                }

                // Coming back from settings hides the current page's spinner and cancels
                // timerTask11 so it cannot fire afterwards.
                if (SoftphoneDialog.bInSettings) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "back from settings");
                    SoftphoneDialog.bInSettings = false;
                    if (iLastDisplay == R.layout.calling_waiting) {
                        changeDisplay(-1);
                    }
                    // turn off spinner
                    ProgressBar pg = null;

                    switch (iPagerPrimaryPosition) {
                        default:
                            break;
                        case 0:
                            pg = softphoneActivity.findViewById(R.id.progressBar0);
                            break;
                        case 1:
                            pg = softphoneActivity.findViewById(R.id.progressBar1);
                            break;
                        case 2:
                            pg = softphoneActivity.findViewById(R.id.progressBar2);
                            break;
                        case 3:
                            pg = softphoneActivity.findViewById(R.id.progressBar3);
                            break;
                    }

                    if (pg != null) {
                        pg.setVisibility(View.GONE);
                    }

                    // cancel the pending timer task
                    if (mHandler != null && timerTask11 != null) {
                        mHandler.removeCallbacks(timerTask11);
                    }
                }

                if (SoftphoneDialog.bVoicemailRequest) {
                    if (SoftPhoneApplication.bLog) Log.e("SoftPhoneActivity", "return from VM request");
                    SoftphoneDialog.bVoicemailRequest = false;
                    if (iLastDisplay == R.layout.calling_waiting) {
                        changeDisplay(-1);
                    }
                }

                // don't let the back key end the activity
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER:
            // stop ringing
                if (SoftPhoneApplication.bRinging == true) {
                    if (softphoneActDialog.mediaPlayer != null) {
                        try {
                            // The semaphore keeps other users of mediaPlayer from touching it
                            // while it is stopped, released and nulled. If interrupted, the player
                            // is left as it was.
                            softphoneActDialog.mediasem.acquire();
                            softphoneActDialog.mediaPlayer.stop();
                            softphoneActDialog.mediaPlayer.release();
                            softphoneActDialog.mediaPlayer = null;
                            softphoneActDialog.mediasem.release();
                        } catch (InterruptedException InterruptedException) {
                            Log.e("SoftPhoneActivity", "Key2 exception");
                        }
                    }
                    if (SoftphoneDialog.vibrateManager != null) {
                        SoftphoneDialog.vibrateManager.cancel();
                    }
                    iResult = 1;
                }
                break;

            // Consumed so these keys have no default effect here.
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_ENTER:
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK: {
                // Milliseconds since lTime0. A value over 225 is sent as a long press (1),
                // otherwise a short one (0). For example, 300 ms sends 'b',1 and 150 ms sends
                // 'b',0.
                int iT1 = (int) ((System.nanoTime() - lTime0) / 1000000);
                byte[] b = new byte[2];

                b[0] = 'b';

                if (iT1 > 225) {
                    b[1] = 1;
                } else {
                    b[1] = 0;
                }

                sendApiCommand(b);

                iResult = 1;
            }
                break;

            // Digit keys send their own value as the command, except 0, which sends 10.
            case KeyEvent.KEYCODE_0:
                softphoneApiDialog.doCommand(10);
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_1:
                softphoneApiDialog.doCommand(1);
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_2:
                softphoneApiDialog.doCommand(2);
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_3:
                softphoneApiDialog.doCommand(3);
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_4:
                softphoneApiDialog.doCommand(4);
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_5:
                softphoneApiDialog.doCommand(5);
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_6:
                softphoneApiDialog.doCommand(6);
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_7:
                softphoneApiDialog.doCommand(7);
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_8:
                softphoneApiDialog.doCommand(8);
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_9:
                softphoneApiDialog.doCommand(9);
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                softphoneApiDialog.doCommand(17);
                iResult = 1;
                break;

            // Left and right are consumed with no command.
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                softphoneApiDialog.doCommand(14);
                iResult = 1;
                break;

            // Star sends 11 and pound sends 12, next to the digit codes 1 to 10.
            case KeyEvent.KEYCODE_STAR:
                softphoneApiDialog.doCommand(11);
                iResult = 1;
                break;

            case KeyEvent.KEYCODE_POUND:
                softphoneApiDialog.doCommand(12);
                iResult = 1;
                break;
        }

        // Any handled key returns true so super does not process it as well.
        if (iResult != 0) {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    /*
     * Fills the call lines and caller photos. Text is shrunk step by step until it fits the
     * line width; a line that has no width yet is flagged and retried through timerTask1.
     */
    public int doDisplay(boolean force)
    {
        // Every path returns 0.
        if (SoftPhoneApplication.bLog2) Log.e("SoftPhoneActivity", "doDisplay "+force);

        Float fFontSize, fFontSize2;

        // Base size by screen bucket: small gives 24, large 48, xlarge 60, and normal or undefined
        // 32.
        if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_SMALL) {
            fFontSize = 24.0F;
        } else if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            fFontSize = 48.0F;
        } else if ((this.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==
                Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            fFontSize = 60.0F;
        } else fFontSize = 32.0F;

        // The second-line size is three quarters of the base: 32 gives 24, 48 gives 36, 60 gives
        // 45 and 24 gives 18.
        fFontSize2 = fFontSize - fFontSize / 4;

        TextView tv = null;
        TextView tvline2 = null;
        TextView tvline3 = null;
        TextView tvline4 = null;

        if (btv5a) {
            tv = (TextView) findViewById(R.id.linea);
            if (tv!=null) {
                String s = tv.getText().toString();
                int i = tv.getWidth();
                Float fPixels = tv.getPaint().measureText(s);
                if (i!=0) {
                    // fSize starts from the base size, not the view's current size, so the first
                    // shrink sets base minus one even if an earlier pass left the text smaller.
                    Float fSize = fFontSize;
                    // Lowers the size by one unit per pass, but only while the text is still wider
                    // than the view, for at most 12 passes. A base of 32 stops at 20, and text
                    // still too wide at that size overflows. setTextSize takes sp, while the width
                    // and measureText are in pixels.
                    for (int c = 0; c < 12; c++) {
                        if (fPixels > i)
                        {
                            fSize = fSize - 1;
                            tv.setTextSize(fSize);
                            fPixels = tv.getPaint().measureText(s);
                        }
                    }
                }
            }
        }

        if (btv5b) {
            tvline3 = (TextView) findViewById(R.id.linec);
            if (tvline3!=null) {
                String s = tvline3.getText().toString();
                int i = tvline3.getWidth();
                Float fPixels = tvline3.getPaint().measureText(s);
                if (i!=0) {
                    Float fSize = fFontSize2;
                    for (int c = 0; c < 12; c++) {
                        if (fPixels > i)
                        {
                            fSize = fSize - 1;
                            tvline3.setTextSize(fSize);
                            fPixels = tvline3.getPaint().measureText(s);
                        }
                    }
                }
            }
        }

        if (btv6a) {
            tvline2 = (TextView) findViewById(R.id.lineb);
            if (tvline2!=null) {
                String s = tvline2.getText().toString();
                int i = tvline2.getWidth();
                Float fPixels = tvline2.getPaint().measureText(s);
                if (i!=0) {
                    Float fSize = fFontSize;
                    // lineb gets at most 10 steps, so a base of 32 stops at 22.
                    for (int c = 0; c < 10; c++) {
                        if (fPixels > i)
                        {
                            fSize = fSize - 1;
                            tvline2.setTextSize(fSize);
                            fPixels = tvline2.getPaint().measureText(s);
                        }
                    }
                }
            }
        }

        if (!force) {
            if (tvline2 == null) tvline2 = (TextView) findViewById(R.id.lineb);
            if (tvline2!=null) {
                // States 9 and 0 show transferred or cleared text. This check comes before the
                // layout test, so it wins even on the calling_active layout.
                if (apps.GetState(SoftphoneDialog.iCurrentApp) == 9 ||
                        apps.GetState(SoftphoneDialog.iCurrentApp) == 0) {
                    if (apps.GetTransferred(SoftphoneDialog.iCurrentApp))
                        tvline2.setText(app.getString(R.string.transferred));
                    else tvline2.setText(app.getString(R.string.cleared));
                } else if (iLastDisplay == R.layout.calling_active) {
                    String text = "";
                    if (SoftPhoneApplication.calledName != null && SoftPhoneApplication.calledNumber != null) {
                        // A call whose called number is the user's own extension shows plain
                        // calling text instead of "calling via".
                        if (!SoftPhoneApplication.calledNumber.equals(SoftPhoneApplication.sMyExtn)) {
                            text = text.concat(getResources().getString(R.string.callingvia));
                            // A called name of 2 characters or fewer falls back to the number. If
                            // both are that short, only the "calling via" text is shown.
                            if (SoftPhoneApplication.calledName.length() > 2)
                                text = text.concat(" " + SoftPhoneApplication.calledName);
                            else
                            if (SoftPhoneApplication.calledNumber.length() > 2)
                                text = text.concat(" " + SoftPhoneApplication.calledNumber);
                        }
                        else text = text.concat(getResources().getString(R.string.calling));
                        // linestr2b goes on its own line only when it is longer than one
                        // character.
                        if (linestr2b.length() > 1) text = text.concat("\n" + linestr2b);
                    } else if (linestr2b.length() > 1) text = linestr2b;
                    else text = text.concat(getResources().getString(R.string.calling));
                    tvline2.setText(text);
                    if (apps != null) {
                        check_formatting(apps.GetNumber(SoftphoneDialog.iCurrentApp));
                    }
                } else if (apps.GetState(SoftphoneDialog.iCurrentApp) == 5 ||
                        apps.GetState(SoftphoneDialog.iCurrentApp) == 3) {
                    if (apps.GetConfer(SoftphoneDialog.iCurrentApp)) tvline2.setText("");
                    else if (bShowReconnecting) tvline2.setText(app.getString(R.string.reconnecting2));
                    else {
                        String s = linestr2a.trim();
                        tvline2.setText(s);
                        int i = tvline2.getWidth();
                        Float fPixels = tvline2.getPaint().measureText(s);
                        if (i!=0) {
                            Float fSize = fFontSize;
                            for (int c = 0; c < 10; c++) {
                                if (fPixels > i)
                                {
                                    fSize = fSize - 1;
                                    tvline2.setTextSize(fSize);
                                    fPixels = tvline2.getPaint().measureText(s);
                                }
                            }
                        } else {
                            // not laid out yet, retry shortly
                            btv6a = true;
                            // A width of 0 means lineb has not been laid out yet, and the flag
                            // makes the next pass re-fit it. Removing timerTask1 before posting
                            // keeps at most one run pending, so repeated calls push the retry back
                            // instead of queuing several. If mHandler or timerTask1 is null, no
                            // retry is scheduled and the flag waits for the next call.
                            if (mHandler != null && timerTask1!=null) {
                                mHandler.removeCallbacks(timerTask1);
                                mHandler.postDelayed(timerTask1, 300);
                            }
                        }
                    }
                } else {
                    tvline2.setText("");
                }
            }
        }
        // The full refresh runs only on a forced call with no retry pending for linea or lineb. A
        // forced call while one is pending only re-fits the flagged lines above, then falls
        // through and clears the flags.
        if (force && !btv5a && !btv6a) {
            String name = null;
            String name2 = null;
            if (apps != null) {
                name = apps.GetName(SoftphoneDialog.iCurrentApp);
                // With no name, the number is shown instead.
                if (name == null)
                    name = apps.GetNumber(SoftphoneDialog.iCurrentApp);
                // Index of another call in state 11, or -1 when there is none. With -1, name2
                // stays null and linec is blanked.
                int i = apps.GetAppInState(SoftphoneDialog.iCurrentApp, 11, false);
                if (i != -1) {
                    name2 = apps.GetName(i);
                    if (name2 == null)
                        name2 = apps.GetNumber(i);
                }
            }

            if (tv == null) tv = (TextView) findViewById(R.id.linea);
            if (tv != null) {
                // Reconnecting text takes precedence over both the conference text and the name.
                if (bShowReconnecting) tv.setText(app.getString(R.string.reconnecting1));
                else
                if (apps.GetConfer(SoftphoneDialog.iCurrentApp))
                    tv.setText(app.getString(R.string.conferred));
                else if (name != null) tv.setText(name);
                else tv.setText("");
                String s = tv.getText().toString();
                // Resetting to the base size first stops a size shrunk for earlier text from
                // carrying over to new, shorter text.
                tv.setTextSize(fFontSize);
                int i = tv.getWidth();
                Float fPixels = tv.getPaint().measureText(s);
                if (i!=0) {
                    Float fSize = fFontSize;
                    for (int c = 0; c < 12; c++) {
                        if (fPixels > i)
                        {
                            fSize = fSize - 1;
                            tv.setTextSize(fSize);
                            fPixels = tv.getPaint().measureText(s);
                        }
                    }
                }
                else
                {
                    btv5a=true;
                    if (mHandler != null && timerTask1!=null) {
                        mHandler.removeCallbacks(timerTask1);
                        mHandler.postDelayed(timerTask1, 300);
                    }
                }
            }

            if (tvline3 == null) tvline3 = (TextView) findViewById(R.id.linec);
            if (tvline3 != null) {
                // linec is blanked while reconnecting.
                if (bShowReconnecting) tvline3.setText("");
                else if (name2 != null) tvline3.setText(name2);
                else tvline3.setText("");
                String s = tvline3.getText().toString();
                tvline3.setTextSize(fFontSize2);
                int i = tvline3.getWidth();
                Float fPixels = tvline3.getPaint().measureText(s);
                if (i != 0) {
                    Float fSize = fFontSize2;
                    for (int c = 0; c < 12; c++) {
                        if (fPixels > i)
                        {
                            fSize = fSize - 1;
                            tvline3.setTextSize(fSize);
                            fPixels = tvline3.getPaint().measureText(s);
                        }
                    }
                }
                else
                {
                    btv5b=true;
                    if (mHandler != null && timerTask1!=null) {
                        mHandler.removeCallbacks(timerTask1);
                        mHandler.postDelayed(timerTask1, 300);
                    }
                }
            }

            if (tvline2 == null) tvline2 = (TextView) findViewById(R.id.lineb);
            if (tvline2 != null) {
                if (apps.GetState(SoftphoneDialog.iCurrentApp) == 9 ||
                        apps.GetState(SoftphoneDialog.iCurrentApp) == 0) {
                    if (apps.GetTransferred(SoftphoneDialog.iCurrentApp))
                        tvline2.setText(app.getString(R.string.transferred));
                    else tvline2.setText(app.getString(R.string.cleared));
                } else if (iLastDisplay == R.layout.calling_active) {
                    String text = "";
                    if (SoftPhoneApplication.calledName != null && SoftPhoneApplication.calledNumber != null) {
                        if (!SoftPhoneApplication.calledNumber.equals(SoftPhoneApplication.sMyExtn)) {
                            text = text.concat(getResources().getString(R.string.callingvia));
                            if (SoftPhoneApplication.calledName.length() > 2)
                                text = text.concat(" " + SoftPhoneApplication.calledName);
                            else
                            if (SoftPhoneApplication.calledNumber.length() > 2)
                                text = text.concat(" " + SoftPhoneApplication.calledNumber);
                        }
                        else text = text.concat(getResources().getString(R.string.calling));
                        if (linestr2b.length() > 1) text = text.concat("\n" + linestr2b);
                    } else if (linestr2b.length() > 1) text = linestr2b;
                    else text = text.concat(getResources().getString(R.string.calling));
                    tvline2.setText(text);
                        if (apps != null) {
                            check_formatting(apps.GetNumber(SoftphoneDialog.iCurrentApp));
                        }
                } else if (apps.GetState(SoftphoneDialog.iCurrentApp) == 5 ||
                                apps.GetState(SoftphoneDialog.iCurrentApp) == 3) {
                            if (apps.GetConfer(SoftphoneDialog.iCurrentApp)) tvline2.setText("");
                            else if (bShowReconnecting) tvline2.setText(app.getString(R.string.reconnecting2));
                            else {
                                String s = linestr2a.trim();
                                tvline2.setText(s);
                                int i = tvline2.getWidth();
                                Float fPixels = tvline2.getPaint().measureText(s);
                                if (i!=0) {
                                    for (int c = 0; c < 10; c++) {
                                        if (fPixels > i)
                                        {
                                            // This loop lowers fFontSize itself rather than a
                                            // local copy.
                                            fFontSize = fFontSize - 1;
                                            tvline2.setTextSize(fFontSize);
                                            fPixels = tvline2.getPaint().measureText(s);
                                        }
                                    }
                                } else {
                                    btv6a = true;
                                    if (mHandler != null && timerTask1!=null) {
                                        mHandler.removeCallbacks(timerTask1);
                                        mHandler.postDelayed(timerTask1, 300);
                                    }
                                }
                            }
                } else {
                    tvline2.setText("");
                }
            }
            // lined is optional. When it is present and the call is not reconnecting, lineb drops
            // to the second-line size.
            tvline4 = findViewById(R.id.lined);
            if (tvline4 != null) {
                if (bShowReconnecting) tvline4.setText("...");
                else {
                    tvline4.setText(app.getString(R.string.on_hold));
                    tvline2.setTextSize(fFontSize2);
                }
            }

            ImageView iv1 = (ImageView) findViewById(R.id.basea);
            ImageView iv3 = (ImageView) findViewById(R.id.basec);

            // Only basea is present, without basec: this is the single-photo layout, where the
            // voicemail and conference icons replace the caller photo.
            if (iv1 != null && iv3 == null) {
                if (SoftphoneDialog.bVoicemailCall)
                    iv1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.voicemail_oncall, null));
                else
                if (apps.GetConfer(SoftphoneDialog.iCurrentApp))
                    iv1.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.merge2, null));
                else {
                    String uri=apps.GetPhotoThumbURI(SoftphoneDialog.iCurrentApp);
                    if (uri != null) {
                        // The photo is loaded into iv1 first so its drawable can be handed to the
                        // RoundedImageView below. That view is never added to the layout and is
                        // used only to get the drawable back with the oval and border settings.
                        iv1.setImageURI(Uri.parse(uri));
                        RoundedImageView imageView3 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        Drawable drawable3 = iv1.getDrawable();
                        imageView3.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView3.setCornerRadius(10.0F);
                        imageView3.setBorderWidth(1.0F);
                        imageView3.setBorderColor(Color.DKGRAY);
                        imageView3.mutateBackground(true);
                        imageView3.setImageDrawable(drawable3);
                        imageView3.setOval(true);
                        iv1.setImageDrawable(imageView3.getDrawable());
                    }
                    else {
                        // With no photo URI, the thumbnail comes from getProfileThumb for the
                        // name. With no name, the previous image stays.
                        if (name != null)  iv1.setImageBitmap(BitmapFactory.decodeResource(getResources(), getProfileThumb(name)));
                    }
                }
                // On displays under 1200 high, a photo taller than 140 is capped to 140 by 140 by
                // editing its layout params.
                if (displayHeight < 1200 && iv1.getLayoutParams().height>140) {
                    iv1.getLayoutParams().height = 140;
                    iv1.getLayoutParams().width = 140;
                }
            } else {
                if (iv1 != null) {
                    String uri=apps.GetPhotoThumbURI(SoftphoneDialog.iCurrentApp);
                    if (uri != null) {
                        iv1.setImageURI(Uri.parse(uri));
                        RoundedImageView imageView1 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        Drawable drawable1 = iv1.getDrawable();
                        imageView1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView1.setCornerRadius(10.0F);
                        imageView1.setBorderWidth(1.0F);
                        imageView1.setBorderColor(Color.DKGRAY);
                        imageView1.mutateBackground(true);
                        imageView1.setImageDrawable(drawable1);
                        imageView1.setOval(true);
                        iv1.setImageDrawable(imageView1.getDrawable());
                    }
                    else {
                        if (name != null)
                            iv1.setImageBitmap(BitmapFactory.decodeResource(getResources(), getProfileThumb(name)));
                    }
                }

                if (iv3 != null) {
                    String uri = null;
                    if (apps != null) {
                        int i = apps.GetAppInState(SoftphoneDialog.iCurrentApp, 11, false);
                        uri = apps.GetPhotoThumbURI(i);
                    }
                    if (uri != null) {
                        iv3.setImageURI(Uri.parse(uri));
                        RoundedImageView imageView3 = new RoundedImageView(SoftPhoneApplication.getAppContext());
                        Drawable drawable3 = iv3.getDrawable();
                        imageView3.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView3.setCornerRadius(10.0F);
                        imageView3.setBorderWidth(1.0F);
                        imageView3.setBorderColor(Color.DKGRAY);
                        imageView3.mutateBackground(true);
                        imageView3.setImageDrawable(drawable3);
                        imageView3.setOval(true);
                        iv3.setImageDrawable(imageView3.getDrawable());
                    }
                    else {
                        if (name2 != null)
                            iv3.setImageBitmap(BitmapFactory.decodeResource(getResources(), getProfileThumb(name2)));
                    }
                }
            }
            appsDisplayUpdate();
            return 0;
        }
        // Reached on every unforced call and on forced calls that found a pending retry. The linea
        // and lineb flags are cleared here, while btv5b is left as it is.
        btv6a = false;
        btv5a = false;
        appsDisplayUpdate();
        return 0;
    }

    public void doBars() {
        ImageView v = (ImageView) findViewById(R.id.quality4);
        if (v != null) {
            // Made visible on every call, whatever its earlier visibility.
            v.setVisibility(View.VISIBLE);
            // Values 0 to 3 pick the matching number of bars. Anything else, including negatives,
            // shows four bars.
            switch (SoftphoneDialog.rxQuality) {
                case 0:
                    v.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_0_bar_black_24dp));
                    break;
                case 1:
                    v.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_1_bar_black_24dp));
                    break;
                case 2:
                    v.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_2_bar_black_24dp));
                    break;
                case 3:
                    v.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_3_bar_black_24dp));
                    break;
                default:
                    v.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_signal_cellular_4_bar_black_24dp));
                    break;
            }
        }
    }


    private void appsDisplayUpdate() {
			if(apps!=null) {
				if(apps.GetDisplayUpdate(SoftphoneDialog.iCurrentApp)==true) {
					if(apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 11, false) == true) {
						apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, false);

						int iApp = apps.GetAppearance(11);
						if( iApp != -1) {
							String vmNumber = apps.GetNumber(iApp);
							if(vmNumber != null) {
								if((iLastDisplay == -1) && (toast1Count>0)) {
									Toast.makeText(SoftPhoneActivity.this, getResources().getString(R.string.press_retrieve) + " " + vmNumber, Toast.LENGTH_SHORT).show();
								}
							}
						}
					} else if(apps.GetAnyStates(SoftphoneDialog.iCurrentApp, 6, false) == true) {
						int iOther = apps.GetAppInState(-1, 6, false);
						if(iOther == -1)
							iOther = apps.GetAppInState(-1, 6, true);
						if(iOther != -1) {
							// The alerted flag makes the toast and notification fire once per
							// incoming call. The final branch clears it and cancels notification
							// 14.
							if(apps.GetAlerted(iOther) == -1) {
								apps.SetAlerted(iOther, true);
								String str = apps.GetNumber(iOther);
								if(str != null) {
									// Incoming-call alerts are shown only while the active-call
									// screen is up. A number of length 0 gets a plain toast and no
									// notification.
									if(iLastDisplay == R.layout.call_active) {
										if(str.length() == 0) {
											Toast.makeText(SoftPhoneActivity.this, SoftPhoneApplication.getAppContext().getString(R.string.incoming2), Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(SoftPhoneActivity.this, SoftPhoneApplication.getAppContext().getString(R.string.incoming) + " " + str, Toast.LENGTH_SHORT).show();
											NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
											if (mNotificationManager != null) {
												String softphone_name =SoftPhoneApplication.getAppContext().getDistributorString("app_name");
												NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(SoftPhoneActivity.this).setContentTitle(softphone_name);
												String sNot = SoftPhoneApplication.getAppContext().getString(R.string.incoming) + " " + str;
												mBuilder.setSmallIcon(R.drawable.dubline_icon);
												mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.dubline_icon));
												mBuilder.setContentText(sNot);
												mBuilder.setAutoCancel(true);
												mBuilder.setChannelId("NOTIFICATION_WAITING_ID");
												Intent resultIntent = new Intent();
												resultIntent.setAction(Intent.ACTION_VIEW);
												resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
												resultIntent.putExtra("MDS_Incom", "Ignore");
												resultIntent.setClass(SoftPhoneApplication.getAppContext(), SoftPhoneActivity.class);

												PendingIntent pendingIntentIgnore;
												// FLAG_IMMUTABLE exists only from API 23. 134217728
												// is the numeric value of FLAG_UPDATE_CURRENT.
												if (Build.VERSION.SDK_INT >= 23) {
													pendingIntentIgnore = PendingIntent.getActivity(
															SoftPhoneActivity.this,
															14,
															resultIntent,
															PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
												} else {
													pendingIntentIgnore = PendingIntent.getActivity(
															SoftPhoneActivity.this,
															14,
															resultIntent,
															134217728);
												}
												mBuilder.setContentIntent(pendingIntentIgnore);

												Intent anssIntent = new Intent(SoftPhoneActivity.this, SoftPhoneActivity.class);
												anssIntent.putExtra("MDS_Incom", "Positive");
												// All three PendingIntents share request code 14.
												// They stay distinct only because their actions
												// differ; extras do not count when matching
												// PendingIntents.
												anssIntent.setAction("Positive");

												PendingIntent pendingIntentAnswer;
												if (Build.VERSION.SDK_INT >= 23) {
													pendingIntentAnswer = PendingIntent.getActivity(SoftPhoneActivity.this,
															14, anssIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
												} else {
													pendingIntentAnswer = PendingIntent.getActivity(SoftPhoneActivity.this,
															14, anssIntent, 134217728);
												}

												Intent dcnsIntent = new Intent(SoftPhoneActivity.this, SoftPhoneActivity.class);
												dcnsIntent.putExtra("MDS_Incom", "Negative");
												dcnsIntent.setAction("Negative");
												PendingIntent pendingIntentDecline;
												if (Build.VERSION.SDK_INT >= 23) {
													pendingIntentDecline = PendingIntent.getActivity(
															SoftPhoneActivity.this, 14, dcnsIntent,
															PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
												} else {
													pendingIntentDecline = PendingIntent.getActivity(
															SoftPhoneActivity.this, 14, dcnsIntent,
															134217728);
												}

												mBuilder.addAction(R.drawable.answer_icon,
														getApplicationContext().getString(R.string.answer), pendingIntentAnswer);
												mBuilder.addAction(R.drawable.decline_icon,
														getApplicationContext().getString(R.string.decline), pendingIntentDecline);

												mNotificationManager.notify(SoftPhoneApplication.NOTIFICATION_WAIT_ID, mBuilder.build());
											}
										}
									}
								}
							}
						}
					} else {
						int iOther = apps.GetAlerted(-1);
						if(iOther != -1) {
							apps.SetAlerted(iOther, false);
							NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
							if (mNotificationManager != null) {
								mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_WAIT_ID);
							}
						}
						// When all states are 0 after a hold change, every tab is flagged for
						// refresh once and the hold flag is reset.
						if(apps.GetAllStates(-1,0)) {
							if(SoftphoneDialog.bHoldChange==true) {
								SoftphoneDialog.bHoldChange=false;
								if(vAdapter!=null) {
									ViewPagerAdapter.bRefreshContacts=true;
									ViewPagerAdapter.bRefreshFavourites=true;
									ViewPagerAdapter.bRefreshRecents=true;
									ViewPagerAdapter.bRefreshUsers=true;
									vAdapter.notifyDataSetChanged();
								}
							}
						}
					}
				}
			}
			// The speaker icon has a Bluetooth-aware set when an ACL link is connected and a plain
			// pressed/unpressed set otherwise.
			if(iLastDisplay == R.layout.call_active) {
				if(SoftPhoneApplication.bBlueAclConnected == true) {
					Button button;
					button = (Button) findViewById(R.id.speaker1);
					if(button != null) {
						if(SoftPhoneApplication.bBlueActive) {
							button.setBackgroundResource(R.drawable.speaker_blue);
						} else if(bLoudspeaker) {
							// bluetooth not active, loudspeaker on
							button.setBackgroundResource(R.drawable.speaker_act);
						} else {
							// bluetooth not active, loudspeaker off
							button.setBackgroundResource(R.drawable.speaker_inact);
						}
					}
				} else {
					Button button=(Button) findViewById(R.id.speaker1);
					if(button!=null) {
						if(bLoudspeaker) {
							button.setBackgroundResource(R.drawable.speaker_pressed);
						} else {
							button.setBackgroundResource(R.drawable.speaker_unpressed);
						}
					}
				}
			}

    }

    public void onActivityResult (int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	if(SoftPhoneApplication.bLog2)
    		Log.e("SoftPhoneActivity", "onActivityResult reqCode "+requestCode);
        if(requestCode == UNLOCK_CODE)
            bUnlocked = true;
        else if(requestCode == BATT_SETTINGS1) {
            // Above API 28 the screen is left only once the battery exemption is granted and
            // getBatt2Chk is false. On older versions it is left unconditionally.
            if (Build.VERSION.SDK_INT > 28) {
            	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            	if(pm!=null) {
					if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
						// app is already exempt from battery optimizations
						Button button1 = (Button) findViewById(R.id.appSelectButton1);
						if (button1 != null) {
							button1.setText(R.string.completed);
							button1.setBackgroundColor(getResources().getColor(R.color.button_gray));
						}
						if (!SoftPhoneApplication.getAppContext().getBatt2Chk()) {
							changeDisplay(-1);
							return;
						}
					}
				}
            } else {
                changeDisplay(-1);
            }
        } else if(requestCode == BATT_SETTINGS2) {
            Button button1 = (Button) findViewById(R.id.appSelectButton2);
            if (button1 != null) {
                button1.setText(R.string.completed);
                button1.setBackground(getResources().getDrawable(R.drawable.layout_bg_gray));
            }
	        if (Build.VERSION.SDK_INT > 28) {
	            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	            if(pm!=null) {
	                if (pm.isIgnoringBatteryOptimizations(getPackageName())) {
	                    if (!SoftPhoneApplication.getAppContext().getBatt2Chk()) {
	                        changeDisplay(-1);
	                    }
	                }
	            }
	        } else {
	            changeDisplay(-1);
	        }
        } else if(requestCode == PICK_CONTACT) {
            if (resultCode == RESULT_OK) {
                if (intent != null) {
                    Uri contactUri = intent.getData();
                    if(contactUri != null) {
                        String number = null;
                        Cursor c = null;
                        try {
                            c = getContentResolver().query(contactUri, new String[] {
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                            }, null, null, null);

                            // Only the first row is used, and column 0 is NUMBER, given the
                            // projection order. The finally block closes the cursor even if
                            // dialStr throws.
                            if((c != null) && c.moveToFirst()) {
                            	number = c.getString(0);
                            	dialStr(number);
                            } 
                        } finally {
                            if(c != null)
                            	c.close();
                        }
                    }
                }
            }
        }
    }


	/**
	 * Cuts to 20 characters, then adds one space on each side until the length is at least 19. A
	 * 3-character string becomes 19, a 4-character one 20. A null argument throws.
	 */
	public String getLcdString(String s) {
		String t=s;
		if(t.length()>20)
			t=t.substring(0, 20);
		//centre display
		while(t.length()<19) {
			t=" "+t+" ";
		}

		return t;
	}


	/**
	 * Parses a buffer of back-to-back records, each starting with a type byte and at least one
	 * more byte. Parsing stops at the first unknown type, short record or bad length, and redraws
	 * at most once after the loop.
	 */
	public void receiveApiMsg(byte pkt[],int lenx) {
		int len=lenx;
		int offset=0;
		// Clamping to pkt.length keeps reads inside the array even when lenx claims more bytes
		// than it holds.
		int end=Math.min(lenx, pkt.length);
		boolean bDoDisplay=false;
		boolean bSwipe=true;
		while(len>0) {
			int pktlen;
			if(offset+2>end)
				break;
			// The cast is needed because Java bytes are signed; 0x83 as a byte literal is -125 and
			// would never equal a plain int 0x83.
			if(pkt[offset]==(byte)0x83) {
				// For this type, and for 0x21 and 0x12, the second byte is the whole record length
				// including the two-byte header.
				pktlen=pkt[offset+1];
			} else if(pkt[offset]==(byte)0xF0) {
				//select which audio stream the volume keys control
				if(pkt[offset+1]==1)
					setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
				else
					setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
				pktlen=2;
			} else if(pkt[offset]==CMD_MSG_UPDATE_LCD) {
				//display text
				pktlen=pkt[offset+1];
				// Layout is type, length, an attribute byte handed to giveDisplay, one more byte,
				// then text. For example, a length of 24 carries 20 text bytes from offset+4.
				if((pktlen<4) || (offset+pktlen>end))
					break;
				int lastDisplay=iLastDisplay;
				if(((lastDisplay==R.layout.call_active)||(lastDisplay==R.layout.call_active_x2)||(lastDisplay==R.layout.calling_active))) {
					String str=convertToUtf8(pkt,offset+4,pktlen-4);
					bDoDisplay = giveDisplay(str,pkt[offset+2]);
					// Only part of the display is redrawn after a text update.
					bSwipe=false;
				}
			} else if(pkt[offset]==CMD_MSG_UPDATE_LED_CADENCE) {
				pktlen=pkt[offset+1];
			} else if(pkt[offset]==3) {
				//connection status
				if((pkt[offset+1]==0) || (pkt[offset+1]==3)) {
					bShowReconnecting=true;
					bDoDisplay=true;
				} else if(pkt[offset+1]==7) {
					bShowReconnecting=false;
					bDoDisplay=true;
				}
				pktlen=2;
			} else if(pkt[offset]==4) {
				// The length here counts only the body, so a body byte of 5 makes a 7-byte record.
				pktlen=pkt[offset+1]+2;
			} else if(pkt[offset]==5) {
				if(pkt[offset+1]==0) {
					goToFront();
				} else if(pkt[offset+1]==4) {
					DBG_LOG("add contact");
					Intent intent = new Intent();
				    intent.setAction(Intent.ACTION_VIEW);
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneActivity");
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						DBG_LOG("failed to start softphone");
					}
				}
				pktlen=2;
			} else if(pkt[offset]==6) {
				//show contact
				if(offset+3>end)
					break;
				// Two-byte length after the type byte, then the body. For example, 0x00 0x05 gives
				// 5 body bytes and an 8-byte record.
				pktlen=(pkt[offset+1]&0xff)*256+(pkt[offset+2]&0xff);
				if((pktlen<0) || (offset+pktlen+3>end))
					break;
				DBG_LOG("got contact len "+pktlen);	
				if((offset+pktlen+3)<1024) {
					byte fname[] = new byte[pktlen];
					for(int j=0;j<pktlen;j++) {
						DBG_LOG(" "+pkt[offset+j+3]);				
						fname[j]=pkt[offset+j+3];
					}
					DBG_LOG("\n");
					DBG_LOG("add contact2");

					Intent intent = new Intent();
				    intent.setAction(Intent.ACTION_VIEW);
				    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClassName(getPackageName(), "com.elronix.softphonelib.SoftPhoneActivity");
					try {
						context.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						DBG_LOG("failed to start softphone");
					}
				}
				pktlen+=3;
			} else if(pkt[offset]==7) {
				// Byte 5 is read below, so six bytes must be present even though the length comes
				// from byte 1.
				if(offset+6>end)
					break;
				pktlen = pkt[offset+1];
				DBG_LOG("got contact id " +" status "+pkt[offset+5]);
				pktlen+=2;
			} else if(pkt[offset]==8) {
				//new VM msg	
				if(offset+5>end)
					break;
				DBG_LOG("new vm "+pkt[offset+2]+ " total vm "+pkt[offset+4]);
				pktlen=5;
			} else if(pkt[offset]==9) {
				int state=pkt[offset+1];
				DBG_LOG("divert "+state);
				pktlen=2;
			} else if(pkt[offset]==10) {
				int state=pkt[offset+1];
				DBG_LOG("flip "+state);										
				pktlen=2;
			} else if(pkt[offset]==11) {
				//content of missed call
				if(offset+10>end)
					break;
				DBG_LOG("missed call time "+pkt[offset+5]+":"+pkt[offset+6]+":"+pkt[offset+7]+" ");
				DBG_LOG("date "+pkt[offset+2]+":"+pkt[offset+3]+":"+pkt[offset+4]+" ");
				int strlen=pkt[offset+9];
				if((strlen<0) || (offset+strlen+12>end))
					break;
				if(strlen>0) {
					try {
						DBG_LOG("number "+new String(pkt,offset+10,strlen,"US-ASCII")+" ");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						DBG_LOG("missed call bad str");
					}
				}
				strlen+=10;
				// One byte after the number is skipped, so namePos is offset+11+number length.
				int namePos=offset+strlen+1;
				int namelen=pkt[namePos];
				if((namelen<0) || (namePos+namelen+1>end))
					break;
				if(namelen>0) {
					try {
						DBG_LOG("name "+new String(pkt,namePos,namelen,"US-ASCII"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						DBG_LOG("missed call bad str");
					}
				}
				// Total is 10 header bytes, the number, the name and 2 more. For example, number
				// length 4 and name length 3 give 19.
				pktlen=strlen+namelen+2;
			} else {
				//unknown message, stop parsing
				break;
			}
			// Bytes are signed, so a length byte of 0x80 or more reads as negative. Rejecting
			// lengths of zero or less also keeps the loop from spinning on one offset.
			if((pktlen<=0) || (offset+pktlen>end))
				break;
			len=len-pktlen;
			offset=offset+pktlen;
		}
		
		if(bDoDisplay==true) {
			if((iLastDisplay != R.layout.inactive) && (iLastDisplay != R.layout.exiting)) {
				if(bSwipe) {
					// doDisplay touches views, so it is posted to the UI thread; this method may
					// be called from elsewhere.
					runOnUiThread(new Runnable() {
						public void run() {
							
							doDisplay(true);
						}
					});
				} else {
					//only upload part of display
					runOnUiThread(new Runnable() {
						public void run() {
							doDisplay(false);
						}
					});
				}
			}	
		}
	}

	public void setVolControlStream(int state) {
		setVolumeControlStream(state);
	}
	/**
	 * Rewrites the bytes in place. Each byte of 0x80-0xFF that has a pair in the table becomes the
	 * pair's second value; bytes without a pair are left as they are. ISO-8859-1 then maps every
	 * byte to the code point of the same value. Returns "" if decoding fails.
	 */
	private String convertToUtf8(byte[] txtData,int offset,int length) {
		for(int i=0;i<length;i++) {
			if(txtData[offset+i]<0) {
				int x=txtData[offset+i]+256;
				for(int j=0;j<ST7066_0B_to_UTF8.length;j++) {
					if(x==ST7066_0B_to_UTF8[j][0]) {
						txtData[offset+i]=(byte)(ST7066_0B_to_UTF8[j][1]-256);
						break;
					}
				}
			} else if(txtData[offset+i]==6){ //character 6 is shown as 0xab
				txtData[offset+i]=(byte)0xab;
			}
		}
		String str="";
		try {
			str = new String(txtData, offset,length, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}
	void stringRequestResponse(String response) {
		reqURL = null;
		altReqURL = null;
		altReqPair = null;
		try {
			JSONObject jsonObject = new JSONObject(response);
			String sIpAddr1 = jsonObject.getString("serverUrl");
			String sRegName = jsonObject.getString("regName");
			String sRegPin  = jsonObject.getString("regPin");
			if (app != null) {
				app.setIpAddr1(sIpAddr1);
				app.setRegName(sRegName);
				app.setRegPin(sRegPin);
				app.setPbxName2("");
				iConnectionState = SoftPhoneApplication.cPERMISSION;
				if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(SoftPhoneActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_REQ1);
				} else {
					if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
						ActivityCompat.requestPermissions(SoftPhoneActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQ1);
					} else {
						if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
							ActivityCompat.requestPermissions(SoftPhoneActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_REQ1);
						} else {
							iConnectionState = SoftPhoneApplication.cREGISTERED;
							changeDisplay(-1);
							if (SoftPhoneApplication.telephonyManager != null) {
								int iCallStateRes = SoftPhoneApplication.telephonyManager.getCallState();
								switch (iCallStateRes) {
									case TelephonyManager.CALL_STATE_IDLE:
										SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
										break;

									case TelephonyManager.CALL_STATE_OFFHOOK:
										SoftPhoneApplication.callState = SoftPhoneApplication.GSM_OFF_HOOK;
										break;

									case TelephonyManager.CALL_STATE_RINGING:
										SoftPhoneApplication.callState = SoftPhoneApplication.GSM_RINGING;
										break;

									default:
										SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
										break;
								}
								SoftPhoneApplication.simState = SoftPhoneApplication.telephonyManager.getSimState();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			Log.e("SoftPhoneActivity", "json exception " + e.toString());
		}
	}

	public void stringRequestError(final VolleyError error) {
		iLogCount++;
		String s = null;
		if (error.getMessage() != null) {
			if ( altReqURL == null) {
				if (error.getMessage().contains("SSLHandshakeException")) {
					s = new String("Pairing Failed - please check with your service supplier.");
				}else {
					s = new String("Pairing Failed - please check your pairing code & try again.");
				}

				if (iLogCount >= 3) {
					s = s.concat("\n\n" + error.getMessage());
					if (reqDom != null) {
						s = s.concat("\n\n(" + reqDom + ")\n");
						reqDom = null;
					}
				}
			}
		}
		else {
			s = new String("Pairing Failed - please check your pairing code & try again.");
			if (iLogCount >= 3) {
				s = s.concat("\n\nUNKNOWN ERROR for url\n(" + reqURL + ")");
			}
			altReqURL = null;
			altReqPair = null;
		}
		reqURL = null;
		if ( altReqURL != null) {
			// Retry once with the domain taken from the certificate's subjectAltNames
			int iTmp = error.getMessage().lastIndexOf("subjectAltNames");
			int iStart = -1;
			int iEnd = -1;
			if (iTmp != -1) {
				iStart = error.getMessage().indexOf('[', iTmp);
				iEnd = error.getMessage().indexOf(']', iStart);
			}
			if (iStart != -1 && iEnd != -1) {
				int iDomain = error.getMessage().indexOf('.', iStart);
				int iServer;
				for( iServer = iDomain + 1; iServer <= iEnd; iServer++) {
					if ((error.getMessage().charAt(iServer) == ',') || (error.getMessage().charAt(iServer) == ']')) {
						iServer--;
						break;
					}
				}
				if ((iDomain != -1) && (iServer != iEnd) && (iServer > iDomain)) {
					reqURL = new String("https://prov" + provServerId + error.getMessage().substring(iDomain, iServer + 1) + "?provcode=" + altReqPair);
					reqDom = new String(error.getMessage().substring(iDomain, iServer + 1));
				}
			}
			if (reqURL != null) {
				StringRequest stringRequest = new StringRequest(Request.Method.GET, reqURL,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								stringRequestResponse(response);
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						stringRequestError(error);
					}
				}) {
					@Override
					public Map<String, String> getHeaders() {
						Map<String, String> params = new HashMap<>();
						params.put("User-agent", "mdssmartphoneapp");
						return params;
					}
				};
				altReqURL = null;
				altReqPair = null;
				ReqQueue.add(stringRequest);
			} else{
				if (error.getMessage().contains("SSLHandshakeException")) {
					s = new String("Pairing Failed - please check your network connection and/or firewall & try again.");
				}else {
					s = new String("Pairing Failed - please check your pairing code & try again.");
				}

				if (iLogCount >= 3) {
					s = s.concat("\n\n" + error.getMessage());
					if (reqDom != null) {
						s = s.concat("\n\n(" + reqDom + ")\n");
						reqDom = null;
					}
				}
				altReqURL = null;
				altReqPair = null;
			}
		}

		if (s != null) {
			Toast toast = Toast.makeText(SoftPhoneActivity.this, s , Toast.LENGTH_LONG);
			toast.show();
		}
		logout();
	}

    private void setOnCallViewElements(int layoutId) {

		if (SoftPhoneApplication.bLog3) {
			if (layoutId == R.layout.calling_active) {
				Log.e("SoftPhoneActivity", "setOnCallViewElements calling_active");
			} else if (layoutId == R.layout.call_active) {
				Log.e("SoftPhoneActivity", "setOnCallViewElements call_active");
			} else if (layoutId == R.layout.call_active_x2) {
				Log.e("SoftPhoneActivity", "setOnCallViewElements call_active_x2");
			} else {
				Log.e("SoftPhoneActivity", "setOnCallViewElements NOT call/calling state");
			}
		}
		Button speaker = null;
		Button mute = null;
		Button keypad = null;
		Button swap = null;
		Button tran = null;
		Button conf = null;
		Button pause = null;
		Button unconf = null;
		Button hangup = null;
		ImageView quality = null;

		if (layoutId == R.layout.call_active_x2) {
			keypad = (Button)findViewById(R.id.keypad2);
			speaker = (Button)findViewById(R.id.speaker1);
			mute = (Button)findViewById(R.id.mute1);
			hangup = (Button)findViewById(R.id.hangup);
			swap = (Button)findViewById(R.id.swap);
			tran = (Button)findViewById(R.id.transfer);
			conf = (Button)findViewById(R.id.confer);
		} else if (layoutId != R.layout.calling_active) {
			keypad = (Button)findViewById(R.id.keypad2);
			speaker = (Button)findViewById(R.id.speaker1);
			mute = (Button)findViewById(R.id.mute1);
			hangup = (Button)findViewById(R.id.hangup);
			pause = (Button)findViewById(R.id.pause);
			unconf = (Button)findViewById(R.id.unconfer);
			quality = (ImageView)findViewById(R.id.quality4);
		}

		if (speaker != null) {
			if (SoftPhoneApplication.bBlueAclConnected) {
				if (SoftPhoneApplication.bBlueActive) {
					speaker.setBackgroundResource(R.drawable.speaker_blue);
				} else if (bLoudspeaker){
					speaker.setBackgroundResource(R.drawable.speaker_act);
				} else {
					speaker.setBackgroundResource(R.drawable.speaker_inact);
				}
			} else {
				if (bLoudspeaker) {
					speaker.setBackgroundResource(R.drawable.speaker_pressed);
				} else {
					speaker.setBackgroundResource(R.drawable.speaker_unpressed);
				}
			}
			speaker.setOnClickListener(this);
		}
			
		if (mute != null) {
			mute.setOnClickListener(this);
			if (!SoftphoneDialog.bMuteN) {
				mute.setBackgroundResource(R.drawable.mute_act_2x);
			} else {
				mute.setBackgroundResource(R.drawable.mute_pressed_2x);
			}
		}
		if (keypad != null) {
			keypad.setOnClickListener(this);
		}
		if (pause != null) {
			TextView cbText = (TextView)findViewById(R.id.pauseText);
			  if (apps.GetAllStates(SoftphoneDialog.iCurrentApp, 0) && !SoftphoneDialog.bVoicemailCall) {
					if (apps.GetConfer(SoftphoneDialog.iCurrentApp)) {
						pause.setVisibility(View.GONE);
						cbText.setVisibility(View.GONE);
					} else {
						pause.setVisibility(View.VISIBLE);
						cbText.setVisibility(View.VISIBLE);
							pause.setOnClickListener(this);
							pause.setBackgroundResource(R.drawable.add);
							cbText.setText(SoftPhoneApplication.getAppContext().getString(R.string.add_call));
					}
			  } else {
					 pause.setVisibility(View.GONE);
					 cbText.setVisibility(View.GONE);
			  }
		}
		if (swap != null) {
			TextView cbText = (TextView) findViewById(R.id.swapText);
			if (!apps.GetAllStates(SoftphoneDialog.iCurrentApp, 0)) {
				swap.setOnClickListener(this);
				swap.setBackgroundResource(R.drawable.swap);
			} else {
				swap.setVisibility(View.GONE);
				cbText.setVisibility(View.GONE);
			}
		}
		if (tran != null) {
			TextView cbText = (TextView)findViewById(R.id.transferText);
			tran.setOnClickListener(this);
			tran.setBackgroundResource(R.drawable.transfer);
			cbText.setText(SoftPhoneApplication.getAppContext().getString(R.string.tran_call));
		}
		if (conf != null) {
			TextView cbText = (TextView)findViewById(R.id.conferText);
			conf.setOnClickListener(this);
	   		conf.setBackgroundResource(R.drawable.merge);
	   		cbText.setText(SoftPhoneApplication.getAppContext().getString(R.string.conf_call));
		}

		if (unconf != null) {
			TextView cbText = (TextView) findViewById(R.id.unconferText);
			if (apps.GetConfer(SoftphoneDialog.iCurrentApp)) {
				unconf.setOnClickListener(this);
				unconf.setBackgroundResource(R.drawable.unmerge);
				cbText.setText(SoftPhoneApplication.getAppContext().getString(R.string.unconf_call));
			} else {
				unconf.setVisibility(View.GONE);
				cbText.setVisibility(View.GONE);
			}
		}
		if (hangup != null) {
	   		hangup.startAnimation(scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in));
	   		hangup.setOnClickListener(this);
		}
		if (quality != null) {
			quality.setVisibility(View.VISIBLE);
   			switch (SoftphoneDialog.rxQuality) {
   			case 0:
   				quality.setImageBitmap(
   						BitmapFactory.decodeResource(this.getResources(), 
	            			  R.drawable.ic_signal_cellular_0_bar_black_24dp) 
	            			);		// "no signal"
   				break;
   			case 1:
   				quality.setImageBitmap(
   						BitmapFactory.decodeResource(this.getResources(), 
	            			  R.drawable.ic_signal_cellular_1_bar_black_24dp) 
	            			);
   				break;
   			case 2:
   				quality.setImageBitmap(
   						BitmapFactory.decodeResource(this.getResources(), 
	            			  R.drawable.ic_signal_cellular_2_bar_black_24dp) 
	            			);
   				break;
   			case 3:
   				quality.setImageBitmap(
   						BitmapFactory.decodeResource(this.getResources(), 
	            			  R.drawable.ic_signal_cellular_3_bar_black_24dp) 
	            			);
   				break;
   			default:
   				quality.setImageBitmap(
		             BitmapFactory.decodeResource(this.getResources(), 
		            		 	  R.drawable.ic_signal_cellular_4_bar_black_24dp)
		            	);
   				break;
   			}
		}
	}
    

	private void setDialpadViewElements() {
   		Button b = null;
   		b = (Button)findViewById(R.id.ddigit1);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit2);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit3);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit4);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit5);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit6);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit7);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit8);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit9);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigit0);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigits);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.ddigith);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
   		b = (Button)findViewById(R.id.hangup1);
   		b.setOnClickListener(this);
   		b.startAnimation(scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in));
        b = (Button)findViewById(R.id.keypad4);
   		b.setOnClickListener(this);
   		b.startAnimation(slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side));
	}

	private void setActivateViewElements() {
		Button b = null;
		b = (Button)findViewById(R.id.activateButton);
		b.setOnClickListener(this);

	}

	private void setPairViewElements() {

		EditText editTxt = findViewById(R.id.pairText);
   		if (!Locale.getDefault().getDisplayLanguage().startsWith("Eng")) {
   			editTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
		}

   		editTxt.setOnTouchListener(new View.OnTouchListener() {
   			@Override
   	      	public boolean onTouch(View v, MotionEvent event) {
   	      		EditText edit = findViewById(R.id.pairText);
			   	if (null == edit) {
				   	return false;
			   	}
		   		edit.setHint("");
		     return false;
		   }
		});
   		editTxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	
		    	EditText edit = findViewById(R.id.pairText);
			   	if (null == edit) {
				   	return false;
			   	}
			   	edit.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28.0f);
			   	switch (actionId) {
			    case EditorInfo.IME_ACTION_DONE:
			    case EditorInfo.IME_ACTION_GO:
			    	  if (edit.getText().length() == 6) {
			    		  if (edit.getText().toString().contains("MDSmds")) {
			      			if (iLastView != R.layout.provisioning2) {
								setContentView(R.layout.provisioning2);
			      				iLastView = R.layout.provisioning2;
			      			}
			      			setPair2ViewElements();
			    		  } else {
			    			  String pairCode = edit.getText().toString().toUpperCase();
				    		  String provCode = pairCode.substring(0, 3);
				    		  InputMethodManager imm = (InputMethodManager)softphoneActivity.getSystemService(INPUT_METHOD_SERVICE);
				    		  imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
				    		  imm.hideSoftInputFromWindow( edit.getWindowToken(), 0 );
						  int iprovSvrId = SYS_GetServerIdFromProvCode( provCode);
						  // A code that does not decode goes to the fixed provisioning server
				    		  if (iprovSvrId != 0) {
								  provServerId = 999L;
						  }
					if (null == ReqQueue) {
							ReqQueue = Volley.newRequestQueue(SoftPhoneApplication.getAppContext());
				      	}
						reqURL = new String("https://prov" + provServerId + ".voip-provider.example?provcode=" + pairCode);
						// A set altReqURL allows one retry on the certificate's alternative name
						altReqURL = new String("https://prov" + provServerId + ".voip-provider.example?provcode=" + pairCode);

				    		altReqPair = new String(pairCode);

					StringRequest stringRequest = new StringRequest(Request.Method.GET, reqURL,
						    new Response.Listener<String>() {
						        @Override
						        public void onResponse(String response) {
									stringRequestResponse(response);
						       }
						    }, new Response.ErrorListener() {
						        @Override
						        public void onErrorResponse(final VolleyError error) {
						                stringRequestError(error);
						        }
						    }) {
								@Override
								public Map<String, String> getHeaders() {
									Map<String, String> params = new HashMap<String, String>();
									params.put("User-agent", "mdssmartphoneapp");
									return params;
								}
						    };
		    		ReqQueue.add(stringRequest);
			    		  }
			    	  }
				      break;
				    default:
				    	if (actionId != EditorInfo.IME_NULL) {		// IME_NULL (0)
				    		Log.e("SoftPhoneActivity", "Invalid EditorActionId " + actionId);
				    	}
			      		break;
			    }
		      return false;
		    }
		  });
	}

    /**
     * Fills the pairing form from the stored second-line values, and only when they are non-empty.
     * Each field clears its hint on touch. Submitting from the PBX field validates the form and
     * starts registration.
     */
    private void setPair2ViewElements()
    {
        EditText edt = (EditText) findViewById(R.id.pairPbx);
        if (SoftPhoneApplication.getAppContext().getPbxName2().length() > 0)
            edt.setText(SoftPhoneApplication.getAppContext().getPbxName2());

        // Returning false lets the normal touch handling (focus, cursor) go on after the hint is
        // cleared.
        edt.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                EditText ve = (EditText) findViewById(R.id.pairPbx);
                if (ve == null)
                    return false;
                ve.setHint("");
                return false;
            }
        });

        edt = (EditText) findViewById(R.id.pairPwd);
        edt.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                EditText ve = (EditText) findViewById(R.id.pairPwd);
                if (ve == null)
                    return false;
                ve.setHint("");
                return false;
            }
        });

        edt = (EditText) findViewById(R.id.pairURL);
        if (SoftPhoneApplication.getAppContext().getIpAddr2().length() > 0)
            edt.setText(SoftPhoneApplication.getAppContext().getIpAddr2());

        edt.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                EditText ve = (EditText) findViewById(R.id.pairURL);
                if (ve == null)
                    return false;
                ve.setHint("");
                return false;
            }
        });

        edt = (EditText) findViewById(R.id.pairName);
        if (SoftPhoneApplication.getAppContext().getRegName2().length() > 0)
            edt.setText(SoftPhoneApplication.getAppContext().getRegName2());
        edt.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                EditText ve = (EditText) findViewById(R.id.pairName);
                if (ve == null)
                    return false;
                ve.setHint("");
                return false;
            }
        });

        edt = (EditText) findViewById(R.id.pairPbx);
        edt.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {

                EditText vURL = (EditText) findViewById(R.id.pairURL);
                String sURL = vURL.getText().toString().trim();
                // This is saved on every editor action, before validation and whatever the action
                // id is.
                SoftPhoneApplication.getAppContext().setIpAddr2(sURL);

                EditText vRN = (EditText) findViewById(R.id.pairName);
                String sRN = vRN.getText().toString().trim();
                SoftPhoneApplication.getAppContext().setRegName2(sRN);

                EditText vRP = (EditText) findViewById(R.id.pairPwd);
                String sRP = vRP.getText().toString().trim();

                EditText vPB = (EditText) findViewById(R.id.pairPbx);
                String sPB = vPB.getText().toString().trim();


                // Lengths are taken from the untrimmed text: the URL needs at least 10 characters
                // and the name and password at least 4 each. On failure this returns false so the
                // editor runs its default action. The URL and name were already saved to the
                // second-line settings just above, so they stay saved even when this check fails.
                if ( !( (vURL.getText().length() >= 10) && (vRN.getText().length() >= 4) && (vRP.getText().length() >= 4) ) )
                    return false;
                // Only DONE or GO commits the pairing. Any other valid action is consumed (returns
                // true) without saving the primary settings.
                if ( (actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO) ) {
                    if (app != null) {
                        app.setIpAddr1(sURL);
                        app.setRegName(sRN);
                        app.setRegPin(sRP);
                        // A PBX name of 0 or 1 characters after trimming is stored as empty.
                        if (sPB.length() > 1)
                            app.setPbxName2(sPB);
                        else
                            app.setPbxName2("");

                        // Ask for missing permissions one at a time before registering
                        iConnectionState = SoftPhoneApplication.cPERMISSION;
                        if (ContextCompat.checkSelfPermission(softphoneActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_REQ1);
                        } else if (ContextCompat.checkSelfPermission(softphoneActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQ1);
                        } else if (ContextCompat.checkSelfPermission(softphoneActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, PHONE_REQ1);
                        } else {
                            iConnectionState = SoftPhoneApplication.cREGISTERED;
                            changeDisplay(-1);
                            if (SoftPhoneApplication.telephonyManager != null) {
                                int cseState = SoftPhoneApplication.telephonyManager.getCallState();
                                // Maps the platform call state to the app's codes: 0 idle, 1
                                // off-hook, 2 ringing. Any other value counts as idle.
                                if (cseState == TelephonyManager.CALL_STATE_IDLE)
                                    SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
                                else if (cseState == TelephonyManager.CALL_STATE_OFFHOOK)
                                    SoftPhoneApplication.callState = SoftPhoneApplication.GSM_OFF_HOOK;
                                else if (cseState == TelephonyManager.CALL_STATE_RINGING)
                                    SoftPhoneApplication.callState = SoftPhoneApplication.GSM_RINGING;
                                else
                                    SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;

                                SoftPhoneApplication.simState = SoftPhoneApplication.telephonyManager.getSimState();
                            }
                        }
                    }
                }
                return true;
            }
        });

    }

    /**
     * Builds the provisioning query for this app version and queues it. The queue is created once
     * and reused on later calls.
     */
    private void requestdublineURLs() {
        if (ReqQueue == null) {
            ReqQueue = Volley.newRequestQueue(SoftPhoneApplication.getAppContext());
        }

        // Gives e.g. "...?env=live&os=android&v=3333", with the version taken from vcode.
        reqURL = "https://endpoint.provisioning.example/?env=";
        reqURL = reqURL.concat("live");
        reqURL = reqURL.concat("&os=android&v=");
        reqURL = reqURL.concat(Integer.toString(vcode));

        StringRequest strReq = new StringRequest(Request.Method.GET, reqURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dublineRequestResponse(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dublineRequestError(error);
            }

        }) {
        };

        // Adding request to request queue
        ReqQueue.add(strReq);
    }

    /**
     * Parses the provisioning reply with plain string search, not an XML parser. Runs only while
     * app is set.
     */
    void dublineRequestResponse(String response) {
        String url;
        String url1;
        int idx;
        int idx1;
        // Only kept when every URL is present and valid
        boolean res = false;
        if (app != null) {
            if (SoftPhoneApplication.bLog2)
                Log.e("SoftPhoneActivity", "Resp: " + response);
            DBG_LOG("Resp: " + response);

            // lastIndexOf picks the last tag pair if a tag repeats. The value lies between the end
            // of the opening tag and the start of the closing tag.
            idx = response.lastIndexOf("<setupUrl>");
            idx1 = response.lastIndexOf("</setupUrl>");
            if ( (idx != -1) && (idx1 != -1) ) {
                // 10 is the length of "<setupUrl>".
                idx += 10;
                url = response.substring(idx, idx1);
                // Only setupUrl can set res to true. Every later tag can only clear it, so res
                // ends true only if all five URLs are present and at least 12 characters long.
                if (url.length() >= 12) {
                    res = true;
                    url = url.replace("http:", "https:");
                    if (url.endsWith("/"))
                        url = url.substring(0, url.length() - 1);
                    app.setSetupUrl(url);

                    if (SoftPhoneApplication.bLog2)
                        Log.e("SoftPhoneActivity", "url: " + url);

                }
            }

            idx = response.lastIndexOf("<baseUrl>");
            idx1 = response.lastIndexOf("</baseUrl>");
            if ( (idx != -1) && (idx1 != -1) ) {
                // 9 is the length of "<baseUrl>".
                idx += 9;
                url1 = response.substring(idx, idx1);
                if (url1.length() >= 12) {
                    url1 = url1.replace("http:", "https:");
                    if (url1.endsWith("/"))
                        url1 = url1.substring(0, url1.length() - 1);
                    app.setBaseUrl(url1);

                    if (SoftPhoneApplication.bLog2)
                        Log.e("SoftPhoneActivity", "url: " + url1);
                } else
                    res = false;
            } else
                res = false;

            idx = response.lastIndexOf("<settingsUrl>");
            idx1 = response.lastIndexOf("</settingsUrl>");
            if ( (idx != -1) && (idx1 != -1) ) {
                // 13 is the length of "<settingsUrl>".
                idx += 13;
                url1 = response.substring(idx, idx1);
                if (url1.length() >= 12) {
                    url1 = url1.replace("http:", "https:");
                    if (url1.endsWith("/"))
                        url1 = url1.substring(0, url1.length() - 1);
                    app.setSettingsUrl(url1);

                    if (SoftPhoneApplication.bLog2)
                        Log.e("SoftPhoneActivity", "url: " + url1);
                } else
                    res = false;
            } else
                res = false;

            idx = response.lastIndexOf("<authSessionUrl>");
            idx1 = response.lastIndexOf("</authSessionUrl>");
            if ( (idx != -1) && (idx1 != -1) ) {
                // 16 is the length of "<authSessionUrl>".
                idx += 16;
                url1 = response.substring(idx, idx1);
                if (url1.length() >= 12) {
                    url1 = url1.replace("http:", "https:");
                    if (url1.endsWith("/"))
                        url1 = url1.substring(0, url1.length() - 1);
                    app.setAuthSessionUrl(url1);

                    if (SoftPhoneApplication.bLog2)
                        Log.e("SoftPhoneActivity", "url: " + url1);
                } else
                    res = false;
            } else
                res = false;

            idx = response.lastIndexOf("<authUserRegistrationUrl>");
            idx1 = response.lastIndexOf("</authUserRegistrationUrl>");
            if ( (idx != -1) && (idx1 != -1) ) {
                // 25 is the length of "<authUserRegistrationUrl>".
                idx += 25;
                url1 = response.substring(idx, idx1);
                if (url1.length() >= 12) {
                    url1 = url1.replace("http:", "https:");
                    if (url1.endsWith("/"))
                        url1 = url1.substring(0, url1.length() - 1);
                    app.setAuthUserUrl(url1);

                    if (SoftPhoneApplication.bLog2)
                        Log.e("SoftPhoneActivity", "url: " + url1);
                } else
                    res = false;
            } else
                res = false;

            // Earlier tags may already have been stored. This resets all five, so the app keeps
            // either a complete set of URLs or none.
            if (!res) {
                app.setSetupUrl("");
                app.setBaseUrl("");
                app.setSettingsUrl("");
                app.setAuthSessionUrl("");
                app.setAuthUserUrl("");
            }

            if (bWebView) {
                refreshWebView();
            }
        }

    }

    /**
     * A failed request leaves all five URLs empty, the same as an incomplete reply. Unlike the
     * response path, app is not checked for null here.
     */
    public void dublineRequestError(VolleyError error) {
        Log.e("SoftPhoneActivity","dublineRequestError: " + error.getMessage());
        DBG_LOG("dublineRequestError: " + error.getMessage());

        app.setSetupUrl("");
        app.setBaseUrl("");
        app.setSettingsUrl("");
        app.setAuthSessionUrl("");
        app.setAuthUserUrl("");

        if (bWebView) {
            refreshWebView();
        }

    }

    private void setKeypadViewElements()
    {
        // ToolBar
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        if (myToolbar != null) {
            myToolbar.setTitle(SoftPhoneApplication.sTitle);
            ImageView ivx = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
            if (ivx != null) {
                // When both flags are set, the DND icon is shown.
                if (SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD) {
                    if (SoftPhoneApplication.bDND)
                        ivx.setImageResource(R.drawable.dnd);
                    else
                        ivx.setImageResource(R.drawable.fwd);
                    ivx.setVisibility(ImageView.VISIBLE);
                } else {
                    ivx.setVisibility(ImageView.GONE);
                }
            }
        } else {
            Log.e("SoftPhoneActivity", "myToolbar null in setKeypadViewElements");
        }

        // Dialed line text view
        EditText rtv = (EditText) findViewById(R.id.linenum);
        if (rtv != null) {
            // Keeps the system keyboard hidden; digits come only from the on-screen keypad
            // buttons.
            rtv.setShowSoftInputOnFocus(false);
            slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
            rtv.startAnimation(slideDown);
        }

        // Backspace, 1 and 0 also get long-click handling; the other keys only get plain clicks.
        Button btn = (Button) findViewById(R.id.backspace);
        btn.setOnClickListener(this);
        btn.setOnLongClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        btn.startAnimation(slideSide);

        // BUTTON DIGIT ONE
        btn = (Button) findViewById(R.id.digit1);
        btn.setOnClickListener(this);
        btn.setOnLongClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        btn.startAnimation(slideSide);

        // BUTTON DIGIT TWO
        btn = (Button) findViewById(R.id.digit2);
        btn.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        btn.startAnimation(slideSide);

        // BUTTON DIGIT THREE
        btn = (Button) findViewById(R.id.digit3);
        btn.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        btn.startAnimation(slideSide);

        // BUTTON DIGIT FOUR
        btn = (Button) findViewById(R.id.digit4);
        btn.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        btn.startAnimation(slideSide);

        // BUTTON DIGIT FIVE
        btn = (Button) findViewById(R.id.digit5);
        btn.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        btn.startAnimation(slideSide);

        // BUTTON DIGIT SIX
        btn = (Button) findViewById(R.id.digit6);
        btn.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        btn.startAnimation(slideSide);

        // BUTTON DIGIT SEVEN
        btn = (Button) findViewById(R.id.digit7);
        btn.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        btn.startAnimation(slideSide);

        // BUTTON DIGIT EIGHT
        btn = (Button) findViewById(R.id.digit8);
        btn.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        btn.startAnimation(slideSide);

        // BUTTON DIGIT NINE
        btn = (Button) findViewById(R.id.digit9);
        btn.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        btn.startAnimation(slideSide);

        // BUTTON DIGIT ZERO
        btn = (Button) findViewById(R.id.digit0);
        btn.setOnClickListener(this);
        btn.setOnLongClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        btn.startAnimation(slideSide);

        // BUTTON DIGIT
        btn = (Button) findViewById(R.id.digits);
        btn.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        btn.startAnimation(slideSide);

        // BUTTON DIGIT
        btn = (Button) findViewById(R.id.digith);
        btn.setOnClickListener(this);
        slideSide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_side);
        btn.startAnimation(slideSide);

        btn = (Button) findViewById(R.id.makecall);
        btn.setOnClickListener(this);
        scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
        btn.startAnimation(scaleUp);

        btn = (Button) findViewById(R.id.keypad3);
        btn.setOnClickListener(this);
        scaleUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_in);
        btn.startAnimation(scaleUp);


    }

    private void setMainViewElements() {

        // Tabs are not rebuilt while a chat is active.
        if (SoftPhoneApplication.bChatActive)
            return;

        String sTemp1[] = {getResources().getString(R.string.favs),
            getResources().getString(R.string.recents),
            getResources().getString(R.string.contacts),
            getResources().getString(R.string.colleagues)};

        if (SoftPhoneApplication.bLog)
            Log.e("SoftPhoneActivity","setMainViewElements");

        // Each rebuild starts with both contact and user search switched off.
        bSearchCon = false;
        bSearchUse = false;

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        if (myToolbar != null) {
            setSupportActionBar(myToolbar);

            myToolbar.setTitle(SoftPhoneApplication.sTitle);
            setTitle(SoftPhoneApplication.sTitle);
            ImageView ivx = (ImageView) myToolbar.findViewById(R.id.logoXmarks2);
            if (ivx != null) {
                if (SoftPhoneApplication.bDND || SoftPhoneApplication.bFWD) {
                    if (SoftPhoneApplication.bDND)
                        ivx.setImageResource(R.drawable.dnd);
                    else
                        ivx.setImageResource(R.drawable.fwd);
                    ivx.setVisibility(View.VISIBLE);
                } else {
                    ivx.setVisibility(View.GONE);
                }
            }
        } else {
            Log.e("SoftPhoneActivity","myToolbar null in setMainViewElements");
        }

        // Assiging the Sliding Tab Layout View
        if (vAdapter == null)
        {
            vAdapter =  new ViewPagerAdapter(getSupportFragmentManager(), sTemp1, 4);
            Log.d("SoftPhoneActivity", "get new adapter");
        } else {
            Log.d("SoftPhoneActivity", "do not get new adapter");
        }
        vPager = (ViewPager) findViewById(R.id.pager);

        // Blocks the calling thread, polling every 200 ms, and does not return until the pager
        // view exists. An interrupt is only logged and the loop goes on.
        while (vPager == null) {
            DBG_LOG("pager wait...");
            Log.e("SoftPhoneActivity", "pager wait...");
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                DBG_LOG("caught pager sleep");
            }
            vPager = (ViewPager) findViewById(R.id.pager);
        }
        vPager.setAdapter(vAdapter);
        // Restores the last selected tab from the static position.
        vPager.setCurrentItem(iPagerPrimaryPosition);

        tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        // Same blocking poll as the pager: it does not return until the tab strip exists.
        while (tabs == null) {
            DBG_LOG("tabs wait...");
            Log.e("SoftPhoneActivity", "tabs wait...");
            try {
                Thread.sleep(200);
            }
            catch (InterruptedException e)
            {
                DBG_LOG("caught tabs sleep");
            }
            tabs = (SlidingTabLayout) findViewById(R.id.tabs);
        }
        tabs.setDistributeEvenly(true);

        // Must come after the pager has its adapter, so the tabs can read page titles and count.
        tabs.setViewPager(vPager);
        Log.d("SoftPhoneActivity", "iPagerPrimaryPosition " + iPagerPrimaryPosition);

        try {
            EditText rtv = (EditText) findViewById(R.id.linenum);
            if (rtv != null)
                rtv.setShowSoftInputOnFocus(false);
        } catch (Exception e) {
            Log.e("SoftPhoneActivity", "setMainViewElements Exception " + e.getMessage());
            e.printStackTrace();
        }

        if (SoftPhoneApplication.bLog)
            Log.e("SoftPhoneActivity","exit setMainViewElements");
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Compares class names. On recent Android versions this list holds only the caller's own
        // services.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
            }
        }
        return false;
    }

    // Retry until the phone service is started and the dialog is attached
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

    // timerChangeDisplay runs on the UI thread.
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

    /**
     * Runs off the UI thread, so the display refresh is moved onto it.
     */
    // The flag is cleared only when an adapter exists. If the adapter is
    // not created yet, the change is kept for a later run.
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
        app = SoftPhoneApplication.getAppContext();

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
            breakKeyguard(noWL);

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
            iConnectionState = SoftPhoneApplication.cPERMISSION;

        // Permissions are asked for one at a time with request codes 1005, 1006 and 1007. Only the
        // first missing one is requested per onCreate. The state stays 4 until all three are
        // granted.
        if (iConnectionState == SoftPhoneApplication.cPERMISSION) { // a provisioned version, check needed permissions
            if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                    android.Manifest.permission.READ_CONTACTS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{android.Manifest.permission.READ_CONTACTS},
                        CONTACTS_REQ1);

            } else if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                    android.Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{android.Manifest.permission.RECORD_AUDIO},
                        AUDIO_REQ1);

            } else if (ContextCompat.checkSelfPermission(SoftPhoneActivity.this,
                    android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(SoftPhoneActivity.this,
                        new String[]{android.Manifest.permission.READ_PHONE_STATE},
                        PHONE_REQ1);

            } else {
                // The telephony call state is mapped to callState: 1 means off hook, 2 means
                // ringing, and any other value means idle (0).
                iConnectionState = SoftPhoneApplication.cREGISTERED; // it's ok provisioned and has all permissions
                int gsmBusy = 0;
                // check gsm call state
                if (SoftPhoneApplication.telephonyManager != null) {
                    gsmBusy = SoftPhoneApplication.telephonyManager.getCallState();
                    switch (gsmBusy) {
                        case TelephonyManager.CALL_STATE_OFFHOOK:
                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_OFF_HOOK; // gsm phone is off hook
                            break;
                        case TelephonyManager.CALL_STATE_RINGING:
                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_RINGING; // gsm phone is ringing
                            break;
                        default:
                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE; // gsm phone is idle default
                            break;
                    }
                    SoftPhoneApplication.simState = SoftPhoneApplication.telephonyManager.getSimState();
                }
            }
        }

        if (iConnectionState == SoftPhoneApplication.cREGISTERED) { // install ok
            // The iLastView check avoids inflating the same layout again when the activity is
            // recreated.
            if (iLastView != R.layout.white_main_keypad) {
                setContentView(R.layout.white_main_keypad);
                iLastView = R.layout.white_main_keypad;
            }
        } else if (iConnectionState == SoftPhoneApplication.cPERMISSION) { // permissions still pending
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
        if (!bWebView && iConnectionState == SoftPhoneApplication.cLOGGEDIN) {
            iConnectionState = SoftPhoneApplication.cPERMISSION;
        }

        if (!bWebView) {
            // States 2 and 4 skip this block. State 0 shows provisioning, and every other state
            // wires up the main view. In state 5, a call wake (wakeWlType 2) or a pending dial
            // string switches to calling_waiting after the main elements are set.
            if (iConnectionState != SoftPhoneApplication.cPAID_WAITING && iConnectionState != SoftPhoneApplication.cPERMISSION) {
                if (iConnectionState == SoftPhoneApplication.cUNREGISTERED) { // present provisioning
                    if (iLastView != R.layout.provisioning) {
                        setContentView(R.layout.provisioning);
                        iLastView = R.layout.provisioning;
                    }
                    setPairViewElements();
                } else { // present main menu screen
                    // get all the views
                    setMainViewElements();
                    if (iConnectionState == SoftPhoneApplication.cREGISTERED && (wakeWlType == fullWL || sDialStr != null)) { // stay on the calling waiting screen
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
        if (!bWebView && iConnectionState != SoftPhoneApplication.cPAID_WAITING && iConnectionState != SoftPhoneApplication.cPERMISSION) {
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
                case CONTACTS_REQ1:
                    DBG_LOG("perm CONTACTS_REQ1");
                    Log.e("SoftPhoneActivity", "perm CONTACTS_REQ1");
                    break;
                case AUDIO_REQ1:
                    DBG_LOG("perm AUDIO_REQ1");
                    Log.e("SoftPhoneActivity", "perm AUDIO_REQ1");
                    break;
                case PHONE_REQ1:
                    DBG_LOG("perm PHONE_REQ1");
                    Log.e("SoftPhoneActivity", "perm PHONE_REQ1");
                    break;

                case CONTACTS_REQ2:
                    DBG_LOG("perm CONTACTS_REQ2");
                    Log.e("SoftPhoneActivity", "perm CONTACTS_REQ2");
                    break;
                case AUDIO_REQ2:
                    DBG_LOG("perm AUDIO_REQ2");
                    Log.e("SoftPhoneActivity", "perm AUDIO_REQ2");
                    break;
                case PHONE_REQ2:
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
            case CONTACTS_REQ1:
            case CONTACTS_REQ2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Contacts permission granted, check audio permission next
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.RECORD_AUDIO}, AUDIO_REQ1);

                    }
                    else
                    {
                        // Audio permission granted, check phone permission next
                        if (ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this,
                                    new String[] {Manifest.permission.READ_PHONE_STATE}, PHONE_REQ1);

                        }
                        else
                        {
                            // Perms OK
                            iConnectionState = SoftPhoneApplication.cREGISTERED;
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
                    else if(requestCode==CONTACTS_REQ1)
                    {
                        // Ask once more with the second request code
                        ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.READ_CONTACTS}, CONTACTS_REQ2);
                        return;
                    }
                }
            }

            break;

            case AUDIO_REQ1:
            case AUDIO_REQ2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Audio permission granted, check phone permission next
                    if (ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.READ_PHONE_STATE},
                                PHONE_REQ1);

                    }
                    else
                    {
                        iConnectionState = SoftPhoneApplication.cREGISTERED;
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
                    else if(requestCode==AUDIO_REQ1)
                    {
                        // Ask once more with the second request code
                        ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.RECORD_AUDIO}, AUDIO_REQ2);
                        return;
                    }
                }
            }

            break;

            case PHONE_REQ1:
            case PHONE_REQ2:
            {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    iConnectionState = SoftPhoneApplication.cREGISTERED;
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
                    else if(requestCode==PHONE_REQ1)
                    {
                        // Ask once more with the second request code
                        ActivityCompat.requestPermissions(this,
                                new String[] {Manifest.permission.READ_PHONE_STATE}, PHONE_REQ2);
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
                        wakeWl_acquire(fullWL);
                    }

                    else if(message.contains("cause=4"))
                    {
                        // Incoming call
                        wakeWl_acquire(partialWL);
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
                            if(wakeWlType == fullWL && apps.GetState(SoftphoneDialog.iCurrentApp) == 0 && wakeWlCount > 3)
                                wakeWlCount = 3;

                            if(apps.GetState(SoftphoneDialog.iCurrentApp) == 0)
                                changeDisplay(-1);
                        }
                        else if(iLastDisplay == R.layout.calling_waiting && apps == null)
                        {
                            if(wakeWlType == fullWL && wakeWlCount > 3)
                                wakeWlCount = 3;

                            changeDisplay(-1);
                        }
                    }

                    else if(message.contains("cause="))
                    {
                        // Other event
                        wakeWl_acquire(partialWL);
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
                    mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_WAIT_ID);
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
                            mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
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
                            mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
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
                            mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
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
                            mNotificationManager.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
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
                wakeWl_acquire(fullWL);
            }
        }
    }

    public void wakeWl_acquire(int type) {
        if ( (SoftPhoneApplication.bLog) || (SoftPhoneApplication.bLog3) ) {
            switch (type) {
            case noWL:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire noWL");
                    DBG_LOG("wakeWl_acquire noWL");
                    break;
                case partialWL:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire partialWL");
                    DBG_LOG("wakeWl_acquire partialWL");
                    break;
                case fullWL:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire full");
                    DBG_LOG("wakeWl_acquire full");
                    break;
                case ringWL:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire ringWL");
                    DBG_LOG("wakeWl_acquire ringWL");
                    break;
                case callWL:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire callWL");
                    DBG_LOG("wakeWl_acquire callWL");
                    break;
                default:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire invalid value");
                    DBG_LOG("wakeWl_acquire invalid value");
                    break;
            }
        }
        PowerManager.WakeLock cleanupWl = null;

        if (SoftPhoneApplication.powerWl != null) {
            try {
                SoftPhoneApplication.powerWl.release();                 // release powerup wakelock
            } catch (Throwable ee2) {
                Log.e("SoftPhoneActivity", "Release powerup wakelock exception");
                DBG_LOG("Release powerup wakelock exception");
            }
            SoftPhoneApplication.powerWl = null;                        // reset so we can get new one

            if ( (SoftPhoneApplication.bLog) || (SoftPhoneApplication.bLog3) )
            {
                Log.e("SoftPhoneActivity", android.os.Build.MANUFACTURER + " (" + android.os.Build.MODEL + ")");
                DBG_LOG(android.os.Build.MANUFACTURER + " (" + android.os.Build.MODEL + ")");

                Log.e("SoftPhoneActivity", "Release powerWl");
                DBG_LOG("Release powerWl");
            }
        }

        // see if we already have wakeWl set
        if ((wakeWl != null) && (wakeWlType == type)) {
            if ( (SoftPhoneApplication.bLog) || (SoftPhoneApplication.bLog3) )
            {
                Log.e("SoftPhoneActivity", "Already have wakelock " + wakeString[wakeWlType]);
                DBG_LOG("Already have wakelock " + wakeString[wakeWlType]);
            }
            // if already this lock type, reset timer and exit
            switch (type) {
                case partialWL:
                    wakeWlCount = partialWLtime;
                    breakKeyguard(partialWL);
                    break;
                case fullWL:
                    wakeWlCount = fullWLtime;
                    breakKeyguard(fullWL);
                    break;
                case ringWL:
                    wakeWlCount = 0;
                    breakKeyguard(ringWL);
                    break;
                case callWL:
                    wakeWlCount = 0;
                    breakKeyguard(callWL);
                    break;
                default:
                    Log.e("SoftPhoneActivity", "Error: invalid wakelock type " + type);
            }

            return;
        }

        // set cleanup to first lock
        if (wakeWl != null) {
            if (wakeWlType < type) {
                if (wakeWlType < callWL) {  // callWL is not replaced here
                    if ( (SoftPhoneApplication.bLog) || (SoftPhoneApplication.bLog3) )
                    {
                        Log.e("SoftPhoneActivity", "Release wrong wakelock " + wakeString[wakeWlType]);
                        DBG_LOG("Release wrong wakelock " + wakeString[wakeWlType]);
                    }
                    cleanupWl = wakeWl;

                    wakeWl = null;
                }
            }
        }

        // get new lock
        if (wakeWl == null) {
            switch (type) {
                case partialWL:
                    breakKeyguard(partialWL);
                    wakeWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiba:part");
                    wakeWl.acquire();
                    wakeWlType = partialWL;
                    wakeWlCount = partialWLtime;
                    break;
                case fullWL:
                    breakKeyguard(fullWL);
                    wakeWl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "amiba:full");
                    wakeWl.acquire();
                    wakeWlType = fullWL;
                    wakeWlCount = fullWLtime;
                    break;
                case ringWL:
                    breakKeyguard(ringWL);
                    wakeWl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "amiba:wake1");
                    wakeWl.acquire();
                    wakeWlType = ringWL;
                    wakeWlCount = 0;

                    break;
                case callWL:
                    if (wake2Wl == null) {      // proximity lock turns the screen off while near
						wake2Wl = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "amiba:wake2");
						wake2Wl.acquire();
                    }
                    breakKeyguard(callWL);

                    wakeWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                            PowerManager.ON_AFTER_RELEASE, "amiba:wake1");
                    wakeWl.acquire();
                    wakeWlType = callWL;
                    wakeWlCount = 0;

                    break;
                default:
                    Log.e("SoftPhoneActivity", "Error:: invalid wakelock type " + type);
                    DBG_LOG("Error:: invalid wakelock type " + type);
                    return;
            }
        } else {
            Log.e("SoftPhoneActivity", "Wakelock already set type " + wakeString[wakeWlType]);
            DBG_LOG("Wakelock already set type " + wakeString[wakeWlType]);
        }

        // release old locks if any and not the same as new lock
        if (cleanupWl != null) {
            if (cleanupWl == wakeWl) {
                Log.e("SoftPhoneActivity", "NO WL RELEASE");
                DBG_LOG("NO WL RELEASE");
            } else {
                try {
                    cleanupWl.release();
                } catch (Throwable ee2) {
                    Log.e("SoftPhoneActivity", "Release old wakelock exception");
                    DBG_LOG("Release old wakelock exception");
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (SoftPhoneApplication.bLog) {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            String nowStr = now.format("%c");
            DBG_LOG("onStart Act " + nowStr);
            Log.e("SoftPhoneActivity", "onStart Act " + nowStr);
        }

        // first handle the dialog
        if (softphoneActDialog != null) {
            if (SoftPhoneApplication.bLog) {
                Log.e("SoftPhoneActivity", "SET dialog in onStart Act");
                DBG_LOG("SET dialog in onStart Act");
            }
            softphoneActDialog.setDialogActivity(this);
            softphoneActDialog.handleStart();
        } else {
            if (SoftPhoneApplication.bLog) {
                Log.e("SoftPhoneActivity", "dialog null in onStart Act");
                DBG_LOG("dialog null in onStart Act");
            }
        }
    }

    @Override
    public void onRestart() {
        super.onRestart();
        if (SoftPhoneApplication.bLog) {
            DBG_LOG("onRestart Act");
            Log.e("SoftPhoneActivity", "onRestart Act");
        }
        if (softphoneActDialog != null) {
            softphoneActDialog.handleRestart();
        } else {
            Log.e("SoftPhoneActivity", "dialog null in onRestart");
            DBG_LOG("dialog null in onRestart");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (SoftPhoneApplication.bLog) {
            Log.e("SoftPhoneActivity", "onResume Act");
            DBG_LOG("onResume Act");
        }

        bForeground = true;

        mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);

        if (softphoneActDialog != null) {
            softphoneActDialog.handleResume();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() { doDisplay(true);; }});

        // test if need to run startup startupVoicemail
        if ((iStartupVoicemail != 0) ) {
            SoftPhoneApplication.bCheckGroups = true;
            changeDisplay(R.layout.calling_waiting);
            if ((mHandler != null) && (timerTask8 != null)) {
                mHandler.removeCallbacks(timerTask8);
                mHandler.postDelayed(timerTask8, 1000);                     // restart
            }
        }
        else {                                                              // see if switch to recents on start
            if (bStartupRecents) {
                if (vPager != null) {
                    vPager.setCurrentItem(RECENTS_TAB);
                    bStartupRecents = false;
                    SoftphoneDialog.bClearMissedCalls = true;
                }
            }
            else {
                if ( (SoftPhoneApplication.iStartupChat != 0) && (vPager != null) ) {
                    ProgressBar pb = null;
                    switch (iPagerPrimaryPosition) {
                        case 0:
                            pb = (ProgressBar) SoftPhoneActivity.softphoneActivity.findViewById(R.id.progressBar0);
                            break;
                        case 1:
                            pb = (ProgressBar) SoftPhoneActivity.softphoneActivity.findViewById(R.id.progressBar1);
                            break;
                        case 2:
                            pb = (ProgressBar) SoftPhoneActivity.softphoneActivity.findViewById(R.id.progressBar2);
                            break;
                        case 3:
                            pb = (ProgressBar) SoftPhoneActivity.softphoneActivity.findViewById(R.id.progressBar3);
                            break;
                        default:
                            break;
                    }
                    if (pb != null)
                        pb.setVisibility(View.VISIBLE);
                    if ((mHandler != null) && (timerTask8 != null)) {
                        mHandler.removeCallbacks(timerTask8);
                        mHandler.postDelayed(timerTask8, 1000);                     // restart
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        if (softphoneActDialog != null) {
            softphoneActDialog.handleStop();
        }

        super.onStop();

        if (SoftPhoneApplication.bLog) {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            String nowStr = now.format("%c");
            Log.e("SoftPhoneActivity", "onStop Act " + nowStr);
            DBG_LOG("onStop Act " + nowStr);
        }
    }

    @Override
    public void onPause() {

        // first handle the dialog
        if (softphoneActDialog != null) {
            softphoneActDialog.handlePause();
        }

        super.onPause();

        mSensorManager.unregisterListener(this);

        if (SoftPhoneApplication.bLog) {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            String nowStr = now.format("%c");
            Log.e("SoftPhoneActivity", "onPause Act " + nowStr);
            DBG_LOG("onPause Act " + nowStr);
        }

        bForeground = false;                     // in background
    }

    @Override
    public void onDestroy() {
        Time now = new Time(Time.getCurrentTimezone());
        now.setToNow();
        String nowStr = now.format("%c");
        Log.e("SoftPhoneActivity", "onDestroy Act " + nowStr);
        DBG_LOG("onDestroy Act " + nowStr);

        if (softphoneActDialog != null) {
            softphoneActDialog.handleDestroy();
        }
        dbHelper.close();
        SoftPhoneApplication.getAppContext().stopPhoneService();
        if (myWebView != null) {
            myWebView.clearSslPreferences();
            myWebView.clearCache(false);
            myWebView.removeAllViews();
            myWebView.destroy();
            myWebView = null;
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(SoftPhoneApplication.NOTIFICATION_REG_IDQ);
        if (bNormalExit) {
            nm.cancel(SoftPhoneApplication.NOTIFICATION_MC_ID);
            nm.cancel(SoftPhoneApplication.NOTIFICATION_VM_ID);
            nm.cancel(SoftPhoneApplication.NOTIFICATION_CHAT_ID);
        }

        softphoneActivity = null;
        myToolbar = null;
        myWebView = null;
        mSearchEt = null;
        SoftPhoneApplication.setActivity(null);

        super.onDestroy();

        System.runFinalization();
        System.exit(0);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.values[0] == 0) {
            if (SoftphoneDialog.isCallActive() || SoftPhoneApplication.gsmCallState() == 1) {
                screenOff();
            }
        }
        else {
            screenOn();
        }
    }

    public void screenOff() {
        if (screenOn) {
            View callActiveIv = findViewById(R.id.callActive);
            if (callActiveIv == null)
                callActiveIv = findViewById(R.id.callKeypad);
            if (callActiveIv == null) {
                Log.e("SoftPhoneActivity", "callActive not found in screenOff");
            }
            else {
                callActiveIv.setVisibility(View.GONE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            screenOn = false;
        }
    }

    public void screenOn() {
        if (!screenOn) {
            View callActiveIv = findViewById(R.id.callActive);
            if (callActiveIv == null)
                callActiveIv = findViewById(R.id.callKeypad);
            if (callActiveIv == null) {
                Log.e("SoftPhoneActivity", "callActive not found in screenOn");
            }
            else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                callActiveIv.setVisibility(View.VISIBLE);
            }
            screenOn = true;
        }
    }

    private void refreshWebView() {
        if (iLastView != R.layout.mf_webview) {
            setContentView(R.layout.mf_webview);
            iLastView = R.layout.mf_webview;
        }

        myWebView = (WebView) findViewById(R.id.mf_webview);
        if (myWebView == null) {
            Log.e("SoftPhoneActivity", "findViewById mf_webview returned null");
            DBG_LOG("findViewById mf_webview returned null");
            return;
        }
        WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Enable DOM storage
        webSettings.setDomStorageEnabled(true);

		// Add a JavaScript interface to the WebView so we can get the HTML of the page
    	myWebView.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");

        myWebView.setWebChromeClient(new WebChromeClient());

        myWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (view == null)
                    return false;
                if (url == null)
                    return false;
                Uri uri = Uri.parse(url);
                // only banking app links are handed to an external app
                if ((uri == null) ||
                        (
                                (!uri.getScheme().equals("bunq")) &&
                                        (!uri.getScheme().equals("nl-asnbank-ideal")) &&
                                        (!uri.getScheme().equals("intent")) &&
                                        (!uri.getScheme().equals("nl-regiobank-ideal")) &&
                                        (!uri.getScheme().equals("nl-snsbank-ideal")) &&
                                        (!uri.getScheme().equals("triodosmobilebanking")) &&
                                        (!uri.getScheme().equals("nl.rabobank.ideal")) &&
                                        (!uri.getScheme().equals("knab-app")) &&
                                        (!uri.getScheme().equals("shb-nlpriv")) &&
                                        (!uri.getScheme().equals("moneyougonl")) &&
                                        (!uri.getScheme().equals("nl.rabobank.ideal")) &&
                                        (!uri.getScheme().equals("com.ing.mobile")) &&
                                        (!uri.getScheme().equals("ideal-ing-nl")) &&
                                        (!uri.getScheme().equals("nl.abnamro.ideal")) &&
                                        (!"r.paygate.example".equals(uri.getHost()))
                        )
                        )
                    return false;

                // before you leave clear webview
                if (myWebView != null) {
                    myWebView.clearSslPreferences();
                    myWebView.clearCache(false);
                }

                if ( uri.getScheme().equals("intent") ) {
                    // url is intent:// convert to https://
                    uri = Uri.parse(url.replace("intent://", "https://"));
                }
                try {
                    Intent i2 = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i2);
                    return true;
                } catch (Exception e) {
                    DBG_LOG("Invalid Banking App/url " + uri.getScheme().toString());
                    Log.e("SoftPhoneActivity","Invalid Banking App/url " + uri.getScheme().toString());

                    return false;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("SoftPhoneActivity", "in onPageFinished " + view.getUrl());

                // trace html through the HTMLOUT javascript interface
                myWebView.loadUrl("javascript:window.HTMLOUT.showHTML" +
                        "('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
            }
        });

        myWebView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); //Notify client once download is completed!
                    request.setMimeType("application/pdf");
                    request.setVisibleInDownloadsUi(true);
                    String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    request.setTitle(filename);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                    DownloadManager dm = (DownloadManager) SoftPhoneActivity.this.getSystemService(DOWNLOAD_SERVICE);
                    dm.enqueue(request);
                    Toast.makeText(getApplicationContext(), "Downloading File", //To notify the Client that the file is being downloaded
                            Toast.LENGTH_LONG).show();
                } catch (java.lang.SecurityException e) {
                    Toast.makeText(getApplicationContext(), "Please grant the storage permission !", Toast.LENGTH_LONG).show();
                }
            }
        });

        if (sessionUrl != null) {
            String url = sessionUrl;
            sessionUrl = null;                                          // done with sessionUrl
            iConnectionState = SoftPhoneApplication.cPAID_WAITING;                                       // fake as connectionState
            myWebView.loadUrl(url);                                    // load page
        } else {
            String url = SoftPhoneApplication.getAppContext().getSetupUrl();
			myWebView.loadUrl(url);
        }
	}

    public void reloadWebView(String url) {
        sessionUrl = url;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (myWebView != null) {
                    myWebView.loadUrl(sessionUrl);
                }
            }
        });
    }

    public void reloadAccountSettingsView(String url) {
        sessionUrl = url;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (myWebView == null) {
                    refreshWebView();
                }
                if (myWebView != null) {
                    myWebView.loadUrl(sessionUrl);
                }
            }
        });
    }


    // Newest call first
    /**
     * Orders by time only, newest first, because the arguments are swapped.
     */
    public class RecentCallComparator implements Comparator<RecentCall>{
        @Override
        public int compare(RecentCall arg0, RecentCall arg1) {
        /* Ignoring ID Only using the Date Field for comparison */
            return Long.compare(arg1.getlTime(), arg0.getlTime());
        }
    }

    /**
     * The tone plays before the field is checked, so it sounds even when the field is missing or
     * already full. Only the first character picks the tone, and an empty sequence throws when a
     * tone generator exists.
     */
    private void handleDigit( CharSequence digit)
    {

        if(SoftphoneDialog.mToneGen!=null) {
            char key =digit.charAt(0) ;
            switch (key) {
                case '0':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_0, 60);
                    break;

                case '1':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_1, 60);
                    break;


                case '2':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_2, 60);
                    break;


                case '3':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_3, 60);
                    break;


                case '4':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_4, 60);
                    break;


                case '5':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_5, 60);
                    break;


                case '6':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_6, 60);
                    break;


                case '7':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_7, 60);
                    break;


                case '8':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_8, 60);
                    break;


                case '9':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_9, 60);
                    break;


                case 'A':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_A, 60);
                    break;


                case 'B':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_B, 60);
                    break;


                case 'C':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_C, 60);
                    break;


                case 'D':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_D, 60);
                    break;


                case '*':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_S, 60);
                    break;

                case '#':

                    SoftphoneDialog.mToneGen.startTone(ToneGenerator.TONE_DTMF_P, 60);
                    break;


                default:
                    SoftphoneDialog.mToneGen.startTone(94, 60);
                    break;
            }
        }

        final EditText etext = (EditText) findViewById(R.id.linenum);

        if (etext == null) {

            Log.e("SoftPhoneActivity", "etext null");
            return;
        }

        // only allow 20 digits
        String pnum = etext.getText().toString().replaceAll("[^0-9*#+]", "");
        // The length is counted after removing everything but digits, *, # and +, so formatting
        // spaces don't count. The check runs before the append, so 19 characters still accept one
        // more, giving at most 20.
        if (pnum.length() >= 20) {
            return;
        }

        // Base digit size per screen size bucket. Any other bucket keeps the value from the
        // previous key press.
        if ((getResources().getConfiguration().screenLayout   &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
            dialledDigitOriginalSize = (float) 25.5;
        } else if ((getResources().getConfiguration().screenLayout   &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            dialledDigitOriginalSize = (float) 34;
        } else if ((getResources().getConfiguration().screenLayout   &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            dialledDigitOriginalSize = (float) 51;
        } else if ((getResources().getConfiguration().screenLayout   &
                Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            dialledDigitOriginalSize = (float) 68;
        }

        // put character string on end of dialled number


        dialledDigitDynamicSize = dialledDigitOriginalSize;

        etext.append(digit);
        // Spaces are stripped so check_formatting re-formats the whole raw number each time.
        String testNum = etext.getText().toString().replaceAll("[ ]", "");
        final String pnum2 = check_formatting(testNum);
        etext.setText(pnum2);
        int testLen = pnum2.length();
        if (testLen == 0) {
            dialledDigitDynamicSize = dialledDigitOriginalSize;
            etext.setTextSize(dialledDigitDynamicSize);
        }
        int width = etext.getWidth();

        // shrink the text until the number fits the field
        Float pixels = etext.getPaint().measureText(pnum2);
        // The size drops by one unit per pass, starting from the screen's base size, until the
        // measured width fits the field's current width.
        while (pixels > width) {
            dialledDigitDynamicSize = dialledDigitDynamicSize - (float) 1;
            etext.setTextSize(dialledDigitDynamicSize);
            pixels = etext.getPaint().measureText(pnum2);
        }

 /* look up number formatted */

        if (testLen > 2) {
            // A contact lookup runs only once more than two characters are shown.
            Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(pnum2)),
                    new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Phone.PHOTO_URI}, null, null, null);

            try {

                // The first row is used only when apps exists. The name is stored only if
                // non-null, but photo and thumbnail are stored even when null.
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
                    String thumbUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                    String lUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

                    if (SoftPhoneActivity.apps != null) {
                        if (name != null) {
                            SoftPhoneActivity.apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, pnum2, name);
                        }

                        SoftPhoneActivity.apps.SetPhoto(SoftphoneDialog.iCurrentApp, lUri);
                        SoftPhoneActivity.apps.SetPhotoThumb(SoftphoneDialog.iCurrentApp, thumbUri);
                        break;
                    }

                }
            } catch (Exception e) {
                Log.e("SoftPhoneActivity", "excep after photo thumb");
            } finally {
                cursor.close();
            }
        }




    }


    private void lookupPhoto(RecentCall rc, int pos) {
        // This all-zero number is shown as unknown with the rivBlank6 placeholder and no lookup.
        if (rc.getNumber().equals("0000000000")) {
            rc.setName(getResources().getString(R.string.unknown_msg));
            rc.setPhoto(null);
            rc.setPhotoThumb(rivBlank6);
        } else if (rc.getNumber().equals(lastNumber)) {
            rc.setName(lastLocalContactName);
            rc.setPhoto(lastUri);
            rc.setPhotoThumb(lastRiv);
        } else {
            boolean bFound = false;
            Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(rc.getNumber())),
                    new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID, ContactsContract.CommonDataKinds.Phone.PHOTO_URI, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
                    }, null, null, null);
            try {
                // Only the first matching contact row is used.
                if (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
                    if (name != null) {
                        rc.setName(name);
                        String lUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                        rc.setPhoto(lUri);
                        String thumbUri = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                        if (thumbUri != null) {
                            Uri myUri = Uri.parse(thumbUri);
                            // If building the view fails, bFound stays false, so the placeholder
                            // is used and the cache is left unchanged.
                            try {
                                RoundedImageView riv = new RoundedImageView(context);
                                riv.setImageURI(myUri);
                                riv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                riv.setCornerRadius(10);
                                riv.setBorderWidth(0);
                                riv.setBorderColor(Color.DKGRAY);
                                riv.mutateBackground(true);
                                riv.setOval(true);
                                rc.setPhotoThumb(riv);
                                bFound = true;
                                lastRiv=riv;
                                lastUri = lUri;
                                lastLocalContactName = new String(name);
                                lastNumber = new String(rc.getNumber());

                            } catch (Exception e2) {
                                Log.d("SoftPhoneActivity", "lookup exc after photo");
                            }
                        }
                    }
                }
            } finally {
                // This fallback covers no contact row, a null name, a null thumbnail, or a failure
                // building the view. Any photo URI set above is cleared. The name may already hold
                // the contact name.
                if (!bFound) {
                    // set local photo if unknown number
                    rc.setPhoto(null);
                    // Java's % keeps the sign of the left operand, so a negative getIntPic result
                    // lands in the default case (rivBlank6). With rivNum at 6, non-negative values
                    // pick rivBlank0 to rivBlank5.
                    int temp = (getIntPic(rc.getName()))%rivNum;
                    switch (temp) {
                        case 0:
                            rc.setPhotoThumb(rivBlank0);
                            break;
                        case 1:
                            rc.setPhotoThumb(rivBlank1);
                            break;
                        case 2:
                            rc.setPhotoThumb(rivBlank2);
                            break;
                        case 3:
                            rc.setPhotoThumb(rivBlank3);
                            break;
                        case 4:
                            rc.setPhotoThumb(rivBlank4);
                            break;
                        case 5:
                            rc.setPhotoThumb(rivBlank5);
                            break;
                        default:
                            rc.setPhotoThumb(rivBlank6);
                            break;
                    }

                }
                cursor.close();
            }
        }
    }

    public void updateRecentAdaptor() {

        // Updates are skipped while the activity is in the background or a chat or message screen
        // is active.
        if (SoftPhoneActivity.bForeground==false||SoftPhoneApplication.bChatActive || SoftPhoneApplication.bMsgActive) {
            if (SoftPhoneApplication.bLog) {
                Log.e("SoftPhoneActivity", "cant updateRecentAdaptor " +SoftPhoneActivity.bForeground+SoftPhoneApplication.bChatActive+SoftPhoneApplication.bMsgActive);
                DBG_LOG("cant updateRecentAdaptor");
            }

            return;
        }

        if (SoftPhoneApplication.bLog) {
            Log.e("SoftPhoneActivity", "updateRecentAdaptor");
            DBG_LOG("updateRecentAdaptor");
        }

        // The spinner is switched on the UI thread. The sort and the per-entry contact queries run
        // on the calling thread.
        SoftPhoneActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) SoftPhoneActivity.softphoneActivity.findViewById(R.id.swiperefresh);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(true);
                }
            }
        });
        // The list must be sorted newest first before lookups, so positions match what the list
        // fragment shows.
        Collections.sort(recentCalls, new RecentCallComparator());

        for (int pos = 0; pos < recentCalls.size(); pos++) {
            lookupPhoto(recentCalls.get(pos), pos);


        }



        try {
            // Readers of recentActCalls go through recentsem, so they see either the old list or
            // the full new one. If the wait is interrupted, the copy is skipped and nothing is
            // released.
            SoftphoneDialog.recentsem.acquire();
            recentActCalls.clear();
            recentActCalls.addAll(recentCalls);
            SoftphoneDialog.recentsem.release();
        } catch (InterruptedException e) {
            Log.e("SoftPhoneActivity", "Recent exception b");
            DBG_LOG("Recent exception b");
        }


        SoftPhoneActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) SoftPhoneActivity.softphoneActivity.findViewById(R.id.swiperefresh);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                RecentListFragment.updateAdaptor();
            }
        });

        // This lets the next clearRecentAdaptor call act again.
        bRecentAdapterCleared = false;



    }


    public void clearRecentAdaptor() {

        // This acts once per update. It only turns the spinner on and sets the flag, and the list
        // contents stay unchanged.
        if (!bRecentAdapterCleared) {

            if (SoftPhoneApplication.bLog) {
                Log.e("SoftPhoneActivity", "clearRecentAdaptor");
            }

            SoftPhoneActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) SoftPhoneActivity.softphoneActivity.findViewById(R.id.swiperefresh);
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                }
            });


            bRecentAdapterCleared = true;
        }

    }

    public  void changeDisplay(int id) {

        // A -1 id resets the line strings and then continues into the deferred branch below.
        if (id == -1) {

            linestr2a="...";
            linestr2b="";

        }

        if (id == R.layout.phone_keypada) {
            SoftPhoneActivity.iLastDisplay = id;
            // If mHandler or timerTask4 is null, no switch happens. On the non-keypad path
            // iLastDisplay is not updated either.
            if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask4 != null) {
                SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask4);
            }
            timerChangeDisplay();
        } else {
            if (SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask4 != null) {
                // Two-call layout when more than one app exists and none is in state 6 or 7.
                if (SoftPhoneActivity.apps != null&&id==R.layout.call_active&&SoftPhoneActivity.apps.GetCount()>1&&
                        !SoftPhoneActivity.apps.GetAnyStates(-1,6,false)&&!SoftPhoneActivity.apps.GetAnyStates(-1,7,false)) {
                    id=R.layout.call_active_x2;

                }
                SoftPhoneActivity.iLastDisplay = id;
                SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask4);
                // Repeated calls within 120 ms collapse into one switch, because the pending post
                // is removed first.
                SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask4, 120);
            }
        }
    }

    /**
     * Makes the activity's content view match iLastDisplay, where -1 is the idle keypad. Most
     * branches post their view work through runOnUiThread.
     */
    public void timerChangeDisplay()
    {
        // Promotes the single-call display to the two-call layout when more than one entry exists
        // and none is in state 6 or 7. This happens before logging, so the log and the crash key
        // report the layout that is actually shown.
        if(apps != null && iLastDisplay == R.layout.call_active) {
            if(apps.GetCount() > 1 && !apps.GetAnyStates(-1, 6, false) && !apps.GetAnyStates(-1, 7, false)) {
                iLastDisplay = R.layout.call_active_x2;
            }
        }

        // Display changes are logged, and recorded as a Crashlytics custom key, only when one of
        // the log flags is set.
        if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog2 || SoftPhoneApplication.bLog3) {
            switch (iLastDisplay) {
                case -1:
                    Log.e("SM", "changeDisplay IDLE");
                    DBG_LOG("changeDisplay IDLE");
                    FirebaseCrashlytics.getInstance().setCustomKey("display", "idle");
                    break;
                case R.layout.exiting:
                    Log.e("SM", "changeDisplay exiting");
                    DBG_LOG("changeDisplay exiting");
                    FirebaseCrashlytics.getInstance().setCustomKey("display", "exiting");
                    break;
                case R.layout.inactive:
                    Log.e("SM", "changeDisplay inactive");
                    DBG_LOG("changeDisplay inactive");
                    FirebaseCrashlytics.getInstance().setCustomKey("display", "inactive");
                    break;
                case R.layout.batteryops:
                    Log.e("SM", "changeDisplay battery");
                    DBG_LOG("changeDisplay battery");
                    FirebaseCrashlytics.getInstance().setCustomKey("display", "batteryops");
                    break;
                case R.layout.calling_waiting:
                    Log.e("SM", "changeDisplay calling_waiting");
                    DBG_LOG("changeDisplay calling_waiting");
                    FirebaseCrashlytics.getInstance().setCustomKey("display", "calling_waiting");
                    break;
                case R.layout.calling_active:
                    Log.e("SM", "changeDisplay calling_active");
                    DBG_LOG("changeDisplay calling_active");
                    FirebaseCrashlytics.getInstance().setCustomKey("display", "calling_active");
                    break;
                case R.layout.call_active:
                    Log.e("SM", "changeDisplay call_active");
                    DBG_LOG("changeDisplay call_active");
                    FirebaseCrashlytics.getInstance().setCustomKey("display", "call_active");
                    break;
                case R.layout.call_active_x2:
                    Log.e("SM", "changeDisplay call_active_x2");
                    DBG_LOG("changeDisplay call_active_x2");
                    FirebaseCrashlytics.getInstance().setCustomKey("display", "call_active_x2");
                    break;
                case R.layout.call_stats:
                    Log.e("SM", "changeDisplay call_stats");
                    DBG_LOG("changeDisplay call_stats");
                    FirebaseCrashlytics.getInstance().setCustomKey("display", "call_stats");
                    break;
                case R.layout.phone_keypada:
                    Log.e("SM", "changeDisplay phone_keypada");
                    DBG_LOG("changeDisplay phone_keypada");
                    FirebaseCrashlytics.getInstance().setCustomKey("display", "phone_keypada");
                    break;
                default:
                    Log.e("SM", "changeDisplay " + iLastDisplay);
                    DBG_LOG("changeDisplay " + iLastDisplay);
                    FirebaseCrashlytics.getInstance().setCustomKey("display", "other");
                    break;
            }
        }
        bRefreshPosition = true;
        switch (iLastDisplay) {
            case -1:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // All four list refresh flags are set before notifyDataSetChanged, so
                        // every page rebuilds on returning to idle.
                        ViewPagerAdapter.bRefreshContacts = true;
                        ViewPagerAdapter.bRefreshFavourites = true;
                        ViewPagerAdapter.bRefreshRecents = true;
                        ViewPagerAdapter.bRefreshUsers = true;
                        if(vAdapter != null) {
                            Log.d("SoftPhoneActivity", "contact3 adapterDataSetChanged");
                            vAdapter.notifyDataSetChanged();
                        }
                        // The iLastView guards inflate a layout only when it differs from the one
                        // shown. Element setup and doDisplay still run on every call.
                        if (iLastView != R.layout.white_main_keypad) {
                            setContentView(R.layout.white_main_keypad);
                            iLastView = R.layout.white_main_keypad;
                        }

                        setMainViewElements();
                        doDisplay(true);

                        // check if keyboard is open
                        View rootView = findViewById(R.id.mainLayout);
                        if (rootView != null) {
                            // A listener is added every time the idle branch runs. It looks the
                            // layout up again on each pass, because the content view may have been
                            // replaced since it was added.
                            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    View rootView = findViewById(R.id.mainLayout);
                                    if (rootView != null) {
                                        Rect r = new Rect();
                                        rootView.getWindowVisibleDisplayFrame(r);
                                        // The keyboard is inferred from how much of the root view
                                        // the visible frame leaves uncovered. For example, with a
                                        // 2000 px root and a visible bottom of 1400, the
                                        // difference of 600 exceeds 300 (15%), so the keyboard
                                        // counts as open.
                                        int heightDiff = rootView.getRootView().getHeight() - r.bottom;
                                        if (heightDiff > rootView.getRootView().getHeight() * 0.15) { // if more than 15% of the screen, its probably a keyboard...
                                            bKeyboardOpened = true;
                                        } else {
                                            bKeyboardOpened = false;
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
                // Releasing and nulling the generator on idle lets the keypad branch create a
                // fresh one next time. That branch only creates one when the field is null.
                if(SoftphoneDialog.mToneGen != null) {
                    SoftphoneDialog.mToneGen.release();
                    SoftphoneDialog.mToneGen = null;
                }
                break;
            case R.layout.phone_keypada:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The soft keyboard is closed before the keypad layout replaces the view.
                        // Hiding through the search field's window token covers the case where the
                        // toggle alone leaves it open. The flag is then cleared so the next switch
                        // does not toggle it again.
                        if(bKeyboardOpened) {
                            InputMethodManager inputManager = (InputMethodManager)softphoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.toggleSoftInput(0,1);
                            if(mSearchEt != null) {
                                inputManager.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                            }
                            bKeyboardOpened = false;
                        }

                        // Leaving search mode restores the search icon as the action bar's custom
                        // view. Both search flags are reset together, so neither list stays
                        // filtered.
                        if(bSearchCon || bSearchUse) {
                            softphoneActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // requireNonNull throws if this activity has no action bar.
                                    // Only the first getSupportActionBar call is checked.
                                    Objects.requireNonNull(softphoneActivity.getSupportActionBar()).setDisplayShowCustomEnabled(false);
                                    softphoneActivity.getSupportActionBar().setCustomView(R.layout.search_icon);
                                }
                            });

                            bSearchCon = false;
                            bSearchUse = false;
                            Log.d("SoftPhoneActivity", "bSearch false 3");
                        }

                        if(apps != null)
                            apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, true);

                        // The tone generator is only prepared when the keypad layout is first
                        // entered. It needs the normal ringer mode. In silent or vibrate mode any
                        // existing generator is released instead.
                        if (iLastView != R.layout.phone_keypada) {
                            if(SoftphoneDialog.mAudioManager != null) {
                                if(SoftphoneDialog.mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                                    // Scales the ring stream volume into 0..40 of the tone
                                    // generator's 0..100 range, using integer division. For
                                    // example, ring volume 5 of a maximum of 7 gives 5*40/7 = 28.
                                    // A ring volume of 0 gives 0, and then no generator is
                                    // created.
                                    int ringVolume = ((SoftphoneDialog.mAudioManager.getStreamVolume(AudioManager.STREAM_RING) * 40) / SoftphoneDialog.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING));
                                    if(SoftphoneDialog.mToneGen == null && ringVolume > 0)
                                        SoftphoneDialog.mToneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ringVolume);
                                }
                                else {
                                    if(SoftphoneDialog.mToneGen != null) {
                                        SoftphoneDialog.mToneGen.release();
                                        SoftphoneDialog.mToneGen = null;
                                    }
                                }
                            }

                            setContentView(R.layout.phone_keypada);
                            iLastView = R.layout.phone_keypada;
                        }

                        setKeypadViewElements();
                        doDisplay(true);
                    }
                });
                break;
            case R.layout.provisioning:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (iLastView != R.layout.provisioning) {
                            setContentView(R.layout.provisioning);
                            iLastView = R.layout.provisioning;
                        }

                        setPairViewElements();
                        doDisplay(true);
                    }
                });
                break;
            case R.layout.inactive:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (iLastView != R.layout.inactive) {
                            setContentView(R.layout.inactive);
                            iLastView = R.layout.inactive;
                        }
                        setActivateViewElements();
                        doDisplay(true);
                    }
                });
                break;
            case R.layout.calling_waiting:
                if (iLastView != R.layout.calling_waiting) {
                    // A memoryClass below memoryLimit picks the low-memory variant. That includes
                    // the initial value of 0, before memoryClass is set. Both variants record
                    // iLastView as calling_waiting, so switching between them never re-inflates.
                    // Unlike the other branches, this one is not posted through runOnUiThread.
                    if (memoryClass >= memoryLimit) {
                        setContentView(R.layout.calling_waiting);
                    } else {
                        setContentView(R.layout.calling_waiting_lowmem);
                    }
                    iLastView = R.layout.calling_waiting;
                }
                break;
            case R.layout.call_stats:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (iLastView != R.layout.call_stats) {
                            setContentView(R.layout.call_stats);
                            iLastView = R.layout.call_stats;
                        }
                        doDisplay(true);
                        TextView tv = (TextView) findViewById(R.id.statsText);
                        tv.setMovementMethod(new ScrollingMovementMethod());
                        if (tv != null && softphoneActDialog != null) {
                            // Both thread figures are divided by 1,000,000. The maximum is
                            // truncated. The average first adds half the divisor so it rounds to
                            // nearest: 2,600,000 shows 3, and 2,400,000 shows 2.
                            String stats = "Call Stats\n" + "\n" + "rtp rx " + SoftphoneDialog.iRtpRXDPackets + "\n" + "rtp tx " + SoftphoneDialog.iRtpTXDPackets + "\n" + "rtp rx dump " + softphoneActDialog.rtp_dump + "\n" + "rtp rx early " + softphoneActDialog.rtp_early + "\n" + "rtp rx late " + softphoneActDialog.rtp_late + "\n" + "rtp rx skip range " + softphoneActDialog.rtp_skip + "\n" + "rtp rx resync " + softphoneActDialog.rtp_resync + "\n" + "rtp rx buffer full " + softphoneActDialog.rtp_full + "\n" + "rtp rx buffer overwrite " + softphoneActDialog.rtp_ovr + "\n" + "spkr drops " + softphoneActDialog.spkr_drop + "\n" + "dry drops " + softphoneActDialog.dry_drop + "\n" + "jitter plays " + softphoneActDialog.jPlay + "\n" + "thread max " + (softphoneActDialog.thread_max / 1000000) + "\n" + "thread avg " + ((softphoneActDialog.thread_avg + 500000) / 1000000) + "\n" + "jBuf " + softphoneActDialog.iJitterBufferSize + " " + "(" + softphoneActDialog.iJitterBufferMin + ")" + "\n";
                            tv.setText(stats);
                        }
                    }
                });
                break;
            default:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (bKeyboardOpened) {
                            InputMethodManager inputManager = (InputMethodManager) softphoneActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputManager.toggleSoftInput(0, 1);
                            if (mSearchEt != null) {
                                inputManager.hideSoftInputFromWindow(mSearchEt.getWindowToken(), 0);
                            }
                            bKeyboardOpened = false;
                        }

                        // On returning from a detail, only the primary pager page (0 favourites, 1
                        // recents, 2 contacts, 3 users) has its lookup key cleared and its
                        // fragment told to return. Any other page keeps its key.
                        if (iPagerPrimaryPosition == FAVOURITES_TAB && sFavouriteLookupKey != null) {
                            sFavouriteLookupKey = null;
                            FavouriteListFragment.bReturn = true;
                            if(vAdapter != null) {
                                Log.d("SoftPhoneActivity", "fav adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                        } else if (iPagerPrimaryPosition == RECENTS_TAB && sRecentLookupKey != null) {
                            sRecentLookupKey = null;
                            RecentListFragment.bReturn = true;
                            if(vAdapter != null) {
                                Log.d("SoftPhoneActivity", "recent adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                        } else if (iPagerPrimaryPosition == CONTACTS_TAB && sContactLookupKey != null) {
                            sContactLookupKey = null;
                            ContactListFragment.bReturn = true;
                            if(vAdapter != null) {
                                Log.d("SoftPhoneActivity", "contact adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                        } else if (iPagerPrimaryPosition == USERS_TAB && sUsersLookupKey != null) {
                            sUsersLookupKey = null;
                            UsersListFragment.bReturn = true;
                            if(vAdapter != null) {
                                Log.d("SoftPhoneActivity", "users adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                        }

                        // Values not handled by an earlier case land here. Anything that is not
                        // calling_active, calling_waiting or call_active_x2 is shown with the
                        // single-call layout.
                        if (iLastDisplay == R.layout.calling_active) {
                            if (iLastView != R.layout.calling_active) {
                                setContentView(R.layout.calling_active);
                                iLastView = R.layout.calling_active;
                            }

                            // The views are looked up again on every call because setContentView
                            // may have replaced them. Field references from an earlier layout
                            // would otherwise point at detached views.
                            acceptCallTarget = (ImageView) findViewById(R.id.answeraim);
                            acceptCallHovered = (ImageView) findViewById(R.id.answeraimHover);
                            rejectCallTarget = (ImageView) findViewById(R.id.rejectaimaim);
                            rejectCallHovered = (ImageView) findViewById(R.id.rejectaimaimHover);
                            callArrowLeft = (ImageView) findViewById(R.id.leftarrow);
                            callArrowRight = (ImageView) findViewById(R.id.rightarrow);

                            incomingCallButton = getResources().getDrawable(R.drawable.seekbarthumb);
                            sb = (SeekBar) findViewById(R.id.myseek);
                            sb.setThumb(incomingCallButton);

                            fadeLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.leftarrowanim);
                            callArrowLeft.startAnimation(fadeLeftAnim);
                            fadeRightAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rightarrowanim);
                            callArrowRight.startAnimation(fadeRightAnim);


                            sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {

                                    // slid to the left rejects, to the right accepts
                                    if (seekBar.getProgress() < 20)
                                        softphoneApiDialog.doCommand(18);
                                    else if (seekBar.getProgress() > 80)
                                        softphoneApiDialog.doCommand(16);
                                    // Every release returns the thumb to the middle and clears
                                    // firstCheck and slidePermission, so the next touch is judged
                                    // afresh. The arrow animations are reloaded because they were
                                    // cleared when the drag was accepted.
                                    seekBar.setProgress(50);
                                    firstCheck = false;
                                    slidePermission = false;
                                    acceptCallTarget.setVisibility(View.GONE);
                                    rejectCallTarget.setVisibility(View.GONE);
                                    callArrowLeft.setVisibility(View.VISIBLE);
                                    callArrowRight.setVisibility(View.VISIBLE);
                                    fadeLeftAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.leftarrowanim);
                                    callArrowLeft.startAnimation(fadeLeftAnim);
                                    fadeRightAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rightarrowanim);
                                    callArrowRight.startAnimation(fadeRightAnim);
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {

                                }

                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                    // A drag is judged by its first user-driven progress event. It
                                    // counts only if it starts between 41 and 59, near the resting
                                    // value of 50. Any other start locks the slider at 50 until
                                    // release. The setProgress calls below fire this callback
                                    // again with fromUser false, and this check stops that from
                                    // recursing.
                                    if (fromUser) {
                                        if (!firstCheck) {
                                            if (progress > 40 && progress < 60) {
                                                slidePermission = true;
                                                firstCheck = true;
                                                acceptCallTarget.setVisibility(View.VISIBLE);
                                                rejectCallTarget.setVisibility(View.VISIBLE);
                                                callArrowLeft.clearAnimation();
                                                callArrowRight.clearAnimation();
                                                callArrowLeft.setVisibility(View.GONE);
                                                callArrowRight.setVisibility(View.GONE);
                                            } else {
                                                slidePermission = false;
                                                firstCheck = true;
                                                sb.setPressed(false);
                                            }
                                        }

                                        if (!slidePermission) {
                                            seekBar.setProgress(50);
                                            sb.setPressed(false);
                                        } else if (progress <= 30) {
                                            // While a target is hovered, the thumb is hidden with
                                            // alpha 0. It is restored to 255 when the drag moves
                                            // back between 31 and 69.
                                            incomingCallButton.setAlpha(0);
                                            rejectCallTarget.setVisibility(View.GONE);
                                            rejectCallHovered.setVisibility(View.VISIBLE);

                                            seekBar.setProgress(10);
                                        } else if (progress >= 70) {
                                            incomingCallButton.setAlpha(0);
                                            acceptCallTarget.setVisibility(View.GONE);
                                            acceptCallHovered.setVisibility(View.VISIBLE);

                                            // Snapping to 10 or 90 puts the thumb past the release
                                            // thresholds of 20 and 80. So letting go while a
                                            // target is highlighted fires the command, and letting
                                            // go anywhere from 20 to 80 fires nothing.
                                            seekBar.setProgress(90);
                                        } else {
                                            acceptCallTarget.setVisibility(View.VISIBLE);
                                            acceptCallHovered.setVisibility(View.GONE);
                                            rejectCallTarget.setVisibility(View.VISIBLE);
                                            rejectCallHovered.setVisibility(View.GONE);
                                            incomingCallButton.setAlpha(255);
                                        }
                                    }
                                }
                            });
                        } else if (iLastDisplay == R.layout.calling_waiting) {
                            if (iLastView != R.layout.calling_waiting) {
                                if (memoryClass >= memoryLimit) {
                                    setContentView(R.layout.calling_waiting);
                                } else {
                                    setContentView(R.layout.calling_waiting_lowmem);
                                }
                                iLastView = R.layout.calling_waiting;
                            }
                        } else if (iLastDisplay == R.layout.call_active_x2) {
                            if (iLastView != R.layout.call_active_x2) {
                                setContentView(R.layout.call_active_x2);
                                iLastView = R.layout.call_active_x2;
                            }
                        } else {
                            if (iLastView != R.layout.call_active) {
                                setContentView(R.layout.call_active);
                                iLastView = R.layout.call_active;
                            }
                        }

                        // Each call-view layout shares one setup path, keyed by the current
                        // display value.
                        setOnCallViewElements(iLastDisplay);
                        doDisplay(true);
                    }
                });
                break;
            case R.layout.batteryops:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (iLastView != R.layout.batteryops) {

                            // This block runs only on first entry into the battery layout. It
                            // pauses the connection and sets up the buttons once, and later calls
                            // only refresh the display.
                            SoftPhoneApplication.bPauseConnection = true;
                            setContentView(R.layout.batteryops);
                            iLastView = R.layout.batteryops;
                            boolean bChk2 = SoftPhoneApplication.getAppContext().getBatt2Chk();
                            boolean stillProblem = false;
                            // The battery optimisation check is made only on API levels above P.
                            // On older devices the first button always shows as completed.
                            if( Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                                PowerManager pmr = (PowerManager) SoftPhoneActivity.this.getSystemService(Context.POWER_SERVICE);
                                if(pmr != null && !pmr.isIgnoringBatteryOptimizations(SoftPhoneActivity.this.getPackageName()))
                                    stillProblem = true;
                            }

                            Button button = (Button)findViewById(R.id.appSelectButton1);
                            if(button != null) {
                                if(stillProblem) {
                                    // A click listener is attached only when action is still
                                    // needed. A button marked completed does nothing when tapped.
                                    button.setOnClickListener(softphoneActivity);
                                    button.setText(R.string.setnow);
                                    button.setBackground(getResources().getDrawable(R.drawable.layout_bg_blue));
                                }
                                else {
                                    button.setText(R.string.completed);
                                    button.setBackground(getResources().getDrawable(R.drawable.layout_bg_gray));
                                }
                            }

                            button = (Button)findViewById(R.id.appSelectButton2);
                            if(button != null) {
                                if(bChk2) {
                                    button.setOnClickListener(softphoneActivity);
                                    button.setText(R.string.setnow);
                                    button.setBackground(getResources().getDrawable(R.drawable.layout_bg_blue));
                                }
                                else {
                                    button.setText(R.string.completed);
                                    button.setBackground(getResources().getDrawable(R.drawable.layout_bg_gray));
                                }
                            }

                            TextView textview = (TextView)findViewById(R.id.batteryBody3);
                            if(textview != null) {
                                String mds = getResources().getString(R.string.mds_app_name);
                                textview.setText(getResources().getString(R.string.askBattery3, mds));
                            }

                            textview = (TextView)findViewById(R.id.batteryBody5);
                            if(textview != null) {
                                String mds = getResources().getString(R.string.mds_app_name);
                                textview.setText(getResources().getString(R.string.askBattery5, mds));
                            }
                        }

                        doDisplay(true);
                    }
                });
                break;
            case R.layout.exiting:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (iLastView != R.layout.exiting) {
                            setContentView(R.layout.exiting);
                            iLastView = R.layout.exiting;
                        }
                        doDisplay(true);
                    }
                });
                break;
        }
    }

	
    /**
     * Returns false when the string was handled locally (emergency number, service code, settings
     * change) or the PBX socket is down, and true when digits were sent or a voicemail dial was
     * started. Strings shorter than two characters skip lookup and dialling but still update the
     * call state and return true.
     */
    public boolean makeCall(String FullNumber) {
    	String Number=FullNumber;
    	if(SoftPhoneApplication.bLog){
    		DBG_LOG("makeCall "+FullNumber);
    		Log.e("SoftPhoneActivity","makeCall "+FullNumber);
    	}
    	boolean app_internal=false;
    	// Reset on every call so a voicemail label from an earlier call does not carry over.
    	SoftphoneDialog.bVoicemailCall=false;
    	
    	String match=null;
    	if(FullNumber.length()>=2){
//Find Contact
	    	Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(FullNumber) ), new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup._ID,PhoneLookup.PHOTO_THUMBNAIL_URI,PhoneLookup.PHOTO_URI }, null, null, null);
	    	try{
	            if(cursor.moveToNext()){
	            	match=cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));
	            	String photoThumbStr=cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_THUMBNAIL_URI));
	            	String photoStr=cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.PHOTO_URI));
	            	if(apps!=null){
		            	if(SoftphoneDialog.iCurrentApp==-1){
		            		apps.SetState(-2,0);
		            		apps.SetNameAndNumber(-2,FullNumber,match);
		            		apps.SetPhoto(-2,photoStr); 
		            		apps.SetPhotoThumb(-2,photoThumbStr); 
		            	}else{
		            		apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,FullNumber,match);
		            		apps.SetPhoto(SoftphoneDialog.iCurrentApp,photoStr); 
		            		apps.SetPhotoThumb(SoftphoneDialog.iCurrentApp,photoThumbStr); 
						}
	            	}
	            	Log.d("SoftPhoneActivity","contactMatch len "+FullNumber.length()+" name: "+match);
	            }
	    	}
	    	finally
	        {
	            // Closed in finally so an exception while reading columns does not leak the
	            // cursor.
	            cursor.close();
	        }
	    
	    	app_internal=false;
	    	// The lists are parallel: the loop bound comes from internalContactIdx while Extns,
	    	// Type and Names are read at the same index, so all must be the same length. Only an
	    	// exact extension match of type "3", "4" or "5" counts as internal.
	    	if(SoftphoneDialog.internalContactNames!=null){
		    	for (int i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++)
		    	{
		    		if(SoftphoneDialog.internalContactExtns.get(i).equals(FullNumber)){
		    			if(SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_EXTN)||
		    			   SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_GROUP)||
		    			   SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_SKILL))
		    			{
		    					   				
		    			Log.d("SoftPhoneActivity","Internal Match "+SoftphoneDialog.internalContactExtns.get(i)+" "+SoftphoneDialog.internalContactNames.get(i));
					    
					    app_internal=true;
					    break;
		    			}
		    		}
		    	}
	    	}
	    	
	    	if(app_internal==false){
		    	// These three-character emergency numbers go to the system dialler with
		    	// ACTION_DIAL, which only pre-fills the number; false stops anything from being
		    	// sent to the PBX.
		    	if((FullNumber.length()==3 && FullNumber.startsWith("112")) || 
		    		(FullNumber.length()==3 && FullNumber.startsWith("999")) ||
		    		(FullNumber.length()==3 && FullNumber.startsWith("911"))){
		    		String urlBrowser="tel:"+FullNumber.trim();
		    		
		    		Intent intent = new Intent(Intent.ACTION_DIAL);
		    		intent.setData(Uri.parse(urlBrowser));
		    		startActivity(intent);
		    		return false;
		    	}
		    	// Equal length plus startsWith is an exact string match; the same pattern is used
		    	// for every fixed code below.
		    	if("*#0000*#".length()==FullNumber.length() && "*#0000*#".startsWith(FullNumber)){
		    		Toast.makeText(this, "It's life, Jim, but not as we know it!", 0).show();
		    		// Logged to Crashlytics before throwing so the message is attached to the
		    		// crash report.
		    		FirebaseCrashlytics.getInstance().log("It's life, Jim, but not as we know it!");
		    		throw new RuntimeException("It's life, Jim, but not as we know it!");
		    	}
		    	if("*#0*#".length()==FullNumber.length() && "*#0*#".startsWith(FullNumber)){
		    		Toast.makeText(this, "Default Settings", Toast.LENGTH_SHORT).show();
		    		SoftPhoneApplication.getAppContext().setRingTone(SoftPhoneApplication.ringUriPath);
		    		SoftPhoneApplication.getAppContext().setJitterMin(SoftphoneDialog.iJitterMin);
		    		SoftPhoneApplication.getAppContext().setJitterMinWiFi(SoftphoneDialog.iJitterMin);
		    		SoftPhoneApplication.getAppContext().setEncrypt(true);
		    		SoftPhoneApplication.getAppContext().setSwapMode(0);
		    		SoftPhoneApplication.getAppContext().setLoggingPref();
		    		// Command 94 is sent only when the in-memory flag actually changes, so
		    		// repeating a code does not resend it.
		    		if(SoftPhoneApplication.bIsEncrypt==false){
		    			SoftPhoneApplication.bIsEncrypt=true;
    					softphoneApiDialog.doCommand(94);
		    		}
		    		return false;
		    	}
		    	if("*#10*#".length()==FullNumber.length() && "*#10*#".startsWith(FullNumber)){
		    		Toast.makeText(this, "Encryption Disabled", Toast.LENGTH_SHORT).show();
		    		SoftPhoneApplication.getAppContext().setEncrypt(false);

		    		if(SoftPhoneApplication.bIsEncrypt==true){
		    			SoftPhoneApplication.bIsEncrypt=false;
    					softphoneApiDialog.doCommand(94);
		    		}
		    		return false;
		    	}
		    	if("*#11*#".length()==FullNumber.length() && "*#11*#".startsWith(FullNumber)){
		    		Toast.makeText(this, "Encryption Enabled (default)", Toast.LENGTH_SHORT).show();
		    		SoftPhoneApplication.getAppContext().setEncrypt(true);

		    		if(SoftPhoneApplication.bIsEncrypt==false){
		    			SoftPhoneApplication.bIsEncrypt=true;
    					softphoneApiDialog.doCommand(94);
		    		}
		    		return false;
		    	}
		    	if(FullNumber.length()==6 && FullNumber.startsWith("*#2") && FullNumber.endsWith("*#")){
		    		int audioMode=0;
		    		try{
		    			// Character 3 is the mode digit: "*#22*#" gives 2. A non-digit parses as
		    			// 0, and anything outside 1..3 falls back to 0 with the default toast.
		    			audioMode=Integer.parseInt(FullNumber.substring(3, 4));
		    		}catch(NumberFormatException e){
		    			audioMode=0;
		    		}
		    		if(audioMode<1 || audioMode>3){
		    			Toast.makeText(this, "Audio Mode default", Toast.LENGTH_LONG).show();
		    			audioMode=0;
		    		}else{
		    			Toast.makeText(this, "Audio Mode "+audioMode, Toast.LENGTH_LONG).show();
		    		}
		    		SoftPhoneApplication.getAppContext().setSwapMode(audioMode);
		    		return false;
		    	}
		    	
		
		    	if("*#*#".length()==FullNumber.length() && "*#*#".startsWith(FullNumber)){
		    		String menu="*#0*#. Default Settings";
		    		menu+="\n*#10*#. Disable Encryption";
		    		// A trailing "*" marks the current encryption choice.
		    		if(SoftPhoneApplication.getAppContext().getEncrypt()==false)menu+=" *";
		    		menu+="\n*#11*#. Enable Encryption";
		    		if(SoftPhoneApplication.getAppContext().getEncrypt()==true)menu+=" *";
		    		menu+="\n*#2X*#. Audio Mode (spkr/mic/both) ("+SoftPhoneApplication.getAppContext().getSwapMode()+")";
		    		Toast.makeText(this, menu, Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	// "#0#" leaves only bLog and bRtpLog on; "#00#" below turns every flag off. Each
		    	// code persists through setLoggingPref.
		    	if("#0#".length()==FullNumber.length() && "#0#".startsWith(FullNumber)){
		
		    		SoftPhoneApplication.bLog=true;
		    		SoftPhoneApplication.bLog1=false;
					SoftPhoneApplication.bLog2=false;
					SoftPhoneApplication.bLog3=false;
					SoftPhoneApplication.bLog4=false;
					SoftPhoneApplication.bLog5=false;
					SoftPhoneApplication.bLog8=false;
					SoftPhoneApplication.bLog9=false;
					SoftPhoneApplication.bRtpLog=true;
					SoftPhoneApplication.bRtpLog1=false;
					SoftPhoneApplication.bRtpLog2=false;
			    	SoftPhoneApplication.getAppContext().setLoggingPref();
			    	Toast.makeText(this, "Debug disabled", Toast.LENGTH_SHORT).show();
		    		return false;
		    	}
		    	if("#00#".length()==FullNumber.length() && "#00#".startsWith(FullNumber)){
		
		    		SoftPhoneApplication.bLog=false;
		    		SoftPhoneApplication.bLog1=false;
					SoftPhoneApplication.bLog2=false;
					SoftPhoneApplication.bLog3=false;
					SoftPhoneApplication.bLog4=false;
					SoftPhoneApplication.bLog5=false;
					SoftPhoneApplication.bLog8=false;
					SoftPhoneApplication.bLog9=false;
					SoftPhoneApplication.bRtpLog=false;
					SoftPhoneApplication.bRtpLog1=false;
					SoftPhoneApplication.bRtpLog2=false;
			    	SoftPhoneApplication.getAppContext().setLoggingPref();
			    	Toast.makeText(this, "ALL Debug disabled", Toast.LENGTH_SHORT).show();
		    		return false;
		    	}
		    	if("#1#".length()==FullNumber.length() && "#1#".startsWith(FullNumber)){
		
		    		SoftPhoneApplication.bLog=true;
		    		SoftPhoneApplication.bLog1=true;
			    		SoftPhoneApplication.getAppContext().setLoggingPref();
			    		Toast.makeText(this, "RTP call stats enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#2#".length()==FullNumber.length() && "#2#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog2=true;
		   		 	SoftPhoneApplication.getAppContext().setLoggingPref();
		   		 	Toast.makeText(this, "Debug enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#3#".length()==FullNumber.length() && "#3#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog3=true;
		    		SoftPhoneApplication.bRtpLog=false;
		    		SoftPhoneApplication.bRtpLog1=false;
		    		SoftPhoneApplication.bRtpLog2=false;
			    	SoftPhoneApplication.getAppContext().setLoggingPref();
			    	Toast.makeText(this, "StateMachine debug enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#4#".length()==FullNumber.length() && "#4#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog4=true;
		    		SoftPhoneApplication.bRtpLog=false;
		    		SoftPhoneApplication.bRtpLog1=false;
		    		SoftPhoneApplication.bRtpLog2=false;
			    	SoftPhoneApplication.getAppContext().setLoggingPref();
			    	Toast.makeText(this, "Websockets debug enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#5#".length()==FullNumber.length() && "#5#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog5=true;
		    		SoftPhoneApplication.bRtpLog=false;
		    		SoftPhoneApplication.bRtpLog1=false;
		    		SoftPhoneApplication.bRtpLog2=false;
	    			SoftPhoneApplication.getAppContext().setLoggingPref();
	    			Toast.makeText(this, "Firebase debug enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#6#".length()==FullNumber.length() && "#6#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog=true;
		    		SoftPhoneApplication.bRtpLog=true;
		    		SoftPhoneApplication.bRtpLog1=true;
		    		SoftPhoneApplication.getAppContext().setLoggingPref();
		    		Toast.makeText(this, "RTP debug enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#7#".length()==FullNumber.length() && "#7#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog=true;
		    		SoftPhoneApplication.bRtpLog2=true;
		    		SoftPhoneApplication.getAppContext().setLoggingPref();
		    		Toast.makeText(this, "RTP bitmap enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#8#".length()==FullNumber.length() && "#8#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog=true;
		    		SoftPhoneApplication.bLog3=false;
		    		SoftPhoneApplication.bLog5=false;
		    		SoftPhoneApplication.bLog8=true;
		    		SoftPhoneApplication.bLog9=false;
		    		SoftPhoneApplication.bRtpLog=false;
		    		SoftPhoneApplication.bRtpLog1=false;
		    		SoftPhoneApplication.bRtpLog2=false;
		    		SoftPhoneApplication.getAppContext().setLoggingPref();
		    		Toast.makeText(this, "Chat enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#9#".length()==FullNumber.length() && "#9#".startsWith(FullNumber)){
		    		SoftPhoneApplication.bLog9=true;
		    		SoftPhoneApplication.bRtpLog=false;
		    		SoftPhoneApplication.bRtpLog1=false;
		    		SoftPhoneApplication.bRtpLog2=false;
		    		SoftPhoneApplication.getAppContext().setLoggingPref();
		    		Toast.makeText(this, "BT enabled", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("###".length()==FullNumber.length() && "###".startsWith(FullNumber)){
		    		Toast.makeText(this, "1. RTP Stats\n2. Extra\n3. SM\n4. WS\n5. Fire\n6. RTP Pkt\n7. RTP Map\n8. Chat\n9. BT", Toast.LENGTH_LONG).show();
		    		apps.PrintStates(true);
		    		return false;
		    	}
		// get system info	
		    	if("#637#".length()==FullNumber.length() && "#637#".startsWith(FullNumber)){
		    		Toast.makeText(this, "url: "+SoftPhoneApplication.getAppContext().getIpAddr1()+"\nreg: "+SoftPhoneApplication.getAppContext().getRegName()+"\nver: "+SoftphoneDialog.sSystemInfo+"\nmem: "+memoryClass+"M", Toast.LENGTH_LONG).show();
		    		return false;
		    	}
		    	if("#127#".length()==FullNumber.length() && "#127#".startsWith(FullNumber)){
		    		SoftphoneDialog.bSendLog=true;
					softphoneApiDialog.doCommand(117); //log file
		    		Toast.makeText(this, "Logfile sent", Toast.LENGTH_SHORT).show();
		    		return false;
		    	}
		    	// Matches any five-character "#12.." code; "#127#" is tested first and returns, so
		    	// this branch gets the rest. It does not return: the log is sent and the code is
		    	// then also dialled to the PBX as an internal number.
		    	if(FullNumber.length()==5 && FullNumber.startsWith("#12")){
		    		SoftPhoneApplication.bLog3=false;
		    		SoftPhoneApplication.bLog2=false;
		    		SoftPhoneApplication.bLog1=false;
		    		SoftPhoneApplication.bLog=true;
		    		SoftPhoneApplication.bRtpLog1=false;
		    		SoftphoneDialog.bSendLog=true;
			    	SoftPhoneApplication.getAppContext().setLoggingPref();
					softphoneApiDialog.doCommand(117); //log file
		    		Toast.makeText(this, "Logfile sent", Toast.LENGTH_SHORT).show();
		    		app_internal=true;
		    	}else
		    	if("*99".length()==FullNumber.length() && "*99".startsWith(FullNumber)){
		    		SoftphoneDialog.bVoicemailCall=true;
		    		app_internal=true;
		    	}else
		    	if(FullNumber.length()==7 && FullNumber.startsWith("#99#")){
		    		SoftphoneDialog.bVoicemailCall=true;
		    		app_internal=true;
		    	}else
		    	if("1233".length()==FullNumber.length() && "1233".startsWith(FullNumber)){//VoiceMail
		    		if(SoftphoneDialog.bDublineGroupMode){
		    			SoftphoneDialog.bVoicemailCall=true;
		    			if(SoftphoneDialog.iCurrentApp==-1){
				    		apps.SetState(-2,0);
				    		apps.SetNameAndNumber(-2,"#99#"+SoftphoneDialog.sGroupModeNumber,SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
		    			}else{
				    		apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,"#99#"+SoftphoneDialog.sGroupModeNumber,SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
		    			}
		    			directDialStr("#99#"+SoftphoneDialog.sGroupModeNumber);
		    		}else{
			    		boolean bleader=false;
			    		if(grpdevices!=null){
				    		
			    			bleader=true;
				    		// The leader count comes from a static call, not from the grpdevices
				    		// list checked above.
				    		if(grpDevices.getNumLeaders()==0)bleader=false;
			    		}
			    		if(bleader){
			    			SoftphoneDialog.bVoicemailRequest=true;
				    		List<String> items = new ArrayList<String>();
				    		if(SoftPhoneApplication.iMyNewVM==0){
								items.add(SoftPhoneApplication.sMyName);
				    		}else{
					    		items.add(SoftPhoneApplication.sMyName+"  -  "+SoftPhoneApplication.getAppContext().getString(R.string.text_new)+"("+SoftPhoneApplication.iMyNewVM+")");
				    		}
				    		
				    		for (int i = 0; i < grpdevices.size(); i++) {
				    			grpDevices dev = grpdevices.get(i);
				    			if(dev.getLeader()){
				    				if(dev.getNewVM()==0){
					    				items.add(dev.getName());	
				    				}else{
					    				items.add(dev.getName()+"  -  "+SoftPhoneApplication.getAppContext().getString(R.string.text_new)+"("+dev.getNewVM()+")");
				    				}
				    			}
				    		}
				    		
				    		final String[] simpleItems = new String[items.size()];
				    		items.toArray(simpleItems);
				    		//create the alert dialogue builder 
				    		AlertDialog.Builder builder = new AlertDialog.Builder(SoftPhoneActivity.this); 
				    		builder.setTitle(SoftPhoneApplication.getAppContext().getString(R.string.vOption)); 
				    		//create an anonymous inner class to deal with the events 
				    		builder.setItems(simpleItems, new DialogInterface.OnClickListener() { 
				    	        public void onClick(DialogInterface dialog, int which) { 
				    	            // The 'which' argument contains the index position 
				    	            // of the selected item 
				    	        	//which == 0 is the user's own mailbox, dialled as *99; the others are group leaders
				    	        	if(which!=0){
				    	        		int extn=0;
				    	        		int outlen=1;
				    		    		for (int i = 0; i < grpdevices.size(); i++) {
				    		    			grpDevices dev = grpdevices.get(i);
				    		    			if(dev.getLeader()){
				    		    				if(outlen==which){
				    			    	        	extn=i;
				    			    	        	break;
				    		    				}
				    		    				outlen++;			    			
				    		    			}
				    		    		}
				    		    		grpDevices dev = grpdevices.get(extn);
				    	        		SoftphoneDialog.bVoicemailCall=true;
				    	        		if(SoftphoneDialog.iCurrentApp==-1){
				    	        			apps.SetState(-2,0);
				    	        			apps.SetNameAndNumber(-2,"#99#"+dev.getNumber(),SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
				    	        		}else{
				    						apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,"#99#"+dev.getNumber(),SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
				    	        		}
				                    	directDialStr("#99#"+dev.getNumber());
					            		}else{
				    	        		SoftphoneDialog.bVoicemailCall=true;
				    	        		if(SoftphoneDialog.iCurrentApp==-1){
				    	        			apps.SetState(-2,0);
				    						apps.SetNameAndNumber(-2,"*99",SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
				    	        		}else{
				    						apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,"*99",SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
				    	        		}
	         		  			  		directDialStr("*99");
					            		
				    	        	}
				    	        } 
				    	    });	
				    		//display the alert
				    		builder.show(); 
			    		}else{
		    				SoftphoneDialog.bVoicemailCall=true;
		    				if(SoftphoneDialog.iCurrentApp==-1){
		    					apps.SetState(-2,0);
		    					apps.SetNameAndNumber(-2,"*99",SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
		    				}else{
		    					apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,"*99",SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
		    				}
		    	        	
		    				directDialStr("*99");
			    		}
		    		}
		    		// Returns before the key-command loop; voicemail for "1233" is dialled only
		    		// through directDialStr or the dialog, and the dialog dials later, after this
		    		// method has returned.
		    		return true;
		    	}else
		    	if(FullNumber.length()==4 && (FullNumber.startsWith("6") || FullNumber.startsWith("7"))){
		    		app_internal=true;//Local Ext (4 digits only, i.e. 6... or 7... )
		    	}else{
			    		// Feature codes, bare or behind the line access code, stay internal and
			    		// get no prefix. The fixed "#" and "*" codes above must stay ahead of this
			    		// rule or they would be dialled instead.
			    		if( FullNumber.startsWith(SoftPhoneApplication.getAppContext().getLineAccessCode()+"*") ||
			    				FullNumber.startsWith("*") || 
			    				FullNumber.startsWith(SoftPhoneApplication.getAppContext().getLineAccessCode()+"#")||
			    				FullNumber.startsWith("#")){
			    			app_internal=true;
			    		}
			    	}
	    	}
    	if(app_internal==false && SoftphoneDialog.internalContactNames==null && FullNumber.length() <=4)app_internal=true;  //force internal if no contacts loaded and length <= 4
    	if(app_internal==false){
    		// Safe to index: this point is reached only when the length is at least 2. With
    		// international code 00, country code 44 and national code 0, "+4412345" becomes
    		// "004412345" and then "012345".
    		if(Number.charAt(0)=='+'){
    			Number=Number.replaceFirst(Pattern.quote("+"),app.getInternationalCode());
    		}
    		if(Number.startsWith(app.getInternationalCode()+app.getCountryCode())){
    			// The concatenated prefix is used as a regex; digit-only codes match literally.
    			Number=Number.replaceFirst(app.getInternationalCode()+app.getCountryCode(),app.getNationalCode());
    		}
    		// With implicit dial off, the line access code is prepended, so "012345" goes out as
    		// the access code followed by "012345".
    		if(SoftPhoneApplication.getAppContext().getImplicitDial()==false)
    		Number=SoftPhoneApplication.getAppContext().getLineAccessCode()+Number;
    	} 
		// Checked after the service codes so those work without a PBX connection. Branches that
		// fall through, such as "#12.." or "*99", still need it.
		if(SoftphoneDialog.bPbxSocketConnected==false){
			Toast.makeText(this, getResources().getString(R.string.no_wifi), Toast.LENGTH_LONG).show();
			return false;
		}
    	if(SoftPhoneApplication.bLog){
    		DBG_LOG("makeCall "+Number);
    		Log.e("SoftPhoneActivity","makeCall "+Number);
    	}

    	// send each dialled character as a key command, then the dial command
    	for (int i=0; i< Number.length();i++) {
    		char ch = Number.charAt(i);
    		switch(ch){
    		case '0' :softphoneApiDialog.doCommand(10);break;
    		case '1' :softphoneApiDialog.doCommand(1);break;
    		case '2' :softphoneApiDialog.doCommand(2);break;
    		case '3' :softphoneApiDialog.doCommand(3);break;
    		case '4' :softphoneApiDialog.doCommand(4);break;
    		case '5' :softphoneApiDialog.doCommand(5);break;
    		case '6' :softphoneApiDialog.doCommand(6);break;
    		case '7' :softphoneApiDialog.doCommand(7);break;
    		case '8' :softphoneApiDialog.doCommand(8);break;
    		case '9' :softphoneApiDialog.doCommand(9);break;
    		case '#': softphoneApiDialog.doCommand(12);break;
    		case '*': softphoneApiDialog.doCommand(11);break;
    		}
    	}
    	softphoneApiDialog.doCommand(16);
    	}
    	// Keeps only digits, '*', '#' and '+': "+44 (20) 79" becomes "+442079".
    	String formattedNumber=FullNumber.replaceAll("[^0-9*#+]", "");
    	if(match!=null){
    		// A contact whose display name is just the bare number is shown in the same formatted
    		// form as the number.
    		if(match.contentEquals(formattedNumber)){
    			match=check_formatting(formattedNumber);
    		}	
    	}
    	FullNumber=check_formatting(formattedNumber);
    	// With no current app, slot -2 is reset with SetState before naming; an existing slot
    	// keeps its state and only gets the new name and number.
    	if(SoftphoneDialog.iCurrentApp==-1){
    		apps.SetState(-2,0);
    		if(match!=null){
    			apps.SetNameAndNumber(-2,FullNumber,match);
    		}else{
    			if(SoftphoneDialog.bVoicemailCall){
    				apps.SetNameAndNumber(-2,FullNumber,SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
    			}else{
    				apps.SetNameAndNumber(-2,FullNumber,null);
    			}
    		}
    	}else{
    		if(match!=null){
    			apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,FullNumber,match);
    		}else{
    			if(SoftphoneDialog.bVoicemailCall){
    				apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,FullNumber,SoftPhoneApplication.getAppContext().getString(R.string.voicemail));
    			}else{
    				apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp,FullNumber,null);
    			}
    		}
    	}
    	return true;
	}

    /**
     * Every tap is ignored while screenOn is false. The ddigit keys send their command number
     * straight away, while the digit keys go through handleDigit.
     */
    public void onClick(View arg0) {
        if (screenOn == true) {
            switch (arg0.getId()) {
                case R.id.speaker1:
                    if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9) {
                        Log.e("SoftPhoneActivity", "speaker1 " + SoftphoneDialog.bAllow96);
                        DBG_LOG("speaker1 " + SoftphoneDialog.bAllow96);
                    }
                    // When bAllow96 is false, the speaker tap does nothing beyond the optional
                    // log.
                    if (SoftphoneDialog.bAllow96) {
                        if (SoftPhoneApplication.bBlueAclConnected) {
                            String[] arr = new String[3];

                            arr[0] = SoftPhoneApplication.getAppContext().getString(R.string.handset);
                            arr[1] = SoftPhoneApplication.getAppContext().getString(R.string.lspeaker);
                            arr[2] = "Bluetooth";

                            AlertDialog.Builder somebuilder = new AlertDialog.Builder(softphoneActivity);
                            somebuilder.setTitle(SoftPhoneApplication.getAppContext().getString(R.string.selectAudio));
                            somebuilder.setItems(arr, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The button is looked up when an item is chosen, not when the
                                    // dialog is built. It is null if the current layout has no
                                    // speaker button, so every use is guarded.
                                    Button speaker = (Button) findViewById(R.id.speaker1);
                                    if (SoftPhoneApplication.bLog || SoftPhoneApplication.bLog9) {
                                        Log.e("SoftPhoneActivity", "onClick " + which + " " + bLoudspeaker + " " + SoftPhoneApplication.bBlueEnabled);
                                        DBG_LOG("onClick " + which + " " + bLoudspeaker + " " + SoftPhoneApplication.bBlueEnabled);
                                    }
                                    // The 'which' argument contains the index position
                                    // of the selected item
                                    switch (which) {
                                        // Both commands may be sent: the loudspeaker is turned off
                                        // if it is on, then Bluetooth is dropped if it is active.
                                        case 0:
                                            if (bLoudspeaker == true) {
                                                softphoneApiDialog.doCommand(95);
                                            }
                                            if (SoftPhoneApplication.bBlueActive) {
                                                softphoneApiDialog.doCommand(121);
                                            }
                                            if (speaker != null) {
                                                if (SoftPhoneApplication.bBlueAclConnected) {
                                                    speaker.setBackgroundResource(R.drawable.speaker_inact);
                                                } else {
                                                    speaker.setBackgroundResource(R.drawable.speaker_unpressed);
                                                }
                                            }
                                            break;
                                        // If bLoudspeaker is already true, this choice sends
                                        // nothing and leaves the icon unchanged.
                                        case 1:
                                            if (bLoudspeaker == false) {
                                                softphoneApiDialog.doCommand(96);
                                                if (speaker != null) {
                                                    if (SoftPhoneApplication.bBlueAclConnected) {
                                                        speaker.setBackgroundResource(R.drawable.speaker_act);
                                                    } else {
                                                        speaker.setBackgroundResource(R.drawable.speaker_pressed);
                                                    }
                                                }
                                            }
                                            break;
                                        // If the ACL link dropped while the dialog was open, no
                                        // command is sent. The icon is only reset to match the
                                        // loudspeaker state.
                                        case 2:
                                            if (SoftPhoneApplication.bBlueAclConnected) {
                                                if (!SoftPhoneApplication.bBlueActive) {
                                                    // This is sent only when Bluetooth is not already
                                                    // active, so choosing it twice does nothing the
                                                    // second time.
                                                    softphoneApiDialog.doCommand(120);
                                                    if (speaker != null) {
                                                        speaker.setBackgroundResource(R.drawable.speaker_blue);
                                                    }
                                                }
                                            } else {
                                                if (speaker != null) {
                                                    if (bLoudspeaker == false) {
                                                        speaker.setBackgroundResource(R.drawable.speaker_unpressed);
                                                    } else {
                                                        speaker.setBackgroundResource(R.drawable.speaker_pressed);
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                }
                            });
                            somebuilder.show();

                        } else {
                            // Without a Bluetooth link, the tap simply toggles between the two
                            // commands, choosing by bLoudspeaker.
                            Button speaker = (Button) findViewById(R.id.speaker1);
                            if (bLoudspeaker) {
                                softphoneApiDialog.doCommand(95);
                                if (speaker != null) {
                                    speaker.setBackgroundResource(R.drawable.speaker_unpressed);
                                }
                            } else {
                                softphoneApiDialog.doCommand(96);
                                if (speaker != null) {
                                    speaker.setBackgroundResource(R.drawable.speaker_pressed);
                                }
                            }
                        }
                    }
                    break;

                case R.id.mute1:
                    Log.d("SoftPhoneActivity", "got mute1");
                    Button mute = (Button) findViewById(R.id.mute1);
                    // Mute sends no command here. The flag is flipped only when the button exists,
                    // which keeps the flag and the icon in step.
                    if (!SoftphoneDialog.bMuteN) {
                        if (mute != null) {
                            mute.setBackgroundResource(R.drawable.mute_pressed_2x);
                            SoftphoneDialog.bMuteN = true;
                        }
                    } else {
                        if (mute != null) {
                            mute.setBackgroundResource(R.drawable.mute_act_2x);
                            SoftphoneDialog.bMuteN = false;
                        }
                    }
                    break;

                case R.id.return1:
                    softphoneApiDialog.doCommand(100);
                    break;

                case R.id.transfer:
                    softphoneApiDialog.doCommand(102);
                    // The current app is marked transferred right after the command is sent,
                    // without waiting for any outcome.
                    apps.SetTransferred(SoftphoneDialog.iCurrentApp, true);
                    break;

                case R.id.settingsButton:
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    // removeCallbacks comes before postDelayed so timerTask2 is pending at most
                    // once. Settings waits 1000 ms and exit waits 100 ms. timerTask2 is never
                    // created in this method, so nothing is posted while it is null.
                    if (mHandler != null) {
                        if (timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 1000);
                        }
                    }
                    break;

                case R.id.exitButton:
                    if (mHandler != null) {
                        if (timerTask2 != null) {
                            mHandler.removeCallbacks(timerTask2);
                            mHandler.postDelayed(timerTask2, 100);
                        }
                    }
                    break;

                case R.id.appSelectButton1:
                    try {
                        Intent intbatt = new Intent();
                        intbatt.setAction(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivityForResult(intbatt, BATT_SETTINGS1);
                    } catch (Exception e) {
                    }
                    break;
                case R.id.appSelectButton2:
                    try {
                        // The flag is cleared before the launch, so it stays cleared even if the
                        // launch throws.
                        SoftPhoneApplication.getAppContext().setBatt2Chk(false);
                        Intent lIntent = new Intent(Intent.ACTION_VIEW);
                        lIntent.setPackage("com.samsung.android.lool");
                        startActivityForResult(lIntent, BATT_SETTINGS2);
                    } catch (Exception e) {
                    }
                    break;

                case R.id.activateButton:
                    // The display is reset before command 15 is sent, and the missed-call check is
                    // flagged after it.
                    changeDisplay(-1);
                    softphoneApiDialog.doCommand(15);
                    SoftPhoneApplication.bCheckMissedCalls = true;
                    break;

                case R.id.confer:
                case R.id.unconfer:
                    softphoneApiDialog.doCommand(103);
                    break;

                case R.id.pause:
                    // Below API 22 isDeviceLocked is not called, so the decision rests on
                    // inKeyguardRestrictedInputMode and bUnlocked alone.
                    KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    boolean isPhoneLocked = true;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        isPhoneLocked = keyguardManager.isDeviceLocked();
                    }
                    if (keyguardManager.inKeyguardRestrictedInputMode() && isPhoneLocked && !SoftPhoneActivity.bUnlocked) {

                        Intent uintent = keyguardManager.createConfirmDeviceCredentialIntent(getResources().getString(R.string.mds_app_name), getResources().getString(R.string.mds_explain));
                        // createConfirmDeviceCredentialIntent returns null when no secure lock is
                        // set. In that case nothing is launched and the tap still ends here
                        // without sending a command.
                        if (uintent != null) {
                            // Request codes 102, 109 and 110 are how the result callback tells
                            // these launches apart, so each must stay unique.
                            startActivityForResult(uintent, UNLOCK_CODE);
                        }
                        break;
                    } else {
                        Button pause = (Button) findViewById(R.id.pause);
                        if (pause != null) {
                            pause.setBackgroundResource(R.drawable.add_pressed);
                        }
                        softphoneApiDialog.doCommand(100);
                    }
                    break;

                case R.id.keypad1:
                    changeDisplay(R.layout.phone_keypada);
                    break;
                case R.id.keypad2:
                    changeDisplay(R.layout.dialpada);
                    break;
                case R.id.keypad3:
                    changeDisplay(-1);
                    break;
                case R.id.keypad4:
                    changeDisplay(R.layout.call_active);
                    break;

                case R.id.swap:
                    softphoneApiDialog.doCommand(106);
                    softphoneApiDialog.doCommand(100);
                    softphoneApiDialog.doCommand(100);
                    break;


                case R.id.btn_search:
                    openSearchBar("");
                    break;

                case R.id.btn_back:
                    closeSearchBar();
                    // Page 2 reloads contacts and page 3 reloads users. On other pages the search
                    // bar is only closed.
                    if (iPagerPrimaryPosition == CONTACTS_TAB) {
                        updateContacts(null);
                    } else if (iPagerPrimaryPosition == USERS_TAB) {
                        updateUsers(null);
                    }
                    break;

                case R.id.etSearch0:
                    openSearchBar("");
                    break;

                case R.id.makecall:
                    if (SoftPhoneApplication.bLog) {
                        DBG_LOG("id.makecall");
                        Log.e("SoftPhoneActivity", "id.makecall");
                    }
                    if (SoftphoneDialog.mToneGen != null) {
                        SoftphoneDialog.mToneGen.startTone(94, 60);
                    }
                    EditText etext = (EditText) findViewById(R.id.linenum);
                    if (etext == null) {
                        Log.e("SoftPhoneActivity", "etext null id.makecall");
                        break;
                    }
                    // Only spaces are removed here, so other formatting characters reach makeCall.
                    // For example, "555 1234" becomes "5551234".
                    String dialledNum = etext.getText().toString().replaceAll("[ ]", "");
                    if (dialledNum.length() == 0) {
                        // Nothing dialled: fill in the number of the latest recent call of type 1
                        try {
                            // recentsem guards recentActCalls. If acquire is interrupted, no
                            // permit was taken and release is not reached.
                            SoftphoneDialog.recentsem.acquire();
                            if (recentActCalls != null) {
                                for (int ii = 0; ii < recentActCalls.size(); ii++) {
                                    RecentCall actcall = recentActCalls.get(ii);
                                    // Type-1 entries whose number is "0000000000" are passed over.
                                    // If every type-1 entry has that number, the field stays
                                    // empty.
                                    if (actcall.getType() == 1) {
                                        dialledNum = actcall.getNumber();
                                        if (!dialledNum.equals("0000000000")) {
                                            etext.setText(dialledNum);
                                            break;
                                        }
                                    }
                                }
                            }
                            SoftphoneDialog.recentsem.release();
                        } catch (java.lang.InterruptedException ie) {
                            Log.e("SoftPhoneActivity", "Recent exception");
                            DBG_LOG("Recent exception");
                        }
                        // This only fills the field and never dials, so a second tap places the
                        // call.
                        break;
                    }

                    // When makeCall reports failure, the display returns to its default.
                    if (!makeCall(dialledNum)) {
                        changeDisplay(-1);
                    }
                    break;

                case R.id.backspace:
                    if (SoftphoneDialog.mToneGen != null) {
                        SoftphoneDialog.mToneGen.startTone(90, 60);
                    }

                    if (SoftPhoneApplication.bLog2)
                        Log.e("SoftPhoneActivity", "got backspace");
                    etext = (EditText) findViewById(R.id.linenum);
                    if (etext != null) {
                        dialledNum = etext.getText().toString().replaceAll("[ ]", "");
                        if (dialledNum != null && dialledNum.length() > 0) {
                            // Only digits, '*', '#' and '+' survive. Then the last character is
                            // dropped and the rest is reformatted. For example, "(555) 12-3"
                            // becomes "555123", then "55512", which then goes to check_formatting.
                            dialledNum = dialledNum.replaceAll("[^0-9*#+]", "");
                            if (dialledNum.length() > 0) {
                                dialledNum = dialledNum.substring(0, dialledNum.length() - 1);
                                dialledNum = check_formatting(dialledNum);
                                etext.setText(dialledNum);
                            }
                        }
                        // The length test uses the stripped number after the last character was
                        // removed. The text is then read back from the field, including any
                        // formatting check_formatting added, and that formatted text is used for
                        // both measuring and the contact lookup.
                        if (dialledNum != null && dialledNum.length() > 2) {
                            dialledNum = etext.getText().toString();
                            final int width = etext.getWidth();
                            Float dispwidth = etext.getPaint().measureText(dialledNum);
                            // Grow the text back until it fills the field, then step one size back
                            if (dialledDigitDynamicSize < dialledDigitOriginalSize) {
                                while (dispwidth < width) {
                                    dialledDigitDynamicSize++;
                                    etext.setTextSize(dialledDigitDynamicSize);
                                    dispwidth = etext.getPaint().measureText(dialledNum);
                                }
                                dialledDigitDynamicSize--;
                                if (dialledDigitDynamicSize > dialledDigitOriginalSize) {
                                    dialledDigitDynamicSize = dialledDigitOriginalSize;
                                }
                                etext.setTextSize(dialledDigitDynamicSize);
                            }
                            ContentResolver cr = context.getContentResolver();
                            Uri baseUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                    Uri.encode(dialledNum));
                            // Every matching row writes into the current app's entry, so the last
                            // row returned wins. Photo fields are stored even when null, but the
                            // name is stored only when present.
                            Cursor nameCursor = cr.query(baseUri, new String[]{
                                            ContactsContract.Contacts.DISPLAY_NAME,
                                            ContactsContract.Contacts._ID,
                                            ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                                            ContactsContract.Contacts.PHOTO_URI
                                    },
                                    null, null, null);
                            try {
                                while (nameCursor.moveToNext()) {
                                    String name = nameCursor.getString(nameCursor
                                            .getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                                    String photoThumb = nameCursor.getString(nameCursor
                                            .getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                                    String photo = nameCursor.getString(nameCursor
                                            .getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI));
                                    if (apps != null) {
                                        apps.SetPhoto(SoftphoneDialog.iCurrentApp, photo);
                                        apps.SetPhotoThumb(SoftphoneDialog.iCurrentApp, photoThumb);
                                        if (name != null) {
                                            apps.SetNameAndNumber(SoftphoneDialog.iCurrentApp, dialledNum, name);
                                        }
                                    }
                                }
                            } finally {
                                nameCursor.close();
                            }
                        }
                        if (dialledNum == null) {
                            etext.setText(" ");
                        }
                    }
                    break;
                case R.id.hangup1:
                case R.id.hangup:
                    if (SoftPhoneApplication.bLog) {
                        DBG_LOG("id.hangup1");
                        Log.e("SoftPhoneActivity", "id.hangup1");
                    }
                    softphoneApiDialog.doCommand(18);
                    // A new follow-up is scheduled only when neither TimerTask20 nor TimerTask21
                    // is pending. Repeated taps still send command 18 each time, but they never
                    // stack timers.
                    if (timerTask20 == null && timerTask21 == null) {
                        timerTask20 = new TimerTask20();
                        if (mHandler != null && timerTask20 != null) {
                            mHandler.removeCallbacks(timerTask20);
                            mHandler.postDelayed(timerTask20, 1000);
                        }
                    }
                    break;

                case R.id.ddigith:
                    softphoneApiDialog.doCommand(12);
                    break;
                case R.id.digith:
                    handleDigit("#");
                    break;

                case R.id.ddigits:
                    softphoneApiDialog.doCommand(11);
                    break;
                case R.id.digits:
                    handleDigit("*");
                    break;

                case R.id.ddigit0:
                    softphoneApiDialog.doCommand(10);
                    break;
                case R.id.digit0:
                    handleDigit("0");
                    break;

                case R.id.ddigit1:
                    softphoneApiDialog.doCommand(1);
                    break;
                case R.id.digit1:
                    handleDigit("1");
                    break;

                case R.id.ddigit2:
                    softphoneApiDialog.doCommand(2);
                    break;
                case R.id.digit2:
                    handleDigit("2");
                    break;

                case R.id.ddigit3:
                    softphoneApiDialog.doCommand(3);
                    break;
                case R.id.digit3:
                    handleDigit("3");
                    break;

                case R.id.ddigit4:
                    softphoneApiDialog.doCommand(4);
                    break;
                case R.id.digit4:
                    handleDigit("4");
                    break;

                case R.id.ddigit5:
                    softphoneApiDialog.doCommand(5);
                    break;
                case R.id.digit5:
                    handleDigit("5");
                    break;

                case R.id.ddigit6:
                    softphoneApiDialog.doCommand(6);
                    break;
                case R.id.digit6:
                    handleDigit("6");
                    break;

                case R.id.ddigit7:
                    softphoneApiDialog.doCommand(7);
                    break;
                case R.id.digit7:
                    handleDigit("7");
                    break;

                case R.id.ddigit8:
                    softphoneApiDialog.doCommand(8);
                    break;
                case R.id.digit8:
                    handleDigit("8");
                    break;

                case R.id.ddigit9:
                    softphoneApiDialog.doCommand(9);
                    break;
                case R.id.digit9:
                    handleDigit("9");
                    break;

                default:
                    Log.e("SoftPhoneActivity", "Unhandled Button Press");
                    break;
            }
        }
    }

    // Cycles the scroll state 1 -> 2 -> 3 -> 1
    void scrollUp() {
        switch (this.scrollState) {
            case 1:
                setScrollState(2);
                break;
            case 2:
                setScrollState(3);
                break;
            // Any value other than 1 or 2, including the initial 0, moves to 1.
            default:
                setScrollState(1);
                break;
        }
    }

    // Cycles the scroll state 1 -> 3 -> 2 -> 1
    void scrollDown() {
        switch (this.scrollState) {
            case 1:
                setScrollState(3);
                break;
            case 2:
                setScrollState(1);
                break;
            // Any value other than 1 or 2, including the initial 0, moves to 2.
            default:
                setScrollState(2);
                break;
        }
    }

    void setScrollState(int scroll) {
        this.scrollState = scroll;
    }

    @Override
    public boolean onLongClick(View v) {
        if (screenOn == true) {
            // Returning true consumes the long press, so no click is delivered for it.
            // Long-pressing 0 enters '+', and long-pressing 1 dials "1233" directly.
            if (v.getId() == R.id.digit0) {
                handleDigit("+");
                return true;
            } else if (v.getId() == R.id.digit1) {
                makeCall("1233");
                return true;
            } else if (v.getId() == R.id.backspace) {
                if (SoftPhoneApplication.bLog2)
                    Log.e("SoftPhoneActivity", "got long backspace");
                if (SoftphoneDialog.mToneGen != null) {
                    SoftphoneDialog.mToneGen.startTone(90, 60);
                }
                final EditText etext = (EditText) findViewById(R.id.linenum);
                if (etext != null) {
                    String dialledNum = etext.getText().toString();
                    if (dialledNum != null && dialledNum.length() > 0) {
                        // The field is left holding a single space. The makecall path strips
                        // spaces, so it treats this as an empty number.
                        etext.setText(" ");
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Runs after a hang-up: flags the connection for a retry, schedules TimerTask21
     * and redraws the display.
     */
    /**
     * Posted through mHandler as a Runnable rather than run by a Timer, so it runs on the
     * handler's thread. The redraw is passed to runOnUiThread.
     */
    // This is cleared first so a later hang-up can schedule a new run.
    // TimerTask21 follows 5000 ms later, and only one can be pending at a time.
    private class TimerTask20 extends TimerTask {

		@Override
		public void run() {
			SoftPhoneActivity.timerTask20 = null;

			// The reconnect flags are set before the display refresh so that doDisplay sees them.
			SoftPhoneActivity.bShowReconnecting = true;
			SoftphoneDialog.bRetryConnection = true;

			// While a TimerTask21 window is pending, no second one is posted.
			if( SoftPhoneActivity.timerTask21 == null )
			{
				SoftPhoneActivity.timerTask21 = new TimerTask21();
				if( SoftPhoneActivity.mHandler != null && SoftPhoneActivity.timerTask21 != null )
				{
					// Removing before posting keeps at most one pending copy of the task on
					// mHandler.
					SoftPhoneActivity.mHandler.removeCallbacks(SoftPhoneActivity.timerTask21);
					SoftPhoneActivity.mHandler.postDelayed(SoftPhoneActivity.timerTask21, 5000L);
				}
			}
			// View work is sent to the UI thread, whichever thread runs this task.
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					doDisplay(true);
				}
			});
		}
	}
	//*****************************************
    /**
     * Complete the outgoing dialed number with the access code, dialling code
     * and dial it
     *
     */
    public void dialStr(String str) {
    	// Example with international code "00", country code "44" and national code "0": "+44 20
    	// 7946" strips to "+44207946", becomes "0044207946", and then "0207946". If dialling is
    	// not implicit, the line access code is put in front.
    	String val = str.replaceAll("[^0-9*#+]","");
    	if (val.length() > 0) {
    		//replace + with international dialling code
    		char firstChar = val.charAt(0);
    		// Only a leading '+' is replaced. A '+' anywhere else survives the strip but matches
    		// no case below, so it is dropped without sending a command.
    		if (firstChar == '+')
    			val = val.replaceFirst(Pattern.quote("+"), app.getInternationalCode());

			// remove redundancy in international numbers
			String redundant = app.getInternationalCode() + app.getCountryCode();
			if (val.startsWith(redundant)) {
				val = val.replaceFirst(redundant, app.getNationalCode());
			}

    		//Logic value from preference call settings - whether to add dialling code
            boolean impl = SoftPhoneApplication.getAppContext().getImplicitDial();
            if (impl == true) {
            	//internal dailling i.e. No accesscode required
            }
            else {
            	//explicit dialling: we add access code - retrieve from call settings
            	val = SoftPhoneApplication.getAppContext().getLineAccessCode() + val;
            }
    		for (int i = 0; i < val.length(); i++) {
    			char ch = val.charAt(i);
                // Digits 1-9 send their own value, '0' sends 10, '*' sends 11 and '#' sends 12.
                switch (ch) {
                case '1':
                    softphoneApiDialog.doCommand(1);
                    break;
                case '2':
                    softphoneApiDialog.doCommand(2);
                    break;
                case '3':
                    softphoneApiDialog.doCommand(3);
                    break;
                case '4':
                    softphoneApiDialog.doCommand(4);
                    break;
                case '5':
                    softphoneApiDialog.doCommand(5);
                    break;
                case '6':
                    softphoneApiDialog.doCommand(6);
                    break;
                case '7':
                    softphoneApiDialog.doCommand(7);
                    break;
                case '8':
                    softphoneApiDialog.doCommand(8);
                    break;
                case '9':
                    softphoneApiDialog.doCommand(9);
                    break;
                case '*':
                    softphoneApiDialog.doCommand(11);
                    break;
                case '0':
                    softphoneApiDialog.doCommand(10);
                    break;
                case '#':
                    softphoneApiDialog.doCommand(12);
                    break;
                }
    		}
    		// Sent once, after the last digit, only when at least one character survived the
    		// strip.
    		softphoneApiDialog.doCommand(16);
    	}
    }
    
    
    /**
     * Sends the stripped digits as they are, with no access code and no prefix rewriting. A '+'
     * sends nothing.
     */
    static void directDialStr(String str) {
    	String val = str.replaceAll("[^0-9*#+]","");
    	if (val.length() > 0) {
    		for (int i = 0; i < val.length(); i++) {
    			char ch = val.charAt(i);
                switch (ch) {
                case '1':
                    softphoneApiDialog.doCommand(1);
                    break;
                case '2':
                    softphoneApiDialog.doCommand(2);
                    break;
                case '3':
                    softphoneApiDialog.doCommand(3);
                    break;
                case '4':
                    softphoneApiDialog.doCommand(4);
                    break;
                case '5':
                    softphoneApiDialog.doCommand(5);
                    break;
                case '6':
                    softphoneApiDialog.doCommand(6);
                    break;
                case '7':
                    softphoneApiDialog.doCommand(7);
                    break;
                case '8':
                    softphoneApiDialog.doCommand(8);
                    break;
                case '9':
                    softphoneApiDialog.doCommand(9);
                    break;
                case '*':
                    softphoneApiDialog.doCommand(11);
                    break;
                case '0':
                    softphoneApiDialog.doCommand(10);
                    break;
                case '#':
                    softphoneApiDialog.doCommand(12);
                    break;
                }
    		}
    		softphoneApiDialog.doCommand(16);
    	}
    }

    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
		SoftPhoneApplication.bFocusState = hasFocus;
        if ((SoftPhoneApplication.bLog == true) || (SoftPhoneApplication.bLog3 == true)) {
            Time now = new Time(Time.getCurrentTimezone());
            now.setToNow();
            String timeString = now.format("%c");
            DBG_LOG("onWindowFocusChanged  " + timeString + " " + hasFocus);
            Log.e("SoftPhoneActivity", "onWindowFocusChanged  " + timeString + " " + hasFocus);
        }
        if (hasFocus) {
        	SoftPhoneApplication.bFocusAlive = true;
        	
        	
        	//clear any focus notifications when coming back into focus
			NotificationManager nman = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nman != null) {
				// Notification 15 is cancelled only when the incoming-call flag is set. The ringer
				// is restarted with 119 only if the phone is still ringing. Notification 16 is
				// cancelled on every focus gain.
				if (SoftPhoneApplication.bNotifIncomfire == true) {
					if (SoftPhoneApplication.bLog5) Log.e("FIRE", "CANCEL notif4");
					nman.cancel(SoftPhoneApplication.NOTIFICATION_INCOMFIRE_ID);
					SoftPhoneApplication.bNotifIncomfire = false;
					if (SoftPhoneApplication.bRinging) {
						if (SoftPhoneApplication.bLog5) Log.e("FIRE", "bRinging SET restart ringing");
						if (softphoneApiDialog != null) {
			                softphoneApiDialog.doCommand(119);//119 restart ringer
						}
					}
				}
				nman.cancel(SoftPhoneApplication.NOTIFICATION_RESTART_ID);
			}
        	
        	
            if (SoftphoneDialog.bInSettings == true) {
            	if (SoftPhoneApplication.bLog == true) Log.e("SoftPhoneActivity", "return from settings");
            }
            if (SoftphoneDialog.bVoicemailRequest == true) {
            	if (SoftPhoneApplication.bLog == true) Log.e("SoftPhoneActivity", "return from VM request");
            }
            if (mHandler != null) {
                //send message to get status
            	if (timerTask1 != null) {
                    // Removing the task first keeps it from being queued twice when focus returns
                    // repeatedly. It then runs one second after focus comes back.
                    mHandler.removeCallbacks(timerTask1);
                    mHandler.postDelayed(timerTask1, 1000); // status call soon
            	}
            }
			checkBattery();

		}
        else {
			if (mHandler != null) {
				if (timerTask1 != null) {
					// Status polling stops while the window has no focus.
					mHandler.removeCallbacks(timerTask1);
				}
			}
		}
        if (softphoneActDialog != null) {
            // Rebinds the shared dialog to this instance on every focus change, even when focus is
            // lost.
            softphoneActDialog.setDialogActivity(this);
			if (hasFocus) {
				softphoneActDialog.handleStart();
			}

        }
    }

    
    public void breakKeyguard(int wl) {
        if ((SoftPhoneApplication.bLog == true) || (SoftPhoneApplication.bLog3 == true)) {
        	switch (wl) {
        	case noWL:
        		Log.e("SoftPhoneActivity", "breakKeyguard noWL");
                DBG_LOG("breakKeyguard noWL");
        		break;
        	case partialWL:
                Log.e("SoftPhoneActivity", "breakKeyguard partialWL");
                DBG_LOG("breakKeyguard partialWL");
        		break;
        	case fullWL:
        		Log.e("SoftPhoneActivity", "breakKeyguard full");
                DBG_LOG("breakKeyguard full");
        		break;
        	case ringWL:
        		Log.e("SoftPhoneActivity", "breakKeyguard ringWL");
                DBG_LOG("breakKeyguard ringWL");
        		break;
        	case callWL:
        		Log.e("SoftPhoneActivity", "breakKeyguard callWL");
                DBG_LOG("breakKeyguard callWL");
        		break;
    		default:
        		Log.e("SoftPhoneActivity", "breakKeyguard invalid value " + wl);
                DBG_LOG("breakKeyguard invalid value " + wl);
        	}
        }
    	
		// 0, 1 and any unknown level clear all four flags. 2 and 3 set them all. 4 keeps the
		// screen on without turning it on. The keyguard flags are changed only while the device is
		// locked.
		switch (wl) {
		case noWL:
		case partialWL:
		default:
			// Window flags have to be changed on the UI thread, so callers may invoke this from
			// any thread.
			runOnUiThread(new Runnable() {
	            public void run() {
	            	Window window = getWindow();
	        		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
	            	if(keyguardManager.isKeyguardLocked()) {
			            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			            window.clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	            	}
		            window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
					window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	            }
			});
			break;
		case fullWL:
		case ringWL:
			runOnUiThread(new Runnable() {
	            public void run() {
	            	Window window = getWindow();
	        		KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
	            	if(keyguardManager.isKeyguardLocked()) {
	            		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	            	}
		            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


	            }
			});
			break;
		case callWL:
			runOnUiThread(new Runnable() {
	            public void run() {
	            	Window window = getWindow();
					KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
	            	if(keyguardManager.isKeyguardLocked()) {
	            		window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	            		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	            	}

		            window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
					window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	            }
			});
			break;
		}
	}
	

    
    /**
     *
     * decode server id from provisioning code
     *
     */    
    public int SYS_GetServerIdFromProvCode(String str) {
		int i = 0;
		int len = str.length();
		// At least two characters are needed: the first is the key and the rest carry the id.
		// Returns -1 on a short code, -1 on a bad character, and 0 after storing provServerId.
		if (len < 2) {
			Log.e("SoftPhoneActivity", "GetServer: Invalid len - must be at least 2");
			return -1;
		}
		else {
			val = 0;
			// decode server id char
			char serverchar = str.charAt(0);
			// Any nonzero status is returned unchanged. provServerId then keeps its old value, but
			// val may already hold a partial sum.
			int temp = SYS_b32_decode(serverchar);
			if (temp != 0)
			{
				Log.e("SoftPhoneActivity", "GetServer: invalid char in provCode_ServerId");
				return temp;
			}
			int shift = 4;
			// The decoded first character is kept as the key for every later position, so it must
			// be read before the loop.
			rnum = tempVal;
			for (i=0;i<(len-1);i++)
			{
				serverchar = str.charAt(i+1);
				temp = SYS_b32_decode(serverchar);
				if (temp != 0)
				{
					Log.e("SoftPhoneActivity", "GetServer: invalid char in provCode_ServerId");
	                return temp;
				}
				// The key for each position is (i + 4 + first decoded value) % 32. For "BC": B
				// gives 1, so rnum is 1; C gives 2, and 2 ^ ((0 + 4 + 1) % 32) = 2 ^ 5 = 7, so
				// provServerId is 7.
				tempVal ^= (((i + shift + rnum) % 32));
				// Digits are little-endian: the character after the server char weighs 32^0, the
				// next 32^1, and so on. Every weight is a power of two, so the cast from Math.pow
				// is exact.
				val += tempVal * ((long) Math.pow(32, i));
			}
			provServerId = val;

		} //elseif len >=2
		return 0;
	}

	/**
	 * Reports success or failure only through its return value (0, or -1 for a character outside
	 * b32_enc). The decoded value, the table index 0..31, is left in the field tempVal, which
	 * callers read right after the call.
	 */
	int SYS_b32_decode(char machina) {
		int i = 0;
		tempVal = 0;
		while (i<32)
		{
			if (machina == b32_enc[i]) {
				tempVal = i;
				return 0;
			}
			i++;
		}
		Log.e("SoftPhoneActivity", "SYS_b32_decode: Invalid char " + machina);
		return -1; //in case it got to here add an error
	}


	int getProfileThumb(String who) {
		try {
			// The sum of the character codes, skipping spaces, picks the image. For example "Al"
			// gives 65 + 108 = 173, and 173 % 6 = 5, so profile5 is used. A null name throws and
			// falls back to profile1.
			int pronum = getIntPic(who) % rivNum;
			switch (pronum) {
			case 0:
				return R.drawable.profile0;
			case 1:
				return R.drawable.profile1;
			case 2:
				return R.drawable.profile2;
			case 3:
				return R.drawable.profile3;
			case 4:
				return R.drawable.profile4;
			case 5:
				return R.drawable.profile5;
			default:
				return R.drawable.profile6;
			}
		} catch (Exception e) {
			Log.e("SoftPhoneActivity", "exce after photob");
			return R.drawable.profile1;
		}
	}


    private int getIntPic(String who) {
    	int len = who.length();
    	int total = 0;
    	for (int i = 0; i < len; i++) {
    		if (who.charAt(i) != ' ') {
    			total += who.charAt(i);
    		}
    	}
    	return total;
    }
    
    
    /**
     * Check phonenumbers formatting using Google phoneformatter package.
     *
     */
    public String check_formatting(String ss) {
    	String origed = "";
    	String s = "";
    	String codestr = "";
    	String areastr = "";
    
    	// Returns null for null input, and also for input with no dialable characters when a
    	// formatter is set.
    	if (ss == null)
    	    return null;
    	if (aytf != null) {
        	aytf.clear();
        	origed = ss.replaceAll("[^0-9*#+]","");
        	if (origed.length() == 0)
        		return null;
        	// Digits are fed to the formatter one at a time. Only its output after the last digit
        	// is kept.
        	for (int i = 0; i < origed.length(); i++) {
        		char ch = origed.charAt(i);
        		s = aytf.inputDigit(ch);
        	}
    	}
    	else {
    		s = ss;
    	}

    	try {
    		PhoneNumberUtil phnu = PhoneNumberUtil.getInstance();
			PhoneNumberOfflineGeocoder pnog = PhoneNumberOfflineGeocoder.getInstance();

			Phonenumber.PhoneNumber np = phnu.parse(s, Locale.getDefault().getCountry());
			PhoneNumberUtil.PhoneNumberType pt = phnu.getNumberType(np);
			if (pt != PhoneNumberUtil.PhoneNumberType.UNKNOWN) {
				String location= pnog.getDescriptionForValidNumber(np, Locale.getDefault());
				Toast toast = Toast.makeText(this, location, Toast.LENGTH_SHORT);
				toast.show();
			}
    		else {
    			// A number of 5 to 8 characters that did not match a type is checked again with
    			// the national and area prefixes in front.
    			if (s.length() > 4) {
    				if (s.length() < 9) {
    					pt = phnu.getNumberType(phnu.parse(SoftphoneDialog.sNational + SoftphoneDialog.sArea + s, Locale.getDefault().getCountry()));
    					if (pt != PhoneNumberUtil.PhoneNumberType.UNKNOWN) {
    						String location= pnog.getDescriptionForValidNumber(np, Locale.getDefault());
    						Toast toast = Toast.makeText(this, location, Toast.LENGTH_SHORT);
    						toast.show();
    					}
    				}
    			}
    		}
    		if (np.hasCountryCode() && np.hasNationalNumber()) {
	    		String scode = String.valueOf(np.getCountryCode());
	    		int space1 = s.indexOf(' ');
	    		int space2 = -1;
	    		if (space1 != -1)
	    			space2 = s.indexOf(' ', space1 + 1);
	    		int space3 = -1;
	    		if (space2 != -1)
	    			space3 = s.indexOf(' ', space2 + 1);

	    		if (space1 != -1) codestr += s.substring(0, space1);
	    		if (space2 != -1) areastr = s.substring(space1 + 1, space2);
	    		int findstart;
	    		int findend;
	    		// Brackets go around the group after the one that holds the country code. "+44 20
	    		// 7946 0000" becomes "+44(20)7946 0000". When no group holds it, the first group
	    		// is wrapped: "020 7946 0000" becomes "(020)7946 0000".
	    		if (codestr.contains(scode)) {
	    			findstart = space1;
	    			findend = space2;
	    		}
	    		else {
	    			if (areastr.contains(scode)){
						findstart = space2;
						findend = space3;
	    			}
	    			else
	    			{
	    				findstart = 0;
	    				findend = space1;
	    			}
	    		}
	    		if (findstart != -1) {
	    			if (findend != -1) {
	    				if (findstart == 0) {
	    					// The closing bracket is inserted first, so the index of the opening
	    					// bracket is not shifted.
	    					s = s.substring(0, findend) + ")" + s.substring(findend + 1);
	    					s = "(" + s;
	    				}
	    				else {
	    					s = s.substring(0, findend) + ")" + s.substring(findend + 1);
	    					s = s.substring(0, findstart) + "(" + s.substring(findstart + 1);
	    				}
	    			}
	    		}
    		}
    	} catch (NumberParseException npe) {
    		// On a parse failure the formatter output is returned without brackets.
    		Log.d("SoftPhoneActivity", "No parse " + s);
    	}
    	return s;
    }
    
    
    public void rejectRing() {
        if (softphoneApiDialog != null) {
            softphoneApiDialog.doCommand(18);
        }
    }
    
    public void restartStream() {
        if (softphoneApiDialog != null) {
            softphoneApiDialog.doCommand(118);//118 restart streaming
        }
    }



	public void checkBattery() {
		// Everything below needs API 29+. This includes isBackgroundRestricted and the
		// battery-optimisation query.
		if (Build.VERSION.SDK_INT <= 28) {
			//battery checks only on API 29+
			return;
		}
		if (SoftPhoneActivity.iConnectionState != SoftPhoneApplication.cREGISTERED) {
			return;
		}
		PowerManager battOpsPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		if (battOpsPowerManager != null) {
			// Either an active optimisation or the stored batt2Chk flag switches to the battery
			// screen and stops all further checks.
			if (battOpsPowerManager.isIgnoringBatteryOptimizations(getPackageName()) == false
					|| SoftPhoneApplication.getAppContext().getBatt2Chk()) {
				Log.e("BATT", "Battery Optimisation");
				changeDisplay(R.layout.batteryops);
				return;
			}
			if (SoftPhoneApplication.bPauseConnection) {
				SoftPhoneApplication.bPauseConnection = false;
				changeDisplay(-1);
			}
		}

		if (apps != null) {
			if (apps.GetAllStates(-1, 0) == false)
				return;
			
		}
		// Checked again because GetAllStates may have been called in between.
		if (iConnectionState != SoftPhoneApplication.cREGISTERED)
			return;
		
		int resCounter = SoftPhoneApplication.getAppContext().getResCounter();
		
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			// Of the three warnings, only one is raised per call, in this priority. Only the
			// background-restriction dialog appears on every call.
			if (activityManager.isBackgroundRestricted()) {
				// Battery Optimisation/Background process restriction
				Log.e("BATT", "BATT - BackgroundRestricted");
				if (softphoneActDialog != null)
					softphoneActDialog.DBG_LOG("BATT - BackgroundRestricted");

				// Add the buttons
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				String myQuit = app.getString(R.string.sayYes);
				String myBatt = app.getString(R.string.sayNo);
				builder.setMessage(app.getString(R.string.askBackground));
				builder.setTitle(app.getString(R.string.Background));
				builder.setPositiveButton(myQuit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent intent = new Intent();
							intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
							Uri uri = Uri.parse("package:" + getPackageName());
							intent.setData(uri);
							startActivityForResult(intent, 0);
						} catch (Exception e) {
						}
					}
				});
				builder.setNegativeButton(myBatt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//resume
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();

			} else if (checkBackgroundDataRestricted()) {
				// Background Data setting
				Log.e("BATT", "BATT - checkBackgroundRestricted");
				if (softphoneActDialog != null)
					softphoneActDialog.DBG_LOG("BATT - checkBackgroundRestricted");

				// Shown when resCounter is 10, 30, 50 and so on, which is once every 20 calls.
				if (resCounter % 20 == 10) {
					// Add the buttons
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					String myQuit = app.getString(R.string.sayYes);
					String myBatt = app.getString(R.string.sayNo);
					builder.setMessage(app.getString(R.string.askBackgroundData));
					builder.setTitle(app.getString(R.string.BackgroundData));
					builder.setPositiveButton(myQuit, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								Intent intent = new Intent();
								intent.setAction("android.settings.IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS");
								Uri uri = Uri.parse("package:" + getPackageName());
								intent.setData(uri);
								startActivityForResult(intent, 0);
							} catch (Exception e) {
							}

						}
					});
					builder.setNegativeButton(myBatt, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//resume
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();

				}
			} else if (SoftPhoneApplication.gsmSimState() == TelephonyManager.SIM_STATE_ABSENT) {
				// No sim card
				if (softphoneActDialog != null)
					softphoneActDialog.DBG_LOG("SIMCARD missing");

				if (resCounter % 20 == 10) {
					// Add the buttons
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(app.getString(R.string.askSimcard));
					builder.setTitle(app.getString(R.string.Simcard));
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//resume
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			}

			// The counter advances on every call that gets this far, whether or not a dialog is
			// shown. It wraps from 1000 back to 1, and the next dialog then comes at 10.
			resCounter++;
			if (resCounter == 1000)
				resCounter = 1;
			
			SoftPhoneApplication.getAppContext().setResCounter(resCounter);
		} //activity manager

	}

    public boolean checkBackgroundDataRestricted() {
		ConnectivityManager cmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cmgr == null) {
			return false;
		}
		else {
			// Before API 24 the status cannot be queried, so data is reported as unrestricted.
			if (Build.VERSION.SDK_INT >= 24) {
				return cmgr.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED; //background data restricted
			}
		}
    	return false;
    }


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	public void flagChatActivity()
	{
		if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog8)
		{
			Log.e("SoftPhoneActivity","flagChatActivity " + SoftPhoneApplication.bChatActive + " " + SoftPhoneApplication.bMsgActive);
			DBG_LOG("flagChatActivity");
		}

		// An active messages screen takes precedence over the chat screen.
		if(SoftPhoneApplication.bMsgActive)
		{
			Intent intent = new Intent(SoftPhoneApplication.getAppContext(), StyledMessagesActivity.class);
			intent.setAction(Intent.ACTION_SEND);
			// CLEAR_TOP with SINGLE_TOP brings an existing instance to the front and hands it this
			// intent, instead of stacking a new copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		else
		{
			if(SoftPhoneApplication.bChatActive)
			{
				Intent intent = new Intent(SoftPhoneApplication.getAppContext(), ChatActivity.class);
				intent.setAction(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
			}
		}
	}

	public void flagChatTyping(String sDev, String sName, String sText)
	{
		Log.e("SoftPhoneActivity","flagChatTyping " + sDev + " " + sText);
		DBG_LOG("flagChatTyping " + sDev + " " + sText);

		if(SoftPhoneApplication.bMsgActive)
		{
			Intent intent = new Intent(SoftPhoneApplication.getAppContext(), StyledMessagesActivity.class);
			intent.setAction(Intent.ACTION_SEND);
			// Without CLEAR_TOP, an existing instance is reused only if it is already on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			intent.putExtra("sDev",sDev);
			intent.putExtra("sName",sName);
			// String.valueOf passes a null text on as the string "null" rather than null.
			intent.putExtra("sText",String.valueOf(sText));
			startActivity(intent);
		}
		else
		if(SoftPhoneApplication.bChatActive)
		{
		}
	}

	private class TimerTask21 extends TimerTask {

		@Override
		public void run() {
			// Clearing the static reference lets TimerTask20 arm this 5 s window again.
			SoftPhoneActivity.timerTask21 = null;
		}
	}

	private class TimerTask12 extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					boolean bUpdate = false;
					if( apps != null )
					{
						int app;
						// Drains every app that CheckVerify reports, until it returns -1,
						// resetting each one to state 0.
						while( (app = apps.CheckVerify() ) != -1 )
						{
							if(SoftPhoneApplication.bLog || SoftPhoneApplication.bLog3)
							{
								Log.e("SoftPhoneActivity","CheckVerify app " + app);
								DBG_LOG("CheckVerify app " + app);
							}

							// Leave the app of an active call alone
							if( ! SoftphoneDialog.bCallActive || (app != SoftphoneDialog.iCurrentApp) )
							{
								apps.SetState(app,0);
								bUpdate = true;
							}
						}

						if( bUpdate )
						{
							// Redraws only when GetAllStates(-1,0) holds and some display has
							// already been shown. The keypad layout is left as it is.
							if( apps.GetAllStates(-1,0) && (iLastDisplay != -1) )
							{
								apps.SetDisplayUpdate(SoftphoneDialog.iCurrentApp, true);

								if( iLastDisplay != R.layout.phone_keypada )
									changeDisplay(-1);
							}


							// timerTask1 is rescheduled only if it exists, 500 ms after a state
							// change.
							if( mHandler != null && timerTask1 != null ) {
								mHandler.removeCallbacks(timerTask1);
								mHandler.postDelayed(timerTask1, 500);
							}
						}
					}
				}
			});

		}
	}


	// Waits for the PBX connection before starting voicemail or chat at startup
	private class TimerTask8 extends TimerTask {
		public void run() {
			// Voicemail startup takes precedence and cancels any pending startup chat. Each count
			// is one 500 ms retry, so a count of 20 waits about 10 s for the PBX connection.
			if( iStartupVoicemail > 0 )
			{
				SoftPhoneApplication.iStartupChat = 0;

				if( ! SoftphoneDialog.bPbxSocketConnected || SoftPhoneApplication.bCheckGroups )
				{
					// When the count reaches zero, waiting stops. A display already shown is reset
					// and redrawn by timerTask4 after 120 ms.
					iStartupVoicemail--;
					if( iStartupVoicemail > 0 )
					{
						if( mHandler != null && timerTask8 != null )
						{
							mHandler.removeCallbacks(timerTask8);
							mHandler.postDelayed(timerTask8, 500L);
						}
					}
					else
					{
						if( iLastDisplay != -1 )
						{
							iLastDisplay = -1;
							if( mHandler != null && timerTask4 != null )
							{
								mHandler.removeCallbacks(timerTask4);
								mHandler.postDelayed(timerTask4, 120L);
							}
						}
					}
				}
				else
				{
					iStartupVoicemail = 0;

					runOnUiThread(new Runnable() {
						public void run() {
							String name = "1233";
							makeCall(name);
						}
					});
				}
			}
			else
			{
				if( SoftPhoneApplication.iStartupChat > 0 )
				{
					// Keeps waiting while the PBX socket is down, chat is unsupported, or chat is
					// still loading.
					if( ! SoftphoneDialog.bPbxSocketConnected || ! SoftPhoneApplication.bChatSupport || SoftphoneDialog.bLoadChat )
					{
						SoftPhoneApplication.iStartupChat--;
						if( SoftPhoneApplication.iStartupChat > 0 )
						{
							ProgressBar pBar = null;
							// Only pager positions 0 to 3 have a progress bar. Any other position
							// leaves pBar null and nothing is shown.
							switch( iPagerPrimaryPosition )
							{
								case 0:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar0);
									break;
								case 1:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar1);
									break;
								case 2:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar2);
									break;
								case 3:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar3);
									break;
							}

							if( pBar != null )
								pBar.setVisibility(View.VISIBLE);

							if( mHandler != null && timerTask8 != null )
							{
								mHandler.removeCallbacks(timerTask8);
								mHandler.postDelayed(timerTask8, 500L);
							}
						}
						else
						{
							if( iLastDisplay != -1 )
							{
								iLastDisplay = -1;
								if( mHandler != null && timerTask4 != null )
								{
									mHandler.removeCallbacks(timerTask4);
									mHandler.postDelayed(timerTask4, 120L);
								}
							}

							ProgressBar pBar = null;
							switch( iPagerPrimaryPosition )
							{
								case 0:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar0);
									break;
								case 1:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar1);
									break;
								case 2:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar2);
									break;
								case 3:
									pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar3);
									break;
							}

							if( pBar != null )
								pBar.setVisibility(View.GONE);
						}
					}
					else
					{
						SoftPhoneApplication.iStartupChat = 0;
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								if(SoftphoneDialog.mAudioManager != null ) {
									if (SoftphoneDialog.mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
										// Worked example: a ring volume of 5 out of a maximum of 7
										// gives 70*5/7 = 50 in integer math. When the ring stream
										// is at 0, volume is 0 and no tone generator is created.
										int volume = 70 * SoftphoneDialog.mAudioManager.getStreamVolume(AudioManager.STREAM_RING) / SoftphoneDialog.mAudioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
										if (SoftphoneDialog.mToneGen == null && volume > 0)
											SoftphoneDialog.mToneGen = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, volume);
									} else {
										if (SoftphoneDialog.mToneGen != null) {
											SoftphoneDialog.mToneGen.release();
											SoftphoneDialog.mToneGen = null;
										}
									}
								}

								// Set before ChatActivity opens, so that flagChatActivity routes
								// later events to it.
								SoftPhoneApplication.bChatActive = true;

								ProgressBar pBar = null;
								switch( iPagerPrimaryPosition )
								{
									case 0:
										pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar0);
										break;
									case 1:
										pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar1);
										break;
									case 2:
										pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar2);
										break;
									case 3:
										pBar = (ProgressBar) softphoneActivity.findViewById(R.id.progressBar3);
										break;
								}

								if( pBar != null )
									pBar.setVisibility(View.GONE);

								Intent intent = new Intent(context, ChatActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivityForResult(intent, DO_CHAT);
							}
						});
					}
				}
			}
		}
	}

	//
	//	Break keyguard, release wake locks, stop the phone service and finish
	//
	private class TimerTask2 extends TimerTask {
		public void run() {
			breakKeyguard(noWL);

			if( SoftPhoneApplication.powerWl != null )
			{
				try
				{
					SoftPhoneApplication.powerWl.release();
				}
				catch (Throwable th)
				{
					Log.e("SoftPhoneActivity","Release powerup wakelock exception");
					DBG_LOG("Release powerup wakelock exception");
				}

				SoftPhoneApplication.powerWl = null;

				if( SoftPhoneApplication.bLog )
				{
					Log.e("SoftPhoneActivity", Build.MANUFACTURER + " (" + Build.MODEL + ")");
					DBG_LOG(Build.MANUFACTURER + " (" + Build.MODEL + ")");

					Log.e("SoftPhoneActivity","Release powerWl timer 2");
					DBG_LOG("Release powerWl timer 2");
				}
			}

			if( wakeWl!=null )
			{
				try
				{
					wakeWl.release();
				}
				catch (Throwable th)
				{
					Log.e("SoftPhoneActivity","Release wakelock exception");
					DBG_LOG("Release wakelock exception");
				}

				wakeWl=null;

				if( SoftPhoneApplication.bLog )
				{
					Log.e("SoftPhoneActivity","Release wakelock timer 2");
					DBG_LOG("Release wakelock timer 2");
				}
			}


			if( wake2Wl!=null )
			{
				try
				{
					wake2Wl.release();
				}
				catch (Throwable th)
				{
					Log.e("SoftPhoneActivity","Release wakelock2 exception");
					DBG_LOG("Release wakelock2 exception");
				}

				wake2Wl=null;

				if( SoftPhoneApplication.bLog )
				{
					Log.e("SoftPhoneActivity","Release wakelock2 timer 2");
					DBG_LOG("Release wakelock2 timer 2");
				}
			}

			// The phone service is stopped only after the wake locks are released.
			SoftPhoneApplication.getAppContext().stopPhoneService();

			// The WebView is held in a static field, so it is destroyed and nulled here rather
			// than left to outlive the activity.
			if( myWebView != null )
			{
				myWebView.clearSslPreferences();
				myWebView.clearCache(false);
				myWebView.removeAllViews();
				myWebView.destroy();
				myWebView = null;
			}


			try {
				// finish() runs after a 500 ms pause. An interrupt is only printed and the
				// activity still finishes.
				Thread.sleep(500);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}


			finish();
		}
	}

    /**
     * Posted through mHandler and rescheduled by itself. The work is wrapped in runOnUiThread
     * because it touches views and shows a dialog.
     */
    private class TimerTask11 extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reset on every run, including the 300 ms retries below.
                    SoftphoneDialog.iHeartBeatCount = 15;
                    // While settings or groups are still being checked, retry every 300 ms.
                    // Nothing else is done until both flags are false.
                    if (SoftPhoneApplication.bCheckSettings || SoftPhoneApplication.bCheckGroups) {
                        if (mHandler != null && timerTask11 != null) {
                            mHandler.removeCallbacks(timerTask11);
                            mHandler.postDelayed(timerTask11, 300);
                        }
                        return;
                    }

                    ProgressBar progressBar = null;
                    // Only pages 0 to 3 have a progress bar; on any other position nothing is
                    // hidden.
                    switch (iPagerPrimaryPosition) {
                        case 0:
                            progressBar = softphoneActivity.findViewById(R.id.progressBar0);
                            break;
                        case 1:
                            progressBar = softphoneActivity.findViewById(R.id.progressBar1);
                            break;
                        case 2:
                            progressBar = softphoneActivity.findViewById(R.id.progressBar2);
                            break;
                        case 3:
                            progressBar = softphoneActivity.findViewById(R.id.progressBar3);
                            break;
                        default:
                            progressBar = null;
                            break;
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }

                    if (SoftphoneDialog.bDublineGroupMode) {
                        Intent intent = new Intent(context, PrefActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, GET_SETTINGS);
                        return;
                    }

                    // With no group data or no leaders, group mode is cleared and the preferences
                    // screen opens directly, without the choice dialog.
                    if (grpdevices == null || grpDevices.getNumLeaders() == 0) {
                        SoftphoneDialog.sGroupModeNumber = null;
                        SoftphoneDialog.sGroupModeIdx = null;
                        Intent intent = new Intent(context, PrefActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, GET_SETTINGS);
                        return;
                    }

                    // Item 0 is always the user's own name. Items 1..n are the leaders in the
                    // order they appear in grpdevices, and onClick relies on that order.
                    List<String> list = new ArrayList<>();
                    list.add(SoftPhoneApplication.sMyName);
                    for (int i = 0; i < grpdevices.size(); i++) {
                        grpDevices g = grpdevices.get(i);
                        if (g.getLeader()) {
                            list.add(g.getName());
                        }
                    }

                    final String[] sopts = new String[list.size()];
                    list.toArray(sopts);

                    AlertDialog.Builder dlg = new AlertDialog.Builder(softphoneActivity);
                    dlg.setTitle(SoftPhoneApplication.getAppContext().getString(R.string.sOption));
                    dlg.setItems(sopts, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Picking item 0 clears group mode. Any other item maps to the
                            // which-th leader. For example, which == 2 selects the second device
                            // with getLeader() true. This assumes grpdevices has not changed since
                            // the list was built.
                            if (which != 0) {
                                // find the device of the chosen leader (items after the first are leaders in order)
                                int iii = 0;
                                int iLeader = 1;
                                for (; iii < grpdevices.size(); iii++) {
                                    if (grpdevices.get(iii).getLeader()) {
                                        if (iLeader == which) {
                                            break;
                                        }
                                        iLeader++;
                                    }
                                }
                                grpDevices g = grpdevices.get(iii);
                                SoftphoneDialog.sGroupModeNumber = g.getNumber();
                                SoftphoneDialog.sGroupModeIdx = g.getIdx();
                            } else {
                                SoftphoneDialog.sGroupModeNumber = null;
                                SoftphoneDialog.sGroupModeIdx = null;
                            }
                            // All three paths open PrefActivity with request code 101.
                            Intent intent = new Intent(context, PrefActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, GET_SETTINGS);
                        }
                    });
                    dlg.show();
                }
            });
        }
    }

    class MyJavaScriptInterface {
        @JavascriptInterface
        public void showHTML(String html) {
            // Without a session URL, the page is read for a generator value. This is the text
            // between the first id="data"> and the next </div>.
            if (sessionUrl == null) {
                int iIdx = html.indexOf("id=\"data\">");
                if (iIdx == -1) {
                    return;
                }
                // 10 is the length of the marker id="data">. For example, a marker at index 100
                // gives iStart 110.
                int iStart = iIdx + 10;
                int iEnd = html.indexOf("</div>", iStart);
                if (iEnd == -1) {
                    return;
                }

                // A value is accepted only if it is longer than 20 characters. With iStart 110,
                // iEnd must exceed 130. Shorter values leave the state unchanged.
                if (iEnd > iStart + 20) {
                    sGenerator = html.substring(iStart, iEnd);
                    iConnectionState = SoftPhoneApplication.cREGISTERED_WAITING;
                }
                return;
            }

            // Every line containing "app-action" repeats the steps below, because the loop does
            // not stop at the first match.
            String[] hs = html.split("\\n");
            for (int i = 0; i < hs.length; i++) {
                if (!hs[i].contains("app-action")) {
                    continue;
                }

                if (app != null) {
                    app.setIpAddr1(SoftphoneDialog.sUrl);
                    app.setRegName(SoftphoneDialog.sUser);
                    app.setRegPin(SoftphoneDialog.sPin);
                    app.setPbxName2("");
                    bWebView = false;

                    // State 4 means credentials are stored but permissions are not yet confirmed.
                    // State 5 is reached only when all three permissions are granted.
                    iConnectionState = SoftPhoneApplication.cPERMISSION;

                    int iMyPermission;
                    // Permissions are checked one at a time, and only the first missing one is
                    // requested. The request code tells which it was: 1005 for contacts, 1006 for
                    // audio, 1007 for phone state.
                    int iMyPermissionRequestCode = 1005;
                    iMyPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS);
                    if (iMyPermission == PackageManager.PERMISSION_GRANTED) {
                        iMyPermissionRequestCode = 1006;
                        iMyPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
                        if (iMyPermission == PackageManager.PERMISSION_GRANTED) {
                            iMyPermissionRequestCode = 1007;
                            iMyPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
                            if (iMyPermission == PackageManager.PERMISSION_GRANTED) {
                                iConnectionState = SoftPhoneApplication.cREGISTERED;
                                changeDisplay(-1);

                                if (SoftPhoneApplication.telephonyManager != null) {
                                    int i1 = SoftPhoneApplication.telephonyManager.getCallState();
                                    // Maps the system call state to 1 for off-hook, 2 for ringing,
                                    // and 0 for idle or any other value.
                                    switch (i1) {
                                        case TelephonyManager.CALL_STATE_OFFHOOK:
                                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_OFF_HOOK;
                                            break;
                                        case TelephonyManager.CALL_STATE_RINGING:
                                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_RINGING;
                                            break;
                                        case TelephonyManager.CALL_STATE_IDLE:
                                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
                                            break;
                                        default:
                                            SoftPhoneApplication.callState = SoftPhoneApplication.GSM_IDLE;
                                            break;
                                    }
                                    SoftPhoneApplication.simState = SoftPhoneApplication.telephonyManager.getSimState();
                                }
                            } else {
                                ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, iMyPermissionRequestCode);
                            }
                        } else {
                            ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.RECORD_AUDIO}, iMyPermissionRequestCode);
                        }
                    } else {
                        ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_CONTACTS}, iMyPermissionRequestCode);
                    }
                }
            }
        }
    }

}
