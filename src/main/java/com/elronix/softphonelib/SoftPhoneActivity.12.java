package com.elronix.softphonelib;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity
        implements GestureDetector.OnGestureListener,  SensorEventListener, View.OnClickListener,
        View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener{

    /**
     * Recent-list updates run only while this is true.
     */
    public static boolean bForeground=false;
    public static boolean bRecentAdapterCleared=true;

    public static int iLastDisplay=-1;

    public static Handler mHandler=null;
    public static  TimerTask timerTask4;

    private Context context;

    public static String linestr2a="...";
    public static String linestr2b="";

    // cache of the last contact found by lookupPhoto
    private static String lastLocalContactName;
    private static String lastNumber;
    private static RoundedImageView lastRiv;
    private static String lastUri;

    public static ArrayList<RecentCall> recentCalls;

    public static ArrayList<RecentCall> recentActCalls = null;

    public static AppStates apps = null;

    public static SoftPhoneActivity softphoneActivity = null;

    public static RoundedImageView rivBlank0;
    public static RoundedImageView rivBlank1;
    public static RoundedImageView rivBlank2;
    public static RoundedImageView rivBlank3;
    public static RoundedImageView rivBlank4;
    public static RoundedImageView rivBlank5;
    public static RoundedImageView rivBlank6;

    /**
     * Number of placeholders picked by hash in lookupPhoto; rivBlank6 is outside this range.
     */
    public static int rivNum=6;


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


    static Float dialledDigitOriginalSize = (float)34;
    static Float dialledDigitDynamicSize =dialledDigitOriginalSize;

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
}
