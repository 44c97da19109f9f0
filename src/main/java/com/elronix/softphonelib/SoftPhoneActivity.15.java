package com.elronix.softphonelib;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.TimerTask;

/**
 * Other classes reach this activity through its static fields, such as the live instance, mHandler
 * and the pending tasks. Those fields outlive any single instance.
 */
public class SoftPhoneActivity extends AppCompatActivity
        implements
        GestureDetector.OnGestureListener,
        SensorEventListener,
        View.OnClickListener,
        View.OnLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * This class only reads this flag, to choose between commands 95 and 96 and to pick the icon.
     */
    public static boolean bLoudspeaker = false;
    public static ArrayList<RecentCall> recentActCalls = null;
    public static AppStates apps = null;
    public static SoftPhoneActivity softphoneActivity = null;
    public static Handler mHandler;
    public static int iPagerPrimaryPosition;

    private static TimerTask timerTask2 = null;
    public static TimerTask timerTask21 = null;
    public static TimerTask timerTask20 = null;

    static SoftphoneApi softphoneApiDialog = null;

    private Context context;
    private int scrollState;
    private boolean screenOn;

    static Float dialledDigitOriginalSize;
    /**
     * Both sizes start at 34. The backspace path never lets the dynamic size exceed the original.
     */
    static Float dialledDigitDynamicSize = dialledDigitOriginalSize = 34.0F;

    public static boolean bUnlocked = false;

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
                        startActivityForResult(intbatt, 109);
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
                        startActivityForResult(lIntent, 110);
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
                            startActivityForResult(uintent, 102);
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
                    if (iPagerPrimaryPosition == 2) {
                        updateContacts(null);
                    } else if (iPagerPrimaryPosition == 3) {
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
    private class TimerTask20 extends java.util.TimerTask {
        /**
         * Posted through mHandler as a Runnable rather than run by a Timer, so it runs on the
         * handler's thread. The redraw is passed to runOnUiThread.
         */
        public void run() {

            // This is cleared first so a later hang-up can schedule a new run.
            timerTask20 = null;
            SoftPhoneActivity.bShowReconnecting = true;
            SoftphoneDialog.bRetryConnection = true;
            // TimerTask21 follows 5000 ms later, and only one can be pending at a time.
            if (timerTask21 == null) {
                timerTask21 = new TimerTask21();
                if (mHandler != null && timerTask21 != null) {
                    mHandler.removeCallbacks(timerTask21);
                    mHandler.postDelayed(timerTask21, 5000);
                }
            }
            runOnUiThread(new Runnable() {
                public void run() {
                    doDisplay(true);
                }
            });
        }
    }
}
