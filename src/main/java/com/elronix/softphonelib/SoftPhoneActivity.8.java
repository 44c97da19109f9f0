package com.elronix.softphonelib;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

/**
 * Main screen of the softphone. It holds the pairing form, the dial keypad, the tabbed lists, and
 * the provisioning request.
 */
public class SoftPhoneActivity extends AppCompatActivity implements
        GestureDetector.OnGestureListener, SensorEventListener,
        View.OnClickListener, View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    public static int iPagerPrimaryPosition;
    public static boolean bSearchCon = false;
    public static boolean bSearchUse = false;
    // App version

    private static int vcode = 3333;

    // State of connection
    public static int iConnectionState = 0;

    /**
     * Static reference to the current activity, used as the context for permission checks and
     * requests.
     */
    public static SoftPhoneActivity softphoneActivity = null;

    private SoftPhoneApplication app;

    private static boolean bWebView = false;

    RequestQueue ReqQueue;

    String reqURL;

    public static Toolbar myToolbar = null;

    // Animations
    Animation scaleUp,  slideDown, slideSide;

    // Adapter for TAB views
    static ViewPagerAdapter vAdapter;
    static ViewPager vPager;
    static SlidingTabLayout tabs;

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
                        iConnectionState = 4;
                        if (ContextCompat.checkSelfPermission(softphoneActivity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_CONTACTS}, 1005);
                        } else if (ContextCompat.checkSelfPermission(softphoneActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.RECORD_AUDIO}, 1006);
                        } else if (ContextCompat.checkSelfPermission(softphoneActivity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(softphoneActivity, new String[]{Manifest.permission.READ_PHONE_STATE}, 1007);
                        } else {
                            iConnectionState = 5;
                            changeDisplay(-1);
                            if (SoftPhoneApplication.telephonyManager != null) {
                                int cseState = SoftPhoneApplication.telephonyManager.getCallState();
                                // Maps the platform call state to the app's codes: 0 idle, 1
                                // off-hook, 2 ringing. Any other value counts as idle.
                                if (cseState == TelephonyManager.CALL_STATE_IDLE)
                                    SoftPhoneApplication.callState = 0;
                                else if (cseState == TelephonyManager.CALL_STATE_OFFHOOK)
                                    SoftPhoneApplication.callState = 1;
                                else if (cseState == TelephonyManager.CALL_STATE_RINGING)
                                    SoftPhoneApplication.callState = 2;
                                else
                                    SoftPhoneApplication.callState = 0;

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
}
