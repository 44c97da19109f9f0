/*
 * Shows one device contact's name, photo and phone numbers, and dials a number when its row is
 * tapped. onCreateView sets up the text view, list and adapter; onActivityCreated then starts a
 * loader for the contact-data rows whose lookup key matches the key held in SoftPhoneActivity,
 * sorted by mimetype. onLoadFinished walks each row column by column, shows the first name found,
 * and lists phone numbers with their type labels, skipping numbers whose digits are already
 * listed. The photo comes from ContactListFragment or, when absent, from a stock picture chosen by
 * a sum over the name's characters.
 */
package com.elronix.softphonelib;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.ContactsContract;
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

public class ContactDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    private TextView tv;
    Animation slideDown;
    Animation slideSide;
    ArrayAdapter<String> adaptor;
    static ImageView iv;
    /**
     * Column 0 is the row id and column 1 the mimetype; the load scan relies on this order and
     * reads the value after a mimetype as a name or a number.
     */
    private final static String[] PROJECTION =new String[]{//projection array for detail fragment
            "_id", "mimetype", "data1", "data2", "data3", "data4", "data5", "data6",
            "data7", "data8", "data9", "data10", "data11", "data12", "data13", "data14", "data15"
    };
    final int DETAILS_QUERY_ID = 0;
    /**
     * The lookup key is bound through mSelectionArgs as a query parameter rather than being pasted
     * into the selection text.
     */
    private static final String SELECTION = "lookup = ?";
    private static final String SORT_ORDER = ContactsContract.Data.MIMETYPE;
    private String mLookupKey;
    private String[] mSelectionArgs = { "" };
    /**
     * Backs the adapter; it is cleared and refilled by each load and is read by the click listener
     * to find the tapped number.
     */
    final ArrayList<String> list = new ArrayList<String>();
    private ListView lv = null;

    @Override//================ DETAILS FRAGMENT ====================
    public void onActivityCreated(Bundle savedInstanceState) {//called at Activity Created or when user selects a contact
        super.onActivityCreated(savedInstanceState);
        // Without a lookup key no loader starts, so the number list and the name view are not
        // filled.
        if (SoftPhoneActivity.sContactLookupKey!=null) {
            mLookupKey=SoftPhoneActivity.sContactLookupKey;
            getLoaderManager().initLoader(DETAILS_QUERY_ID, null,this);
        }
        else{
            if (SoftPhoneApplication.bLog2) Log.d("DetailsFrag","null sLookupKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,//====================== DETAIL FRAGMENT CREATE =========================
                             Bundle savedInstanceState) {
        FirebaseCrashlytics.getInstance().setCustomKey("view", "consDetail");
        final View contactView = inflater.inflate(R.layout.favourite_details_fragmentf, container, false);
        tv=(TextView)contactView.findViewById(R.id.linetext);
        slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        tv.startAnimation(slideSide);
        iv=(ImageView)contactView.findViewById(R.id.basepic);
        slideDown = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_down);
        iv.startAnimation(slideDown);
        lv = (ListView)contactView.findViewById(R.id.sampleListView);
        slideSide = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_side);
        lv.startAnimation(slideSide);
        adaptor=new DetailArrayAdapter(getActivity(),R.layout.details_list_item,list);
        lv.setAdapter(adaptor);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Example: "0123 456 (mobile)" is cut at its last "(" to "0123 456 ", then every
                // character other than digits, +, * and # is dropped, giving "0123456"; an empty
                // result or no activity means no call.
                if (position<list.size())
                {
                    String sSend=list.get(position);
                    int iLabel=sSend.lastIndexOf("(");
                    if (iLabel>=0) sSend=sSend.substring(0,iLabel);//remove the label
                    sSend = sSend.replaceAll("[^0-9+*#]","");//allow free characters, and numbers & +
                    if ((sSend.length()>0)&&(SoftPhoneActivity.softphoneActivity!=null)) {
                        SoftPhoneActivity.softphoneActivity.makeCall(sSend);
                    }
                }
            }
        });
        // With no name, i stays 0, so the first stock picture is used whenever there is no photo.
        int i=0; if (ContactListFragment.sName!=null) i=getIntPic(ContactListFragment.sName);
        if (ContactListFragment.photo!=null)
            iv.setImageBitmap(ContactListFragment.photo);
        else  {
            // Remainders 0 to 5 each get their own picture; any other remainder gets picture6.
            switch (i % SoftPhoneActivity.rivNum) {
                case 0:    iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture0));    break;
                case 1:    iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture1));    break;
                case 2:    iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture2));    break;
                case 3:    iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture3));    break;
                case 4:    iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture4));    break;
                case 5:    iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture5));    break;
                default:    iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),R.drawable.picture6));    break;
            }
        }
        return contactView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {//=========== START CURSOR LOADING DETAIL DATA ===========================
        // Clearing here drops a previous contact's numbers before the new query runs.
        list.clear();
        switch (id) {
            case DETAILS_QUERY_ID:
                mSelectionArgs[0] = mLookupKey;//pass the selected contact as a parameter (selectionargs)
                return new CursorLoader(getActivity(),
                        ContactsContract.Data.CONTENT_URI, PROJECTION, SELECTION, mSelectionArgs, SORT_ORDER);
        }
        // Any other id gets no loader.
        return null;
    }

    @Override//Called when a previously created loader has finished its load
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        list.clear();//called multiple times on a same cursor
        // An empty cursor skips parsing and leaves the list empty before the adapter is notified.
        if (loader.getId() == DETAILS_QUERY_ID && cursor.moveToFirst()) {
            String resultType = null;//label appended to the phone number
            boolean isName = false;//next column holds the contact name
            boolean nameShown = false;//user contact name is already displayed when found first time
            boolean isPhone = false;//next column holds a phone number
            int columnIndex;
            String columnData;
            // The outer loop visits each row and the inner loop restarts at column 0, while
            // isName, isPhone, nameShown and resultType carry over between rows.
            while (true) {
                columnIndex = 0;
                while (true) {//scan the columns of the row until an empty one
                    columnData = cursor.getString(columnIndex++);
                    // Only the first non-empty name across all rows is shown; once nameShown is
                    // set, later name rows are ignored.
                    if (isName && !nameShown) {
                        if (columnData != null && columnData.length() > 0) {
                            tv.setText(columnData);
                            nameShown = true;
                        }
                        isName = false;
                    } else if (isPhone) {//======================= PHONE NUMBER followed by type (and label for custom type)
                        if (columnData != null) {
                            String resultNumber = columnData;
                            boolean hasType = true;
                            // In a phone row the columns after the mimetype are read in turn as
                            // number, type code and, for type "0", a custom label, each read
                            // advancing columnIndex.
                            columnData = cursor.getString(columnIndex++);//type
                            if (columnData != null) {
                                switch (columnData) {
                                    case "0"://custom type, the label follows
                                        columnData = cursor.getString(columnIndex++);
                                        if (columnData != null) {
                                            // Parentheses are stripped from the custom label so
                                            // that the click handler's cut at the last "(" still
                                            // finds the label's start.
                                            columnData = columnData.replace("(", "").replace(")", "");
                                            resultType = " (".concat(columnData).concat(")");
                                        } else hasType = false;
                                        break;
                                    case "1": resultType = " (home)";    break;
                                    case "2": resultType = " (mobile)";    break;
                                    case "3": resultType = " (work)";    break;
                                    case "4": resultType = " (work fax)";    break;
                                    case "5": resultType = " (home fax)";    break;
                                    case "6": resultType = " (pager)";    break;
                                    case "7": resultType = " (other)";    break;
                                    case "8": resultType = " (callback)";    break;
                                    case "9": resultType = " (car)";    break;
                                    case "10": resultType = " (company main)";    break;
                                    case "11": resultType = " (isdn)";    break;
                                    case "12": resultType = " (main)";    break;
                                    case "13": resultType = " (other fax)";    break;
                                    case "14": resultType = " (radio)";    break;
                                    case "15": resultType = " (telex)";    break;
                                    case "16": resultType = " (tty ttd)";    break;
                                    case "17": resultType = " (work mobile)";    break;
                                    case "18": resultType = " (work pager)";    break;
                                    case "19": resultType = " (assistant)";    break;
                                    case "20": resultType = "mms";    break;
                                    default: hasType = false;
                                }
                            } else hasType = false;
                            //check if already exist (when the same number appears more than once)
                            String compare = resultNumber.replaceAll("[^0-9]","");//keep only numeric
                            boolean doAdd=true;
                            for(int i=0;i < list.size();i++) {
                                if (compare.equals(list.get(i).replaceAll("[^0-9]",""))) {
                                    doAdd=false;
                                    break;
                                }
                            }
                            if (doAdd) {
                                if (hasType)
                                    list.add(resultNumber.concat(resultType));//============= ADD TO THE PHONE NUMBERS LIST
                                else list.add(resultNumber.concat(" (unknown)"));//if missing type
                            }
                        }
                        isPhone = false;
                    }
                    // These tests run on whichever value was read last, including a phone's type
                    // or label; a value ending in "name" but not "nickname" marks the next column
                    // as the contact name.
                    if (columnData != null && columnData.endsWith("name") && !columnData.endsWith("nickname")) {
                        isName = true;
                    }
                    if (columnData != null && columnData.endsWith("phone_v2")) {//mimetypes
                        isPhone = true;
                    }
                    // A null value, including a missing type or label inside a phone row, ends the
                    // scan of that row.
                    if (columnData == null) break;//rest of the row is not checked
                }
                if (!cursor.moveToNext()) break;
			}
		}
		// The adapter is notified once after the whole cursor is parsed, and also when the cursor
		// was empty, so the list view shows the rebuilt list.
		adaptor.notifyDataSetChanged();
	}

	@Override//===================================================
	public void onLoaderReset(Loader<Cursor> loader) {
		// No cursor data is kept, so a reset needs no cleanup.
		switch (loader.getId()) {
            case DETAILS_QUERY_ID:
                break;
        }
	}
	/**
	 * Example: "Al B" gives 65 + 108 + 66 = 239 because the space (32) is skipped; onCreateView
	 * takes this sum modulo SoftPhoneActivity.rivNum.
	 */
	private int getIntPic(String s){//sums the non-space characters of the name for pic assignment
        int iTot=0;
        char t;
        int n=s.length();
        for (int i=0;i<n;i++){
            t=s.charAt(i);
            if (t!=32) iTot+=t;
        }
        return iTot;
    }
}
