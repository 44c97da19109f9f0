/*
 * Lists the users held by UsersProvider in a ListFragment, loading them through a CursorLoader
 * sorted by name and optionally filtered by a LIKE on name taken from the static mSearchString.
 * The cursor arrives in onLoadFinished, which swaps it into the adapter and switches between the
 * list and the "no users" views. A scroll listener shows the first letter of the top visible name.
 * When SoftPhoneApplication.bChatActive is set, taps and long presses toggle selection flags in
 * SoftphoneDialog's parallel contact lists or open ActivityStyledContacts. Otherwise a tap stores
 * the name and number in static fields and calls SoftPhoneActivity.adapterDataSetChanged(1).
 */
package com.elronix.softphonelib;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledContacts;

import dialog.SoftphoneDialog;
import tz.co.hosannahighertech.messagekit.utils.RoundedImageView;

public class UsersListFragment extends ListFragment implements
    LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Holds the tapped row. onLoadFinished scrolls back to it once and then resets it to -1, so
     * the next reload after a tap keeps the list at that row.
     */
    public static int sPosition = -1;

    /**
     * jumpToName checks this for null, so a search can only be stored after onCreateView has run
     * at least once.
     */
    private static ListView listView;

    public static boolean bReturn;
    /**
     * refreshSelection shows this button when a row becomes selected and hides it once none
     * remain; while it is null, both steps are skipped.
     */
    public static Button bView;
    /**
     * Column order must match the *_INDEX fields below; for example, index 1 is "code", which is
     * the key compared with SoftphoneDialog.internalContactIdx.
     */
    private static final String[] PROJECTION = {
	    "_id",
	    "code",
	    "name",
	    "number",
	    "photo"
    };
    /**
     * FROM and TO pair by position: name to text_name, number to text_number, photo to
     * contact_thumbnail.
     */
    private static final String[] FROM = {
	"name",
    	"number",
    	"photo"
    };
    private static final int[] TO = {
	R.id.text_name,
	R.id.text_number,
	R.id.contact_thumbnail
    };
    /**
     * Sorting ignores case, so "alice" comes before "Bob".
     */
    private static final String SORT = "name COLLATE NOCASE ASC";

    /**
     * Read only in onCreateLoader, so a new value applies the next time a loader is created;
     * jumpToName does not restart the loader itself.
     */
    static String mSearchString;

    // Column positions within PROJECTION
    int CONTACT_ID_INDEX = 0;
    int LOOKUP_KEY_INDEX = 1;
    int DISPLAY_NAME_INDEX = 2;
    int DISPLAY_NUMBER_INDEX = 3;
    
    /**
     * A null or empty query, or a list view that does not exist yet, clears the filter. Otherwise
     * the query is stored, so "an" later becomes the selection argument "%an%".
     */
    public static void jumpToName(String query) {
	if (query == null || query.length() == 0 || listView == null) {
	    mSearchString = null;
	} else {
	    mSearchString = query;
	}
    }

    private SimpleCursorAdapter mAdapter;

    private ImageView nouser = null;
    private TextView nouser1 = null;
    private TextView nouser2 = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	FragmentActivity activity = getActivity();
	// The adapter starts with no cursor; rows appear only after onLoadFinished swaps one in.
	mAdapter = new ExtendedCursorAdapter(activity,R.layout.users_list_item, null, FROM,TO, 0);
	// A single slot is enough because the selection has at most one placeholder; the array is
	// reused on each loader creation.
	mSelectionArgs = new String[1];
    }
    Animation scaleUp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	FirebaseCrashlytics.getInstance().setCustomKey("view", "usersFrag");
	final View view = inflater.inflate(R.layout.users_list_button,
		container, false);

	// Outside chat mode, the keypad button zooms in and uses the activity as its click listener.
	// The return button shakes and is clickable only when apps.GetAnyStates(current app, 11,
	// false) is true; otherwise it is hidden.
	if (!SoftPhoneApplication.bChatActive) {
	    Button bKeypad = (Button) view.findViewById(R.id.keypad1);
	    if (bKeypad != null) {
		scaleUp = AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in);
		bKeypad.startAnimation(scaleUp);
	    	bKeypad.setOnClickListener(SoftPhoneActivity.softphoneActivity);
	    }
	    Button bReturn = (Button) view.findViewById(R.id.return1);
	    if (bReturn != null) {
		if (SoftPhoneActivity.apps != null) {
		    if (SoftPhoneActivity.apps.GetAnyStates(SoftphoneDialog.iCurrentApp,
			    11, false)) {
			// The counter is decremented only while above zero, so it never goes negative.
			if (SoftPhoneActivity.toast1Count > 0)
			    SoftPhoneActivity.toast1Count--;
			scaleUp = AnimationUtils.loadAnimation(getActivity(),
				R.anim.shake);
			bReturn.startAnimation(scaleUp);
			bReturn.setOnClickListener(SoftPhoneActivity.softphoneActivity);
		    } else {
			bReturn.setVisibility(View.GONE);
		    }
		} else {
		    bReturn.setVisibility(View.GONE);
		}
	    }
	} else {
	    // In chat mode, both buttons are hidden.
	    Button bKeypad = (Button) view.findViewById(R.id.keypad1);
	    if (bKeypad != null)
		bKeypad.setVisibility(View.GONE);
	    Button bReturn = (Button) view.findViewById(R.id.return1);
	    if (bReturn != null)
		bReturn.setVisibility(View.GONE);
	}
	// There is no null check, so the layout must contain android.R.id.list.
	listView = (ListView) view.findViewById(android.R.id.list);
	listView.setDividerHeight(0);
	listView.setFastScrollEnabled(true);
	listView.setFastScrollAlwaysVisible(true);

	nouser = (ImageView) view.findViewById(R.id.nousers);
	nouser1 = (TextView) view.findViewById(R.id.nousersText1);
	nouser2 = (TextView) view.findViewById(R.id.nousersText2);
	// Tracks the first visible row and the scroll state. While scrolling, the first visible name's
	// initial is shown in alphaText; for example, "maria" shows "M". When scrolling stops (state
	// 0), the letter is hidden.
	listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	    private int itemCurrent = -1;
	    private int scrollCurrent = -1;

	    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		if (scrollCurrent != scrollState) {
		    scrollCurrent = scrollState;
		    if (scrollCurrent != 0) {
			TextView txtAlpha = (TextView) view.findViewById(R.id.alphaText);
			if (txtAlpha != null) {
			    txtAlpha.setVisibility(View.VISIBLE);
			    txtAlpha.setText(".");
			    if (itemCurrent > 0) {
				Cursor cursor = mAdapter.getCursor();
				if (cursor != null) {
				    cursor.moveToPosition(itemCurrent);
				    String name = cursor.getString(DISPLAY_NAME_INDEX);
				    txtAlpha.setVisibility(View.INVISIBLE);
				    txtAlpha.setText(name.substring(0, 1).toUpperCase());
				}
			    }
			}
		    } else {
			TextView txtAlpha = (TextView) view.findViewById(R.id.alphaText);
			if (txtAlpha != null)
			    txtAlpha.setVisibility(View.INVISIBLE);
		    }
		}
	    }

	    public void onScroll(AbsListView absListView, int firstVisibleItem,
		    int visibleItemCount, int totalItemCount) {
		if (itemCurrent != firstVisibleItem) {
		    itemCurrent = firstVisibleItem;
		    if (scrollCurrent > 0) {
			TextView txtAlpha = (TextView) view
				.findViewById(R.id.alphaText);
			if (txtAlpha != null) {
			    Cursor cursor = mAdapter.getCursor();
			    if (cursor != null) {
				cursor.moveToPosition(itemCurrent);
				String name = cursor.getString(DISPLAY_NAME_INDEX);
				txtAlpha.setVisibility(View.VISIBLE);
				txtAlpha.setText(name.substring(0, 1)
					.toUpperCase());
			    }
			}
		    }
		}
	    }
	});

	// The long-press handler exists only in chat mode. Returning true consumes the event, so
	// onListItemClick does not also fire for that press.
	if (!SoftPhoneApplication.bChatActive)
	    return view;
	else {
	    listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent , View view, int position, long id) {
		    Cursor cursor = mAdapter.getCursor();
		    if (cursor != null) {
			cursor.moveToPosition(position);
			String key = cursor.getString(LOOKUP_KEY_INDEX);
			refreshSelection(key, view);
		    }
		    return true;
		}
	    });
	    return view;
	}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);

	// The adapter is attached before the loader starts, so the cursor swapped in by onLoadFinished
	// reaches the list.
	setListAdapter(mAdapter);

	// Prepare the loader. Either re-connect with an existing one,
	// or start a new one.
	getLoaderManager().initLoader(0, null, this);
    }

    String[] mSelectionArgs;

    /**
     * Without a search, the selection is empty and the args are null, which returns every row.
     * With the search "an", the selection is "name LIKE ?" and the argument is "%an%", which
     * matches any name containing "an".
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	String select = "";
	if (mSearchString != null) {
	    mSelectionArgs[0] = "%" + mSearchString + "%";
	    select += "name LIKE ?";
	}
	CursorLoader loader = new CursorLoader(getActivity(),
		UsersProvider.CONTENT_URI, PROJECTION, select,
		mSearchString == null ? null : mSelectionArgs, SORT);
	return loader;
    }

    /**
     * Called when a previously created loader has finished its load. Shows the
     * list, or the "no users" views when there is nothing to show and no
     * search is active.
     * 
     * @param loader
     *            The Loader that has finished.
     * @param cursor
     *            The data generated by the Loader.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	int listSize = 0;

	mAdapter.swapCursor(cursor);
	// An active search keeps the list visible even with zero matches, so the "no users" views
	// appear only for a truly empty table.
	if (mAdapter.getCount() > listSize || mSearchString != null) {
	    listView.setVisibility(View.VISIBLE);
	    nouser.setVisibility(View.GONE);
	    nouser1.setVisibility(View.GONE);
	    nouser2.setVisibility(View.GONE);
	} else {
	    listView.setVisibility(View.GONE);
	    nouser.setVisibility(View.VISIBLE);
	    nouser1.setVisibility(View.VISIBLE);
	    nouser2.setVisibility(View.VISIBLE);
	}
	if (sPosition != -1) {
	    listView.setSelection(sPosition);
	    sPosition = -1;
	}
    }

    public void onLoaderReset(Loader<Cursor> loader) {
	// Drops the adapter's reference to the old cursor so it is no longer read after the loader
	// resets.
	mAdapter.swapCursor(null);
    }

    public static String sNumber;
    public static String sName;

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
	sPosition = position;
	Cursor cursor = mAdapter.getCursor();

	// Cleared first so the key stays null when there is no cursor.
	SoftPhoneActivity.sUsersLookupKey = null;
	if (cursor != null) {
	    cursor.moveToPosition(position);
	    SoftPhoneActivity.sUsersLookupKey = cursor.getString(LOOKUP_KEY_INDEX);
	    
	    bReturn = false;
	    sName = cursor.getString(DISPLAY_NAME_INDEX);
	    sNumber = cursor.getString(DISPLAY_NUMBER_INDEX);
		// In chat mode, the code first scans for any contact already flagged "1".
		if (SoftPhoneApplication.bChatActive) {
		    int i;
		    for (i = 0;i <  SoftphoneDialog.internalContactIdx.size();i++) {
			if (SoftphoneDialog.internalContactSelected.get(i).equals("1")) {
			    break;
			}
		    }
		    // With no selection, the code finds the contact whose name and number match the row.
		    // An extension opens ActivityStyledContacts with its index at once. A group or skill
		    // opens it only if SoftPhoneActivity.grpmembers has a member with that numeric idx, so
		    // the index must parse as an integer.
		    if (i == SoftphoneDialog.internalContactIdx.size()) {	// no contacts selected
		        for (i = 0; i < SoftphoneDialog.internalContactIdx.size(); i++) {
		    	    if (SoftphoneDialog.internalContactNames.get(i).equals(sName) && SoftphoneDialog.internalContactExtns.get(i).equals(sNumber) && SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_EXTN)) {
				Intent intent = new Intent(SoftPhoneApplication.getAppContext(),ActivityStyledContacts.class);
				intent.setAction(Intent.ACTION_SEND);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("sDevIdx",SoftphoneDialog.internalContactIdx.get(i));
				startActivity(intent);
				return;
		    	    } else 
		    		if (SoftphoneDialog.internalContactNames.get(i).equals(sName) && SoftphoneDialog.internalContactExtns.get(i).equals(sNumber) 
		    			&& (SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_GROUP)||SoftphoneDialog.internalContactType.get(i).equals(SoftPhoneApplication.TYPE_SKILL))) {
		    	    for (int j = 0; j < SoftPhoneActivity.grpmembers.size();j++) 
		    		if ((SoftPhoneActivity.grpmembers.get(j).getIdx() == Integer.parseInt(SoftphoneDialog.internalContactIdx.get(i)))) {
		    			Intent intent = new Intent(SoftPhoneApplication.getAppContext(),ActivityStyledContacts.class);
		    			intent.setAction(Intent.ACTION_SEND);
		    			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		    			intent.putExtra("sDevIdx",SoftphoneDialog.internalContactIdx.get(i));
		    			startActivity(intent);
		    			return;
		    		}
		    	    }
		        }
		    } else
		    	refreshSelection(SoftPhoneActivity.sUsersLookupKey,view);
	    } else
		SoftPhoneActivity.adapterDataSetChanged(1);
	}
    }
    
    /**
     * Sums the character codes, skipping spaces; "Al B" gives 65 + 108 + 66 = 239, and an empty
     * string gives 0. refreshSelection takes this modulo rivNum to pick a placeholder drawable.
     */
    private int getIntPic(String key) {
	int pos = 0;
	int len = key.length();

	for (int i= 0;i < len;i++) {
	    if (key.charAt(i) == ' ')
		continue;
	    pos += key.charAt(i);
	}
	return pos;
    }
    
    /**
     * Finds the first entry whose index equals key and flips its flag between "1" and "0".
     * Selecting shows rivBlankS. Deselecting restores the normal thumbnail: group and skill
     * placeholders, a round default, a hashed coloured blank, or a downloaded profile picture.
     */
    void refreshSelection(String key, View view) {
	int i,j;
	String img = null;
	ImageView thumbnail = null;

	for (i = 0; i < SoftphoneDialog.internalContactIdx.size() ; i++) {
	    if (SoftphoneDialog.internalContactIdx.get(i).equals(key)) {
		if (SoftphoneDialog.internalContactSelected.get(i).equals("1")) {		// selected, make unselected
		    SoftphoneDialog.internalContactSelected.set(i, "0");
		    int colorid = -1;
		    thumbnail = (ImageView) view.findViewById(R.id.contact_thumbnail);
		    if (thumbnail != null) {
			TextView name = (TextView) view.findViewById(R.id.text_name);
			if (name != null) { 
			    String tmp = name.getText().toString();
			    colorid = getIntPic(tmp);
			    try {
				// The lookup runs only when a permit is free right now. If none is free, the type
				// and picture lookup is skipped and the thumbnail falls back to the name hash.
				if (SoftphoneDialog.contactsem.availablePermits() > 0) {
				    SoftphoneDialog.contactsem.acquire();
				    if (SoftphoneDialog.internalContactIdx != null) {
					for (j = 0; j < SoftphoneDialog.internalContactIdx.size();j++) {	// find the contact by name
					    // The first contact with the same display name decides the picture type.
					    if (SoftphoneDialog.internalContactNames.get(j).equals(tmp)) {
						if (SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_GROUP))
						    colorid = -3;
						else if (SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_SKILL))
						    colorid = -4;
						if (SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_SELF) || SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_EXTN) || SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_GROUP) || SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_SKILL)) {
						// A URL is built only when picture support is on and the stored picture
						// name is longer than one character. Its path starts with the host text
						// before the first dot, followed by /user_profiles/ and the picture name.
						if (SoftPhoneApplication.bContactPicSupport && SoftphoneDialog.internalContactPics.get(j).length() > 1) {// build the profile picture URL
						    String ipAddress = SoftPhoneApplication.getAppContext().getIpAddr1();
						    img = ipAddress;
							int dotpos = ipAddress.indexOf('.');
							if (dotpos != -1) {
							    ipAddress = ipAddress.substring(0,dotpos);
							    img = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + ipAddress + "/user_profiles/" + SoftphoneDialog.internalContactPics.get(j);
							}
						}
						} else
						    colorid = -1;
						break;
					    }
					}
				    }
				    SoftphoneDialog.contactsem.release();
				}
			    } catch (InterruptedException e) {
				Log.e("EXT","Sema exception");
			    }
			}
			// The checks run in this order: group (-3), skill (-4), the round default (-1), then
			// the hashed colour unless a picture URL was found.
			if (colorid == -3)
			    thumbnail.setImageDrawable((SoftPhoneActivity.rivBlankGr.getDrawable()));
			else if (colorid == -4)
			    thumbnail.setImageDrawable((SoftPhoneActivity.rivBlankSk.getDrawable()));
			else if (colorid == -1)
			    thumbnail.setImageDrawable((SoftPhoneActivity.rivRound.getDrawable()));
			else if (img == null) {
			    // colorid is a non-negative sum here. Remainders 0 to 5 pick fixed blanks, and any
			    // larger remainder uses rivBlank6.
			    switch (colorid%SoftPhoneActivity.rivNum) {
			    case 0:
				thumbnail.setImageDrawable((SoftPhoneActivity.rivBlank0.getDrawable()));
				break;
			    case 1:
				thumbnail.setImageDrawable((SoftPhoneActivity.rivBlank1.getDrawable()));
				break;
			    case 2:
				thumbnail.setImageDrawable((SoftPhoneActivity.rivBlank2.getDrawable()));
				break;
			    case 3:
				thumbnail.setImageDrawable((SoftPhoneActivity.rivBlank3.getDrawable()));
				break;
			    case 4:
				thumbnail.setImageDrawable((SoftPhoneActivity.rivBlank4.getDrawable()));
				break;
			    case 5:
				thumbnail.setImageDrawable((SoftPhoneActivity.rivBlank5.getDrawable()));
				break;
			    default:
				thumbnail.setImageDrawable((SoftPhoneActivity.rivBlank6.getDrawable()));
				break;
			    }
			} else {
			    // Picasso loads the image asynchronously. The cast requires the thumbnail view in
			    // the row layout to be a RoundedImageView.
			    Picasso.get().load(img).into(thumbnail);
			    ((RoundedImageView)thumbnail).setCorners(
				R.dimen.message_bubble_corners_radius,
				R.dimen.message_bubble_corners_radius, 
				R.dimen.message_bubble_corners_radius, 
				R.dimen.message_bubble_corners_radius);
			}
		    }
		    // After a deselect, the code scans the flags again; bView is hidden only if no entry
		    // is left at "1".
		    for (j = 0; j < SoftphoneDialog.internalContactIdx.size();j++)
			if (SoftphoneDialog.internalContactSelected.get(j).equals("1"))
			    break;
		    if (j == SoftphoneDialog.internalContactIdx.size()) { 	// none left selected
			if (bView != null) {
			    bView.setVisibility(View.GONE);
			}
		    }
	        } else {		// not selected, select
	            SoftphoneDialog.internalContactSelected.set(i, "1");
		    thumbnail = (ImageView) view.findViewById(R.id.contact_thumbnail);
		    if (thumbnail != null) {
			thumbnail.setImageDrawable((SoftPhoneActivity.rivBlankS.getDrawable()));
		    }
		    if (bView != null) {
			    bView.setVisibility(View.VISIBLE);
		    }
		}
		// Stops at the first matching key, so any duplicate index entries after it are not
		// toggled.
		break;
	    }
	}	    
    }
}
