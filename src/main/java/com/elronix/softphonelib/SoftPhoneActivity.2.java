package com.elronix.softphonelib;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import dialog.SoftphoneDialog;
import java.util.ArrayList;
import java.util.Objects;
import java.util.TimerTask;

/**
 * The main class for the Softphone App
 */
public class SoftPhoneActivity extends AppCompatActivity implements GestureDetector.OnGestureListener,
        SensorEventListener, View.OnClickListener, View.OnLongClickListener, SwipeRefreshLayout.OnRefreshListener
{
    /**
     * The position of the current tab - 0=favourites, 1=recents, 2=contacts, 3=users
     */
    public static int iPagerPrimaryPosition = 0;

    /**
     * Delayed list refreshes are posted here; while it is null, none is scheduled.
     */
    public static Handler mHandler = null;

    private static SQLiteDatabase database;

    public static ArrayList<SpeedDial> speedDials = null;

    /**
     * The rest and speedDials (i.e. favourites) have lookupKeys so that they can be opened w/o searching at the correct position
     * The key is cleared to return to the normal tab view
     */
    public static String sRecentLookupKey = null;

    /**
     * The rest and speedDials (i.e. favourites) have lookupKeys so that they can be opened w/o searching at the correct position
     * The key is cleared to return to the normal tab view
     */
    public static String sContactLookupKey = null;

    /**
     * The rest and speedDials (i.e. favourites) have lookupKeys so that they can be opened w/o searching at the correct position
     * The key is cleared to return to the normal tab view
     */
    public static String sUsersLookupKey = null;

    /**
     * The rest and speedDials (i.e. favourites) have lookupKeys so that they can be opened w/o searching at the correct position
     * The key is cleared to return to the normal tab view
     */
    public static String sFavouriteLookupKey = null;


    /**
     * True while the users search bar is in the toolbar. It is set from the UI thread once the bar
     * is installed.
     */
    public static boolean bSearchUse = false;
    /**
     * True while the contacts search bar is in the toolbar. It is set from the UI thread once the
     * bar is installed.
     */
    public static boolean bSearchCon = false;

    private static boolean bKeyboardOpened;

    /**
     * This starts true, so the first visit to recents loads the list and shows the spinner.
     */
    public static boolean bRecentAdapterCleared = true;

    /**
     * The layout id last passed to setContentView, or -1 before any.
     */
    public static int iLastView = -1;

    static SoftphoneDialog softphoneActDialog;

    static ViewPagerAdapter vAdapter;

    public static ArrayList<grpDevices> grpdevices = null;

    public static String sessionUrl = null;

    /**
     * The running activity instance
     */
    public static SoftPhoneActivity softphoneActivity = null;

    public static Toolbar myToolbar = null;

    private static EditText mSearchEt;

    private static WebView myWebView = null;

    // The application
    private SoftPhoneApplication app;

    /**
     * Lets missed calls be cleared while the keyguard is still up.
     */
    public static boolean bUnlocked = false;

    /**
     * Non-null while a TimerTask5 refresh is pending. It is posted on mHandler as a Runnable.
     */
    private static TimerTask timerTask5 = null;

    /**
     * Refreshes the contacts or users list after a tab change while a search is set
     */
    private static class TimerTask5 extends TimerTask {

        @Override
        public void run() {
            // The tab is read when the task fires, not when it was posted. A quick move to another
            // tab refreshes that tab, or nothing if it is favourites or recents.
            if(softphoneActivity != null) {
                if (iPagerPrimaryPosition == 2) {
                    softphoneActivity.updateContacts(null);
                }
                else if (iPagerPrimaryPosition == 3) {
                    softphoneActivity.updateUsers(null);
                }
            }
            // This is cleared last, so a new refresh can be posted only after this one has run.
            timerTask5 = null;
        }
    }

    // All the columns in the table
    private static String[] allColumns = { "_id",
            "name", "number","authkey" };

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
                                .cancel(12);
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
     * When set, setPagerPrimaryPosition also runs for an unchanged position
     */
    private static boolean bRefreshPosition = false;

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
            // Only the table rows are removed here; the speedDials list in memory is not touched.
            database.delete("speeddials", null, null);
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

}
