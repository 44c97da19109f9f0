/*
 * getItem builds each page and records the lookup key it used. getItemPosition checks a live
 * fragment against the current key and that page's refresh flag, and returns POSITION_NONE so that
 * FragmentStatePagerAdapter drops the fragment and calls getItem again. Refresh flags are cleared
 * as soon as they are read, so one raise causes one rebuild. setPrimaryItem reports the shown page
 * to SoftPhoneActivity.
 */
package com.elronix.softphonelib;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * The four tabs: favourites, recents, contacts and users. Each page shows its list, or its details
 * while its lookup key is set; a page whose refresh flag is raised is rebuilt on
 * notifyDataSetChanged.
 */
public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * One-shot signals: raise the flag before notifyDataSetChanged, and getItemPosition clears it
     * when it reads it.
     */
    public static boolean bRefreshFavourites = false;
    public static boolean bRefreshRecents = false;
    public static boolean bRefreshContacts = false;
    public static boolean bRefreshUsers = false;

    private final CharSequence[] titles;
    private final int count;
    /** The lookup key each page was built with. */
    private final String[] builtKeys = new String[4];

    public ViewPagerAdapter(FragmentManager fm, CharSequence[] titles, int count) {
        // Only the page on screen is resumed; the neighbouring pages stay in STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.titles = titles;
        this.count = count;
    }

    private static String lookupKey(int position) {
        switch (position) {
            case SoftPhoneActivity.FAVOURITES_TAB: return SoftPhoneActivity.sFavouriteLookupKey;
            case SoftPhoneActivity.RECENTS_TAB: return SoftPhoneActivity.sRecentLookupKey;
            case SoftPhoneActivity.CONTACTS_TAB: return SoftPhoneActivity.sContactLookupKey;
            // Any position other than the three named tabs is treated as the users tab.
            default: return SoftPhoneActivity.sUsersLookupKey;
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        String key = lookupKey(position);
        // Remembered so that getItemPosition can tell whether the key has changed since this page
        // was built.
        builtKeys[position] = key;
        switch (position) {
            case SoftPhoneActivity.FAVOURITES_TAB:
                return key != null ? new FavouriteDetailsFragment() : new FavouriteListFragment();
            case SoftPhoneActivity.RECENTS_TAB:
                // Recents always uses the same class; RecentListFragment picks list or detail from
                // sRecentLookupKey itself.
                return new RecentListFragment();
            case SoftPhoneActivity.CONTACTS_TAB:
                return key != null ? new ContactDetailsFragment() : new ContactListFragment();
            default:
                return key != null ? new UsersDetailsFragment() : new UsersListFragment();
        }
    }

    private static int pageOf(Object fragment) {
        // FavouriteListFragment extends ContactListFragment, so it must be tested before the
        // ContactListFragment check, or favourites would map to the contacts tab.
        if (fragment instanceof FavouriteListFragment || fragment instanceof FavouriteDetailsFragment)
            return SoftPhoneActivity.FAVOURITES_TAB;
        if (fragment instanceof RecentListFragment) return SoftPhoneActivity.RECENTS_TAB;
        if (fragment instanceof ContactListFragment || fragment instanceof ContactDetailsFragment)
            return SoftPhoneActivity.CONTACTS_TAB;
        return SoftPhoneActivity.USERS_TAB;
    }

    @Override
    public int getItemPosition(@NonNull Object fragment) {
        int position = pageOf(fragment);
        boolean refresh;
        switch (position) {
            // The flag is read and cleared, and it is consumed even when the key check alone would
            // already force a rebuild.
            case SoftPhoneActivity.FAVOURITES_TAB: refresh = bRefreshFavourites; bRefreshFavourites = false; break;
            case SoftPhoneActivity.RECENTS_TAB: refresh = bRefreshRecents; bRefreshRecents = false; break;
            case SoftPhoneActivity.CONTACTS_TAB: refresh = bRefreshContacts; bRefreshContacts = false; break;
            default: refresh = bRefreshUsers; bRefreshUsers = false; break;
        }
        String key = lookupKey(position);
        // The comparison handles null keys. For example, key "abc" with a null built key (the page
        // was built as the list) gives POSITION_NONE, and getItem then builds the details
        // fragment; null with null keeps the page.
        if (refresh || (key == null ? builtKeys[position] != null : !key.equals(builtKeys[position])))
            return POSITION_NONE;
        return POSITION_UNCHANGED;
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, final int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        // setPrimaryItem is called repeatedly, so the activity is told only when the shown page
        // differs from the one it last recorded.
        if (position != SoftPhoneActivity.iPagerPrimaryPosition) {
            // Posted rather than called directly, so the activity's update runs after the pager
            // finishes its current pass.
            container.post(new Runnable() {
                @Override
                public void run() {
                    SoftPhoneActivity.setPagerPrimaryPosition(position);
                }
            });
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles must hold at least count entries.
        return titles[position];
    }

    @Override
    public int getCount() {
        return count;
    }
}
