package com.elronix.softphonelib;

import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.text.format.Time;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import dialog.SoftphoneDialog;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity
        implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener, View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    public static int iConnectionState = 0;
    public static boolean bForeground = false;
    public static boolean bNormalExit = false;
    public static String sessionUrl = null;
    public static SoftPhoneActivity softphoneActivity = null;
    public static Toolbar myToolbar = null;
    public static int iLastView = -1;
    public static Handler mHandler = null;
    public static boolean bStartupRecents = false;
    public static int iStartupVoicemail = 0;
    public static TimerTask timerTask8 = null;
    public static PowerManager.WakeLock wakeWl = null;
    public static PowerManager.WakeLock wake2Wl = null;
    public static int wakeWlType = 0;
    public static int wakeWlCount = 5;
    private static WebView myWebView = null;
    private static EditText mSearchEt = null;
    static SoftphoneDialog softphoneActDialog = null;
    private SensorManager mSensorManager;
    private Sensor mProximity;
    private boolean screenOn;
    public static int iPagerPrimaryPosition = 0;
    static ViewPager vPager = null;
    static private SpeedDialHelper dbHelper = null;
    static PowerManager pm = null;

    private String[] wakeString = { "noWL",
            "partialWL",
            "full",
            "ringWL",
            "callWL" };

    public void wakeWl_acquire(int type) {
        if ( (SoftPhoneApplication.bLog) || (SoftPhoneApplication.bLog3) ) {
            switch (type) {
            case 0:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire noWL");
                    DBG_LOG("wakeWl_acquire noWL");
                    break;
                case 1:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire partialWL");
                    DBG_LOG("wakeWl_acquire partialWL");
                    break;
                case 2:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire full");
                    DBG_LOG("wakeWl_acquire full");
                    break;
                case 3:
                    Log.e("SoftPhoneActivity", "wakeWl_acquire ringWL");
                    DBG_LOG("wakeWl_acquire ringWL");
                    break;
                case 4:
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
                case 1:
                    wakeWlCount = 6;
                    breakKeyguard(1);
                    break;
                case 2:
                    wakeWlCount = 10;
                    breakKeyguard(2);
                    break;
                case 3:
                    wakeWlCount = 0;
                    breakKeyguard(3);
                    break;
                case 4:
                    wakeWlCount = 0;
                    breakKeyguard(4);
                    break;
                default:
                    Log.e("SoftPhoneActivity", "Error: invalid wakelock type " + type);
            }

            return;
        }

        // set cleanup to first lock
        if (wakeWl != null) {
            if (wakeWlType < type) {
                if (wakeWlType < 4) {  // callWL is not replaced here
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
                case 1:
                    breakKeyguard(1);
                    wakeWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "amiba:part");
                    wakeWl.acquire();
                    wakeWlType = 1;
                    wakeWlCount = 6;
                    break;
                case 2:
                    breakKeyguard(2);
                    wakeWl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "amiba:full");
                    wakeWl.acquire();
                    wakeWlType = 2;
                    wakeWlCount = 10;
                    break;
                case 3:
                    breakKeyguard(3);
                    wakeWl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE, "amiba:wake1");
                    wakeWl.acquire();
                    wakeWlType = 3;
                    wakeWlCount = 0;

                    break;
                case 4:
                    if (wake2Wl == null) {      // proximity lock turns the screen off while near
						wake2Wl = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "amiba:wake2");
						wake2Wl.acquire();
                    }
                    breakKeyguard(4);

                    wakeWl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK |
                            PowerManager.ON_AFTER_RELEASE, "amiba:wake1");
                    wakeWl.acquire();
                    wakeWlType = 4;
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
                    vPager.setCurrentItem(1);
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
        nm.cancel(11);
        if (bNormalExit) {
            nm.cancel(12);
            nm.cancel(13);
            nm.cancel(17);
        }

        softphoneActivity = null;
        myToolbar = null;
        myWebView = null;
        mSearchEt = null;
        SoftPhoneApplication.setActivity(null);

        super.onDestroy();

        System.runFinalizersOnExit(true);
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
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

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
            iConnectionState = 2;                                       // fake as connectionState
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
}
