/*
 * Loads contacts with a CursorLoader built from selection() and selectionArgs(), and binds each
 * row's name and thumbnail URI through a SimpleCursorAdapter. A tap reads that row's lookup key,
 * name and photo and hands them to pick(), then calls SoftPhoneActivity.adapterDataSetChanged(1).
 * Subclasses change the layout, the filter and where the choice lands by overriding layoutId,
 * selection, selectionArgs and pick. The search string is static and shared by every instance, and
 * it is read only when onCreateLoader runs.
 */
package com.elronix.softphonelib;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.io.InputStream;

/**
 * The device's contacts that have a phone number, filtered by the contacts search. A tap opens
 * the contact's details through sContactLookupKey.
 */
public class ContactListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static, so the picked name, photo and flag outlive this fragment and can be read by other
     * screens; pick() sets bReturn to false.
     */
    public static boolean bReturn;
    public static String sName;
    public static Bitmap photo;
    static String mSearchString;

    /**
     * Column order matters: onListItemClick reads _ID at index 0, LOOKUP_KEY at 1 and
     * DISPLAY_NAME_PRIMARY at 2.
     */
    private static final String[] PROJECTION = {Contacts._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME_PRIMARY,
            Contacts.PHOTO_THUMBNAIL_URI};
    /**
     * FROM and TO pair by index: the display name fills text_name and the thumbnail URI fills
     * contact_thumbnail.
     */
    private static final String[] FROM = {Contacts.DISPLAY_NAME_PRIMARY, Contacts.PHOTO_THUMBNAIL_URI};
    private static final int[] TO = {R.id.text_name, R.id.contact_thumbnail};

    private SimpleCursorAdapter mAdapter;

    /** Sets the contacts search; an empty or null query clears it. */
    public static void jumpToName(String query) {
        mSearchString = (query == null || query.length() == 0) ? null : query;
    }

    protected int layoutId() {
        return R.layout.contact_list;
    }

    /** Which contacts the page lists. */
    protected String selection() {
        // With mSearchString "an", this adds a LIKE ? test on the display name, and selectionArgs
        // supplies "%an%", so any name containing "an" anywhere matches.
        return Contacts.HAS_PHONE_NUMBER + "=1" + (mSearchString != null ? " AND " + Contacts.DISPLAY_NAME_PRIMARY + " LIKE ?" : "");
    }

    protected String[] selectionArgs() {
        // Must stay in step with selection(): exactly one argument when the LIKE placeholder is
        // present, null when it is not.
        return mSearchString != null ? new String[] {"%" + mSearchString + "%"} : null;
    }

    /** Opens the details of the tapped contact. */
    protected void pick(String lookupKey, String name, Bitmap picture) {
        sName = name;
        photo = picture;
        bReturn = false;
        // A non-null contact key makes ViewPagerAdapter build ContactDetailsFragment for the
        // contacts tab instead of this list.
        SoftPhoneActivity.sContactLookupKey = lookupKey;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layoutId(), container, false);
        // Every list page has a keypad button, and the activity is its click listener, so
        // SoftPhoneActivity.softphoneActivity must be set before this view is created.
        Button bKeypad = (Button) view.findViewById(R.id.keypad1);
        bKeypad.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in));
        bKeypad.setOnClickListener(SoftPhoneActivity.softphoneActivity);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.users_list_item, null, FROM, TO, 0) {
            @Override
            public void setViewImage(ImageView v, String value) {
                // A row with no thumbnail URI arrives as an empty string and gets the round
                // placeholder instead of an image load.
                if (value.length() == 0) v.setImageResource(R.drawable.round);
                else super.setViewImage(v, value);
            }
        };
        setListAdapter(mAdapter);
        // Loader id 0. After a configuration change, initLoader reuses the existing loader and its
        // last cursor rather than querying again.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Names are sorted without regard to case, so capitalisation does not change the list
        // order.
        return new CursorLoader(getActivity(), Contacts.CONTENT_URI, PROJECTION, selection(), selectionArgs(),
                Contacts.DISPLAY_NAME_PRIMARY + " COLLATE NOCASE ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor; the loader owns it and closes it.
        mAdapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // The cursor may be gone after a reset, or shorter than the tapped position after a
        // reload; in either case the tap is ignored.
        if (cursor == null || !cursor.moveToPosition(position)) return;
        Bitmap picture = null;
        // The lookup URI combines the row id and the lookup key, so the contact can still be found
        // if its id changes.
        Uri contact = Contacts.getLookupUri(cursor.getLong(0), cursor.getString(1));
        // try-with-resources closes the stream. A null stream means the contact has no photo.
        try (InputStream in = Contacts.openContactPhotoInputStream(getActivity().getContentResolver(), contact)) {
            if (in != null) picture = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            // Any failure to open or decode the photo leaves it null, so the tap still goes
            // through.
            picture = null;
        }
        pick(cursor.getString(1), cursor.getString(2), picture);
        // Called after pick, so the refreshed pages see the new static values.
        SoftPhoneActivity.adapterDataSetChanged(1);
    }
}
