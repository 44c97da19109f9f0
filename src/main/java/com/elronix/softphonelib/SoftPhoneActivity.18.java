package com.elronix.softphonelib;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity
        implements GestureDetector.OnGestureListener, SensorEventListener, View.OnClickListener,
        View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    private static boolean bWebView = false;

    public static Handler mHandler = null;
    public static int iPagerPrimaryPosition = 0;
    static ViewPagerAdapter vAdapter = null;

    public static String sGenerator = null;
    public static int iConnectionState = 0;
    public static String sessionUrl = null;
    public static ArrayList<grpDevices> grpdevices = null;
    public static SoftPhoneActivity softphoneActivity = null;

    private SoftPhoneApplication app = null;

    private Context context = null;

    public static TimerTask timerTask11 = null;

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
                        startActivityForResult(intent, 101);
                        return;
                    }

                    // With no group data or no leaders, group mode is cleared and the preferences
                    // screen opens directly, without the choice dialog.
                    if (grpdevices == null || grpDevices.getNumLeaders() == 0) {
                        SoftphoneDialog.sGroupModeNumber = null;
                        SoftphoneDialog.sGroupModeIdx = null;
                        Intent intent = new Intent(context, PrefActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 101);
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
                            startActivityForResult(intent, 101);
                        }
                    });
                    dlg.show();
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
    private class TimerTask1 extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doDisplay(true);
                    if (SoftphoneDialog.bUsersChange) {
                        if (vAdapter != null) {
                            // The flag is cleared only when an adapter exists. If the adapter is
                            // not created yet, the change is kept for a later run.
                            SoftphoneDialog.bUsersChange = false;
                            ViewPagerAdapter.bRefreshUsers = true;
                            vAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    }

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
            if (iPagerPrimaryPosition == 2) {
                updateContacts(sSearch);
            } else if (iPagerPrimaryPosition == 3) {
                updateUsers(sSearch);
            }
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
                    iConnectionState = 1;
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
                    iConnectionState = 4;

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
                                iConnectionState = 5;
                                changeDisplay(-1);

                                if (SoftPhoneApplication.telephonyManager != null) {
                                    int i1 = SoftPhoneApplication.telephonyManager.getCallState();
                                    // Maps the system call state to 1 for off-hook, 2 for ringing,
                                    // and 0 for idle or any other value.
                                    switch (i1) {
                                        case TelephonyManager.CALL_STATE_OFFHOOK:
                                            SoftPhoneApplication.callState = 1;
                                            break;
                                        case TelephonyManager.CALL_STATE_RINGING:
                                            SoftPhoneApplication.callState = 2;
                                            break;
                                        case TelephonyManager.CALL_STATE_IDLE:
                                            SoftPhoneApplication.callState = 0;
                                            break;
                                        default:
                                            SoftPhoneApplication.callState = 0;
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
