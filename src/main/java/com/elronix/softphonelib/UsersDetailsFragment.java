package com.elronix.softphonelib;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dialog.SoftphoneDialog;

import java.util.ArrayList;

public class UsersDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	Animation slideDown;
	Animation slideSide;
	private ImageView iv;
	private TextView tv;
	
	// Defines the SQL WHERE clause for query parameters
    private static final String SELECTION = "code = ?";
    
    // Defines the array to hold query criteria
    private String[] mSelectionArgs = { "" };
    
    private ListView lv = null;
    
    ArrayAdapter<String> adaptor;
    
    // Defines an array that contains column names to move from the Cursor to the ListView.
    String[] PROJECTION = {"_id", "code", "name", "number", "photo" };
    
    /*
     * Defines a handle to the Loader that displays details of a single user.
     */
    final int DETAILS_QUERY_ID = 0;
    
    /*
     * Defines a string that is assigned the current user lookup key. The value uniquely identifies a contact.
     */
    private String mLookupKey;
    
    /**
     * Shared by every instance of this fragment and backing the adapter, so any loader run
     * replaces what all of them show.
     */
    static final ArrayList<String> list = new ArrayList<String>();

	public UsersDetailsFragment() {
		
	}

	// onActivityCreated() - Once the containing Activity has finished its own onCreate(), the system
	//calls Fragment.onActivityCreated() to allow the fragment to perform work to finalize the user
	//interface for itself. This must be complete before onStart() is called.
	//In this example, the class gets a handle to the user's LookupKey, then calls initLoader to start
	//the Loader required to query the user.
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Always call the superclass method first - should always do this, or
		// app may crash
		super.onActivityCreated(savedInstanceState);

		// If sUsersLookupKey has no value - there's no point continuing
		if (SoftPhoneActivity.sUsersLookupKey != null) {
			// The key is copied once here; a later change to sUsersLookupKey is not seen while
			// this loader stays alive.
			mLookupKey = SoftPhoneActivity.sUsersLookupKey;
			
			// Initializes the loader identified by DETAILS_QUERY_ID.
			getLoaderManager().initLoader(DETAILS_QUERY_ID, null, this);
		}
		else {
			if (SoftPhoneApplication.bLog2) Log.d("UserDetails", "null sLookupKey");
		}
	} // onActivityCreated
	
	
	// onCreateView() - Called once the fragment is associated with its activity.
	//In this example, this callback inflates the Fragment's layout,
	//gets handles to the widgets that display user details and
	//picks the picture shown for the selected user.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Tags crash reports with the screen that was open.
		FirebaseCrashlytics.getInstance().setCustomKey("view", "usersDetail");
		
		// Inflates the user details layout
		View detailView = inflater.inflate(R.layout.users_details_fragmentf, container, false);
		
		// Gets handles to the View objects in the layout
		tv = (TextView) detailView.findViewById(R.id.linetext);
		slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
		tv.startAnimation(slideSide);

		// Gets the user ImageView
		iv = (ImageView) detailView.findViewById(R.id.basepic);
		slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
		iv.startAnimation(slideDown);

		lv = (ListView) detailView.findViewById(R.id.sampleListView);
		// A separate animation instance is loaded for the list rather than reusing the one already
		// started on the text view.
		slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
		lv.startAnimation(slideSide);
		
		// Creates a list adapter bound to the shared list of numbers
		adaptor = new DetailArrayAdapter(getActivity(), R.layout.details_list_item, list);
		// This cast cannot fail because adaptor was just built as a DetailArrayAdapter.
		DetailArrayAdapter adapter = (DetailArrayAdapter) adaptor;

        // Sets the adapter for the ListView
        lv.setAdapter(adapter);
		
		// Set up the item click listener
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long id) {
				String sNumber = null;
				
				// The list may have been cleared by a reload since the row was drawn, so stale
				// positions are ignored.
				if( i < list.size()) {
					sNumber = list.get(i);
					// keep only dialable characters
					String sNum = sNumber.replaceAll("[^0-9+*#]", "");
					// A number with no dialable characters left, such as "ext", places no call.
					if( sNum.length() > 0) {
						if( SoftPhoneActivity.softphoneActivity != null) {
							SoftPhoneActivity.softphoneActivity.makeCall(sNum);
						}
					}
				} 
			}
		});

		String nm = UsersListFragment.sName;
		String ext = UsersListFragment.sNumber;
		
	    // Sum of the name's character codes without spaces, e.g. "A B" gives 65 + 66 = 131, so the
	    // same name always picks the same fallback picture.
	    int rivCount = 0;
	    if( nm != null) {
	    	rivCount = getIntPic(nm);
	    }
	    
	    String type = "0";
	    String pic = null;
	    
	    if( SoftPhoneApplication.bContactPicSupport) {
	    	if( SoftphoneDialog.internalContactIdx != null) {
				try {
					// The lookup is skipped rather than waiting when no permit is free, which
					// leaves type "0" and the round image.
					if( SoftphoneDialog.contactsem.availablePermits() > 0) {
						SoftphoneDialog.contactsem.acquire();
						// Checked again after acquiring, because the lists could have been dropped
						// before the permit was taken.
						if( SoftphoneDialog.internalContactIdx != null) {
							for( int j = 0, len = SoftphoneDialog.internalContactIdx.size(); j < len; ++j) {
								// Both name and extension must match, and the first matching entry
								// wins.
								if(( SoftphoneDialog.internalContactNames.get(j).equals(nm))) {
									if(( SoftphoneDialog.internalContactExtns.get(j).equals(ext)))
									{
										type = SoftphoneDialog.internalContactType.get(j);
										// A picture name of one character or less is treated as no
										// picture.
										if( SoftphoneDialog.internalContactPics.get(j).length() > 1) {
											String ip = SoftPhoneApplication.getAppContext().getIpAddr1();
											int x = ip.indexOf('.');
											if( x != -1) {
												String s = ip.substring(0, x);
												pic = "https://" + SoftPhoneApplication.getAppContext().getIpAddr1() + "/" + s + "/user_profiles/" + SoftphoneDialog.internalContactPics.get(j);
											}
										}
										break;
									}
								}
							}
						}
						SoftphoneDialog.contactsem.release();
					}
				}
				catch(InterruptedException e) {
					 Log.e("USER", "Sema exception");
				}
			}
	    }
	    
	    if( type.equals(SoftPhoneApplication.TYPE_EXTN)) {
			if( pic == null) {
				int maxItems = SoftPhoneActivity.rivNum;
				// rivNum must be positive. Remainders 6 and above all show picture6.
				switch( rivCount%maxItems) {
					case 0:
						iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture0));
						break;
					case 1:
						iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture1));
						break;
					case 2:
						iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture2));
						break;
					case 3:
						iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture3));
						break;
					case 4:
						iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture4));
						break;
					case 5:
						iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture5));
						break;
					default:
						iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture6));
						break;
				}
			}
			else {
				Picasso.get().load(pic).into(iv);
			}
	    }
	    else if(type.equals(SoftPhoneApplication.TYPE_GROUP)) {
	    	iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picturegr));
		}
		else if(type.equals(SoftPhoneApplication.TYPE_SKILL)) {
			iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picturesk));
	    }
	    else {
	    	iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.round));
	    }

	    return detailView;
	
	} // onCreateView
	
	// onCreateLoader() - Called by initLoader() to start a background query for the user.
	//The method returns a CursorLoader that queries the users provider for the lookup key
	//held in mSelectionArgs[0].

	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Emptied before the query starts, so old numbers are not shown while it runs.
		list.clear();
		switch (id) {
		case DETAILS_QUERY_ID:
			// Assign the user lookup key to the view's selection argument
			mSelectionArgs[0] = mLookupKey;
			// Starts the query
			return new CursorLoader(getActivity(), UsersProvider.CONTENT_URI, PROJECTION, SELECTION, mSelectionArgs, null);
		}
		// Any other loader id gets no loader.
		return null;

	} // onCreateLoader

	// onLoadFinished() - This callback is called after onCreateLoader() returns a Cursor.
	// For every row it shows the name in the text view and adds the number to the list.
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// Cleared again so each delivered cursor replaces the rows rather than adding to them.
		list.clear();
		// Take action depending on the Loader id
		int loaderId2 = loader.getId();
		switch (loaderId2) {
		case DETAILS_QUERY_ID:
			// If the Cursor contains at least one user, move to the first
			// user
			if (cursor.moveToFirst()) {
				do {
					// Column i - 1 of PROJECTION: i = 3 is "name" and i = 4 is "number". The text
					// keeps the last row's name, and every row adds one number.
					for (int i = 1; i <= 5; ++i) {
						String s = cursor.getString(i - 1);
						switch (i) {
							case 3: {
								tv.setText(s);
							}
							break;
							case 4: {
								list.add(s);
							}
							break;
						}
					}
				} while (cursor.moveToNext());
			}
			break;
		}
		// Runs even for an empty cursor, so the list is redrawn empty.
		adaptor.notifyDataSetChanged();
	} // onLoadFinished

	/*
	 * Invoked when the Loader is being reset. For a CursorLoader, no action is necessary.
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	// Sums the character codes of the name, ignoring spaces
	private int getIntPic(String sName) {
		int nRetValue=0;
		
		int nLength = sName.length();
		
		for(int nI=0; nI < nLength; nI++) {
			// 32 is the space character.
			if( sName.charAt(nI) != 32) {
				nRetValue += (int)sName.charAt(nI); 
			}
		}
		return nRetValue;
	}

} // class UsersDetailsFragment
