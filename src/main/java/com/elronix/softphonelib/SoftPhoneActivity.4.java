package com.elronix.softphonelib;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity implements
        GestureDetector.OnGestureListener,
        SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static int iPagerPrimaryPosition;

    public static BufferedWriter recvlogfileAct = null;
    public static File lfpAct;

    private Context context;

    public class SoftphoneApi {

        /**
         * Sends a two-byte API message, 'c' followed by the command code. The code is cast to a
         * byte, so values above 127 wrap negative, e.g. 200 is sent as -56.
         */
        void doCommand(int command) {
            context.getPackageManager();
            if (SoftPhoneApplication.bLog2) Log.e("SoftPhoneActivity", "doCommand " + command);
            byte[] b = new byte[2];
            b[0] = 'c';
            b[1] = (byte) command;
            sendApiCommand(b);
        }
    }

    public static int iLastDisplay = -1;
    private static TimerTask timerTask2;
    public static TimerTask timerTask11;
    public static TimerTask timerTask20;
    public static boolean bNormalExit;
    private static boolean bRefreshPosition = false;
    private static boolean bAccountSettingActive;

    /**
     * Starts as "..." so any first caller text other than "..." counts as a change in giveDisplay.
     */
    public static String linestr2a = "...";
    public static String linestr2b = "";
    public static Handler mHandler;
    public static String sContactLookupKey;
    public static String sFavouriteLookupKey;
    public static String sRecentLookupKey;
    public static String sUsersLookupKey;
    static SoftphoneDialog softphoneActDialog;
    static SoftphoneApi softphoneApiDialog;
    static ViewPagerAdapter vAdapter;
    public static int iConnectionState = 0;
    public static AppStates apps = null;
    public static SoftPhoneActivity softphoneActivity = null;
    private static WebView myWebView = null;
    long lTime0;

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
                    if (iPagerPrimaryPosition == 0) {
                        if (sFavouriteLookupKey != null) {
                            sFavouriteLookupKey = null;
                            FavouriteListFragment.bReturn = true;
                            if (vAdapter != null) {
                                Log.d("SoftPhoneActivity", "fav adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                            iResult = 1;
                        }
                    } else if (iPagerPrimaryPosition == 1) {
                        if (sRecentLookupKey != null) {
                            sRecentLookupKey = null;
                            RecentListFragment.bReturn = true;
                            if (vAdapter != null) {
                                Log.d("SoftPhoneActivity", "recent adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                            iResult = 1;
                        }
                    } else if (iPagerPrimaryPosition == 2) {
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
                    } else if (iPagerPrimaryPosition == 3) {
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
                            if (iConnectionState != 0) {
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

}
