/*
 * Reuses ContactListFragment's loader, adapter and tap handling, changing only the layout, the
 * query and the target of the pick. The search string is ignored, so favourites are never
 * filtered.
 */
package com.elronix.softphonelib;

import android.graphics.Bitmap;
import android.provider.ContactsContract.Contacts;

/**
 * The starred device contacts. A tap opens the favourite's details through sFavouriteLookupKey.
 */
public class FavouriteListFragment extends ContactListFragment {
    /**
     * These hide the parent's fields of the same name, so picking a favourite leaves the contacts
     * page's values untouched.
     */
    public static boolean bReturn;
    public static String sName;
    public static Bitmap photo;

    @Override
    protected int layoutId() {
        return R.layout.favourite_list;
    }

    @Override
    protected String selection() {
        return Contacts.STARRED + "=1 AND " + Contacts.HAS_PHONE_NUMBER + "=1";
    }

    @Override
    protected String[] selectionArgs() {
        return null;
    }

    @Override
    protected void pick(String lookupKey, String name, Bitmap picture) {
        sName = name;
        photo = picture;
        bReturn = false;
        SoftPhoneActivity.sFavouriteLookupKey = lookupKey;
    }
}
