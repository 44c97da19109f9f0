package com.elronix.softphonelib;

import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.util.TimerTask;

public class SoftPhoneActivity extends AppCompatActivity
        implements GestureDetector.OnGestureListener, SensorEventListener,
        View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Static fields are shared by all instances of this activity and outlive any single one.
     */
    public static Handler mHandler = null;
    public static boolean bShowReconnecting = false;
    /**
     * Set when a line had no width yet. The next doDisplay re-fits that line at the top, before
     * anything else.
     */
    static boolean btv5a;
    static boolean btv5b;
    static boolean btv6a;
    public static int iLastDisplay = -1;
    public static String linestr2a = "...";
    public static String linestr2b = "";
    public static AppStates apps = null;
    public static int displayHeight=0;
    public static TimerTask timerTask1=null;

    private SoftPhoneApplication app;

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

}
