package com.elronix.softphonelib;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.google.i18n.phonenumbers.AsYouTypeFormatter;

import dialog.SoftphoneDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.util.ArrayList;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = "SoftPhoneActivity";
    private static boolean bAccountSettingActive = false;
    private static boolean bKeyboardOpened = false;
    private static boolean bRefreshPosition = false;
    private static boolean bWebView = false;

    public static boolean bStartupRecents = false;
    public static boolean bRecentAdapterCleared = true;

    public static boolean bSamsung = false;

    public static boolean bSearchCon = false;
    public static boolean bSearchUse = false;
    public static String sContactLookupKey;
    public static String sFavouriteLookupKey;
    public static String sUsersLookupKey;
    public static String sRecentLookupKey;

    static ViewPager vPager;
    static ViewPagerAdapter vAdapter;
    static SlidingTabLayout tabs;

    /**
     * Tab indexes 0 to 3. iPagerPrimaryPosition starts at 0, which is FAVOURITES_TAB.
     */
    public static final int FAVOURITES_TAB = 0,
            RECENTS_TAB = 1,
            CONTACTS_TAB = 2,
            USERS_TAB = 3;

    public static int iLastDisplay = -1;
    public static int iLastView = -1;
    public static int iPagerPrimaryPosition = 0;

    // Search editor
    private static EditText mSearchEt = null;

    private static String lastNumber;
    private static String lastUri;

    private static String lastLocalContactName;
    private static RoundedImageView lastRiv = null;

    public static final int fullWLtime = 10,
            powerWLtime = 5,
            partialWLtime = 6,
            callWLtime = 20;

    public static int toast1Count = 3;

    private static int iInstances = 0;

    public static boolean bLoudspeaker = false;

    public static boolean bForeground = false;

    public static boolean bNormalExit = false;

    public static boolean bCheckDelete = false;

    public static boolean bShowReconnecting = false;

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

    public static int rivNum = 6;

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

    static boolean btv5a,
    btv5b,
    btv6a;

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
    Animation slideSide;
    Animation scaleUp;

    private SensorManager mSensorManager;
    private Sensor mProximity;

    long lTime0;

    private static SpeedDialHelper dbHelper;
    private static SQLiteDatabase database;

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
    public static int memoryLimit = 148;

    public static String sDialStr;

    public AsYouTypeFormatter aytf = null;

    boolean slidePermission = false;
    boolean firstCheck = false;

    final int CMD_MSG_UPDATE_LCD = 18;
    final int CMD_MSG_UPDATE_LED_CADENCE = 33;

    private int scrollState = 1;
    private boolean screenOn = true;
    private SoftPhoneApplication app = null;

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
    private static TimerTask timerTask2,
    timerTask5,
    timerTask7,
    timerTask9;

    public static android.os.Handler mHandler;
    public static int displayHeight;
    public static PowerManager.WakeLock wakeWl = null,
    wake2Wl = null;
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
    public static String linestr2a = "...", linestr2b = "";
    /**
     * Indexed by the wake lock type constants above, so the order must stay noWL, partialWL,
     * fullWL, ringWL, callWL to match values 0 to 4.
     */
    private String[] wakeString = { "noWL", "partialWL", "fullWL", "ringWL", "callWL" };

    private static int vcode = 3333;

    RequestQueue ReqQueue = null;
    String reqURL = null, reqDom = null, altReqURL = null, altReqPair = null;

    /**
     * Each entry pairs a byte code, as the first element, with the character it stands for, as the
     * second. Codes not listed have no entry here.
     */
    int[][] ST7066_0B_to_UTF8 = { { 0x81, (int) 'ü' }, { 0x82, (int) 'é' }, { 0x83, (int) 'â' }, { 0x84, (int) 'ä' }, { 0x85, (int) 'à' }, { 0x86, (int) 'å' },
            { 0x88, (int) 'ê' }, { 0x89, (int) 'ë' }, { 0x8a, (int) 'è' }, { 0x8b, (int) 'ï' }, { 0x8c, (int) 'î' }, { 0x8d, (int) 'ì' }, { 0x8e, (int) 'Ä' }, { 0x8f, (int) 'Å' },
            { 0x90, (int) 'É' }, { 0x91, (int) 'æ' }, { 0x92, (int) 'Æ' }, { 0x93, (int) 'ô' }, { 0x94, (int) 'ö' }, { 0x95, (int) 'ò' }, { 0x96, (int) 'û' }, { 0x97, (int) 'ù' },
            { 0x98, (int) 'ÿ' }, { 0x99, (int) 'Ö' }, { 0x9a, (int) 'Ü' }, { 0x9b, (int) 'ñ' }, { 0x9c, (int) 'Ñ' }, { 0xa0, (int) 'á' }, { 0xa1, (int) 'í' }, { 0xa2, (int) 'ó' },
            { 0xa3, (int) 'ú' }, { 0xaa, (int) 'Ã' }, { 0xab, (int) 'ã' }, { 0xac, (int) 'Õ' }, { 0xad, (int) 'õ' }, { 0xae, (int) 'Ø' }, { 0xaf, (int) 'ø' }, { 0xb2, (int) '°' }, { 0xe0, (int) 'ß' } };

    static char[] b32_enc = { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '2', '3', '4', '5', '6', '7',
            '8', '9' };

    /**
     * Must stay declared before dialledDigitDynamicSize. Static fields are set up in textual
     * order, and moving this line below would leave the dynamic size null.
     */
    static Float dialledDigitOriginalSize = 34.0f;
    /**
     * Starts equal to the original size (34.0f) and is the copy meant to vary.
     */
    static Float dialledDigitDynamicSize = SoftPhoneActivity.dialledDigitOriginalSize;

    static SoftphoneDialog softphoneActDialog = null;
    static SoftphoneApi softphoneApiDialog;

    public long val = 0L;
    public long tempVal = 0L;
    public long rnum = 0L;
    public long provServerId = 0L;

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

}
