/*
 * Fragment that shows one favourite contact: onCreateView inflates the layout, starts the slide
 * animations, binds a DetailArrayAdapter to the static list and sets the picture, then
 * onActivityCreated, which the fragment lifecycle runs after it, starts a CursorLoader for the
 * contact whose lookup key SoftPhoneActivity left in sFavouriteLookupKey. onLoadFinished walks
 * every column of the returned ContactsContract Data rows, sets the name text and rebuilds the
 * list as "number (type)" entries without repeated digit strings. Tapping an entry strips it back
 * to a dialable number and passes it to makeCall. Name and photo come from static fields of
 * FavouriteListFragment.
 */
package com.elronix.softphonelib;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract.Data;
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

import java.util.ArrayList;

/**
 * The "details" view of a favourite contact -
 * its name, its picture and its phone numbers.
 */
public class FavouriteDetailsFragment extends Fragment 
			implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Static, so every instance shares it; the adapter displays it, the click listener reads it,
	 * and both onCreateLoader and onLoadFinished clear it before a new load fills it.
	 */
	static final ArrayList<String> list = new ArrayList<String>();
	ArrayAdapter<String> adaptor;
	Animation slideSide, slideDown;
	private TextView tv;
	private ImageView iv;
	private String mLookupKey;
	/**
	 * One slot, filled with mLookupKey in onCreateLoader to bind the single ? in SELECTION.
	 */
	private String[] mSelectionArgs = { "" };
	
	private static final String SELECTION = Data.LOOKUP_KEY + " = ?";
	/**
	 * Sorting by MIMETYPE keeps each kind of data row together.
	 */
	private static final String SORT_ORDER = Data.MIMETYPE;
	/**
	 * MIMETYPE is followed directly by DATA1, DATA2 and DATA3, and onLoadFinished relies on this
	 * order: for a phone row they hold the number, the type code and the custom label, and for a
	 * name row DATA1 is the display name.
	 */
	private static final String[] PROJECTION =
	{	Data._ID, 
		Data.MIMETYPE,
		Data.DATA1, 
		Data.DATA2, 
		Data.DATA3,
		Data.DATA4, 
		Data.DATA5, 
		Data.DATA6,
		Data.DATA7, 
		Data.DATA8, 
		Data.DATA9, 
		Data.DATA10,
		Data.DATA11,
		Data.DATA12,
		Data.DATA13,
		Data.DATA14,
		Data.DATA15,
	};

	private ListView lv=null;
	final int DETAILS_QUERY_ID = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState); 

		// Without a lookup key no query runs, and the name and list are not refreshed.
		if (SoftPhoneActivity.sFavouriteLookupKey!=null)
		{
			// Gets the lookup key of the selected contact.
			mLookupKey = SoftPhoneActivity.sFavouriteLookupKey;
			// Loads all data rows of that contact.
			getLoaderManager().initLoader(DETAILS_QUERY_ID, null, this);
		}
		else if (SoftPhoneApplication.bLog2)
		{
			Log.d("FavDetails", "null sLookupKey");
		}
	}
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Tags crash reports with the screen that was showing.
		FirebaseCrashlytics.getInstance().setCustomKey("view", "favsDetail");
		// Inflates the details fragment layout
		View rootView = inflater.inflate(R.layout.favourite_details_fragmentf, container, false); 
		{

			tv = rootView.findViewById(R.id.linetext);
			slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
			tv.startAnimation(slideSide);

			iv = rootView.findViewById(R.id.basepic);
			slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
			iv.startAnimation(slideDown); 
			
			lv = rootView.findViewById(R.id.sampleListView);
			slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
			lv.startAnimation(slideSide); 

			// The adapter is backed directly by the static list, so onLoadFinished only needs
			// notifyDataSetChanged after changing it.
			adaptor = new DetailArrayAdapter(getActivity(), R.layout.details_list_item, list);
			
			
			lv.setAdapter((DetailArrayAdapter) adaptor);
			
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	        {
	          @Override
	          public void onItemClick(AdapterView<?> list, View item, int position, long id)
	          {
	        	  // Entries look like "+1 555-0100 (mobile)": cutting at the last "(" and keeping
	        	  // only digits, +, * and # gives "+15550100". The suffix holds the last "("
	        	  // because custom labels lose their parentheses when the entry is built; an empty
	        	  // result places no call.
	        	  if (position < FavouriteDetailsFragment.list.size()) 
	        	  {
	        		  String tel = FavouriteDetailsFragment.list.get(position);  		  
	        		  tel = tel.substring(0, tel.lastIndexOf("("));
	        		  tel = tel.replaceAll("[^0-9+*#]", "");
	        		  if (tel.length()>0)
	        		  {
	        			  // The activity reference is static and may be null, in which case the
	        			  // tap does nothing.
	        			  if (SoftPhoneActivity.softphoneActivity!=null)
	        			  {
	        				  SoftPhoneActivity.softphoneActivity.makeCall(tel);
	        			  }
	        		  }
	        	  }
	          }
	        });
	        		
			// With no name picnum stays 0; the photo from FavouriteListFragment wins when present,
			// otherwise the name sum modulo rivNum picks a bundled picture, any remainder of 6 or
			// more using picture6.
			int	picnum = 0;
			if (FavouriteListFragment.sName!=null)
			{	
				picnum = getIntPic(FavouriteListFragment.sName);
			}
			if (FavouriteListFragment.photo!=null)
			{
				iv.setImageBitmap(FavouriteListFragment.photo);
			}
			else
			{
				picnum = picnum%SoftPhoneActivity.rivNum;
				switch (picnum)
				{
				case 0: iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture0));break;
				case 1: iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture1));break;
				case 2: iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture2));break;
				case 3: iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture3));break;
				case 4: iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture4));break;
				case 5: iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture5));break;
				default: iv.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.picture6));break;
				}
			}
		}

		return rootView;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// The list is emptied while the query runs; only DETAILS_QUERY_ID gets a loader, and any
		// other id returns null.
		list.clear();
		switch (id)
		{
			case DETAILS_QUERY_ID:
			// Sets the selection argument to the currently selected lookup key.
			mSelectionArgs[0] = mLookupKey;
			// Starts the query
			return new CursorLoader(getActivity(), Data.CONTENT_URI, PROJECTION, SELECTION, mSelectionArgs, SORT_ORDER);
		}
		return null;
	}

	/*
	 * Walks the columns of all loaded rows; sets the name view and
	 * collects the phone numbers with their type into the list.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		// NameField or PhoneField is set when the previous column held a mimetype ending in "name"
		// or "phone_v2", marking the current column as the display name or the number.
		boolean	NameField=false, PhoneField=false;
		String typestring, sPhone=null, sPhoneEdit, sNumber;
		sPhone = "";
		typestring = "";
		
		list.clear();
		
		// Then uses the Loader loader ID to test if this is the expected loader
		switch (loader.getId())
		{
		case DETAILS_QUERY_ID:
			// Columns are read one by one across a row with i; a null column ends the row, moves
			// to the next and resets i to 0. Trace for a phone row [_ID, ".../phone_v2", "+1
			// 555-0100", "2", null]: column 1 sets PhoneField, column 2 is the number, column 3 is
			// read inside as type "2" giving " (mobile)", the entry is added, and null column 4
			// moves on.
			if (data.moveToFirst())
			{
				int i=0;
				do
				{
					String col = data.getString(i++);
					if (NameField==true)
					{
						if (col!=null)
						{
							tv.setText(col);
						}
						NameField=false;
					}
					else if (PhoneField==true)
					{
						if (col!=null)
						{ 
							// Reading the type advances i past DATA2, and type "0" also reads
							// DATA3, so the next pass starts after the last column used.
							String coltype = data.getString(i++);
							// The phone type column holds the type ordinal rather than a displayed string.
							typestring = null;
							// Single digits 0 to 9 and two-digit codes 10 to 20 are mapped; any
							// other code, or type "0" with no label, leaves typestring null and
							// gives " (unknown)". Example: type "0" with label "Lab (x)" gives "
							// (Lab x)".
							if (coltype!=null && coltype.length()==1)
							{
								switch (coltype.charAt(0))
								{
								case '0':
									coltype = data.getString(i++);
									if (coltype!=null)
									{
										coltype = coltype.replace("(", "");
										coltype = coltype.replace(")", "");
										typestring = " ("+coltype+")";
									}
									break;
								case '1': typestring = " (home)"; break;
								case '2': typestring = " (mobile)"; break;
								case '3': typestring = " (work)"; break;
								case '4': typestring = " (work fax)"; break;
								case '5': typestring = " (home fax)"; break;
								case '6': typestring = " (pager)"; break;
								case '7': typestring = " (other)"; break;
								case '8': typestring = " (callback)"; break;
								case '9': typestring = " (car)"; break;
								default: break;
								}
							}
							else if (coltype!=null && coltype.length()==2)
							{
								switch (coltype.charAt(0))
								{
								case '1':
									switch (coltype.charAt(1))
									{
									case '0': typestring = " (company main)"; break;
									case '1': typestring = " (isdn)"; break;
									case '2': typestring = " (main)"; break;
									case '3': typestring = " (other fax)"; break;
									case '4': typestring = " (radio)"; break;
									case '5': typestring = " (telex)"; break;
									case '6': typestring = " (tty ttd)"; break;
									case '7': typestring = " (work mobile)"; break;
									case '8': typestring = " (work pager)"; break;
									case '9': typestring = " (assistant)"; break;
									default: break;
									}
									break;
								case '2':
									switch (coltype.charAt(1))
									{
									case '0': typestring = " (mms)"; break;
									default: break;
									}
									break;
								default: break;
								}
							}
							if (typestring!=null)
								sPhone = typestring;
							else 
								sPhone = " (unknown)";
							
							{
								// Numbers are compared by digits only: "+1 555-0100" and
								// "15550100" both reduce to "15550100", so only the first is
								// added.
								sPhoneEdit = col.replaceAll("[^0-9]","");
								//this makes sure the first one encountered is kept
								boolean found = false;
								for (int j=0; j<list.size(); j++)
									if (sPhoneEdit.equals(list.get(j).replaceAll("[^0-9]","")))
									{
										found=true;
										break;
									}
								if (found==false)
								{
									sNumber = col+sPhone;
									list.add(sNumber);
								}
								sPhone="";
							}
							// the last column read decides how to go on
							col = coltype;
						}
						PhoneField=false;
					}
					// Both flags are cleared so a marker only affects the single column after it;
					// after a phone entry col holds the type value, so a null type also ends the
					// row.
					NameField=false;
					PhoneField=false;
					if (col!=null)
					{
						if (col.endsWith("name") && !col.endsWith("nickname"))  // next column is the name
						{
							NameField=true;
						}
						if (col.endsWith("phone_v2"))  // next column is the phone number
						{
							PhoneField=true;
						}
					}
					else
					{
						// When moveToNext fails the walk ends.
						if (!data.moveToNext())
							break;
						i=0;
					}
				} while (true);
			}
			break;
		}
		// Tells the adapter the static list was rebuilt.
		adaptor.notifyDataSetChanged();
	}

	/** 
	 * Callback that's invoked when the system resets the previous created loader
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Nothing to release: the adapter reads the static list, not the cursor, so no cursor
		// reference is held here.
		switch (loader.getId()) {
			case DETAILS_QUERY_ID:
				break;
		}
	}

	/**
	 * Same sum as ExtendedCursorAdapter.getIntPic: character codes added, spaces skipped, and 0
	 * for an empty name.
	 */
	private int getIntPic(String name)
	{
		int i=0, accum=0, length=name.length();
		char c;
		for (i=0; i<length; i++)
		{
			c = name.charAt(i);
			if (c!=' ')
				accum += (int)c;
		}
		return accum;
	}

}
