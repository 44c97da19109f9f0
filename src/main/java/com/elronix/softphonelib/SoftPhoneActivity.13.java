package com.elronix.softphonelib;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.PowerManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dialog.SoftphoneDialog;
import java.util.Objects;

/**
 * Main softphone screen. Much of its state is static, so other classes can read and change it
 * through these fields and the softphoneActivity reference.
 */
public class SoftPhoneActivity extends AppCompatActivity implements
        GestureDetector.OnGestureListener,
        SensorEventListener,
        View.OnClickListener,
        View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private static boolean bRefreshPosition;
    public static int iPagerPrimaryPosition;
    private static boolean bKeyboardOpened;
    private static EditText mSearchEt;
    static SoftphoneDialog softphoneActDialog;
    static SoftphoneApi softphoneApiDialog;
    public static AppStates apps = null;
    public static SoftPhoneActivity softphoneActivity = null;
    static ViewPagerAdapter vAdapter;
    public static String sUsersLookupKey;
    public static String sContactLookupKey;
    public static String sFavouriteLookupKey;
    public static String sRecentLookupKey;
    public static boolean bSearchUse;
    public static boolean bSearchCon;
    /**
     * -1 marks the idle display; layout ids mark the others.
     */
    public static int iLastDisplay = -1;
    /**
     * -1 means no layout has been set yet, so the first switch always inflates.
     */
    public static int iLastView = -1;
    public static int memoryClass = 0;
    /**
     * Threshold for memoryClass below which the low-memory waiting layout is used.
     */
    public static int memoryLimit = 148;

    SeekBar sb;
    ImageView acceptCallTarget;
    ImageView rejectCallTarget;
    ImageView acceptCallHovered;
    ImageView rejectCallHovered;
    ImageView callArrowLeft;
    ImageView callArrowRight;
    /**
     * Gesture state for the answer slider. Both are set by the first move of a drag and reset on
     * release.
     */
    boolean slidePermission = false;
    boolean firstCheck = false;

    Drawable incomingCallButton;
    Animation fadeLeftAnim;
    Animation fadeRightAnim;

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
                        if (iPagerPrimaryPosition == 0 && sFavouriteLookupKey != null) {
                            sFavouriteLookupKey = null;
                            FavouriteListFragment.bReturn = true;
                            if(vAdapter != null) {
                                Log.d("SoftPhoneActivity", "fav adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                        } else if (iPagerPrimaryPosition == 1 && sRecentLookupKey != null) {
                            sRecentLookupKey = null;
                            RecentListFragment.bReturn = true;
                            if(vAdapter != null) {
                                Log.d("SoftPhoneActivity", "recent adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                        } else if (iPagerPrimaryPosition == 2 && sContactLookupKey != null) {
                            sContactLookupKey = null;
                            ContactListFragment.bReturn = true;
                            if(vAdapter != null) {
                                Log.d("SoftPhoneActivity", "contact adapterDataSetChanged");
                                vAdapter.notifyDataSetChanged();
                            }
                        } else if (iPagerPrimaryPosition == 3 && sUsersLookupKey != null) {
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
}
