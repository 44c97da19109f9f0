/*
 * One fragment class plays two roles, chosen in onActivityCreated. If sRecentLookupKey holds a
 * valid position in recentActCalls, it shows that call's detail; otherwise it shows the whole
 * list. The list role copies recentActCalls into its own calls under SoftphoneDialog.recentsem,
 * and the static shown points at it so updateAdaptor can refresh it from anywhere. Taps change
 * only static keys and flags, then call SoftPhoneActivity.adapterDataSetChanged(1).
 */
package com.elronix.softphonelib;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

import dialog.SoftphoneDialog;

/**
 * The recent calls from SoftPhoneActivity.recentActCalls. A tap shows that call's detail (call,
 * add to contacts, remove) while sRecentLookupKey holds its position.
 */
public class RecentListFragment extends ListFragment {
    public static boolean bReturn;

    /**
     * Only the list role registers here, and onDestroyView clears it, so neither a detail page nor
     * a destroyed view is refreshed.
     */
    private static RecentListFragment shown = null;

    /**
     * A private copy: the adapter reads this list, never recentActCalls, so changes elsewhere show
     * only after updateAdaptor copies them.
     */
    private final ArrayList<RecentCall> calls = new ArrayList<RecentCall>();
    private RecentArrayAdapter adapter;
    private RecentCall detail = null;

    /** Shows the current recentActCalls in the list. */
    public static void updateAdaptor() {
        // Returns quietly when no list page is on screen or there is nothing to copy.
        if (shown == null || shown.adapter == null || SoftPhoneActivity.recentActCalls == null) return;
        try {
            // The copy is made while holding recentsem, which the remove branch of onListItemClick
            // also takes, so the two never interleave.
            SoftphoneDialog.recentsem.acquire();
            shown.calls.clear();
            shown.calls.addAll(SoftPhoneActivity.recentActCalls);
            SoftphoneDialog.recentsem.release();
        } catch (InterruptedException e) {
            return;
        }
        shown.adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recent_list, container, false);
        Button bKeypad = (Button) view.findViewById(R.id.keypad1);
        bKeypad.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in));
        bKeypad.setOnClickListener(SoftPhoneActivity.softphoneActivity);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (SoftPhoneActivity.sRecentLookupKey != null && SoftPhoneActivity.recentActCalls != null) {
            // The key is the row position as text; for example, "2" selects the third call. The
            // size check drops a position the list no longer has and falls back to the list role.
            int pos = Integer.parseInt(SoftPhoneActivity.sRecentLookupKey);
            try {
                SoftphoneDialog.recentsem.acquire();
                if (pos < SoftPhoneActivity.recentActCalls.size()) detail = SoftPhoneActivity.recentActCalls.get(pos);
                SoftphoneDialog.recentsem.release();
            } catch (InterruptedException e) {
                detail = null;
            }
        }
        if (detail != null) {
            ArrayList<String> rows = new ArrayList<String>();
            // Three rows with the same number, one per action: position 0 calls, 1 adds to
            // contacts and 2 removes, as onListItemClick expects.
            for (int i = 0; i < 3; i++) rows.add(detail.getNumber());
            setListAdapter(new RecDetailArrayAdapter(getActivity(), R.layout.details_list_item, rows));
        } else {
            adapter = new RecentArrayAdapter(getActivity(), R.layout.recent_list_item, calls);
            setListAdapter(adapter);
            // Registered before updateAdaptor, which returns early while shown is null.
            shown = this;
            updateAdaptor();
        }
    }

    @Override
    public void onDestroyView() {
        // Clears the pointer only if it still refers to this fragment, since a newer list page may
        // already have registered.
        if (shown == this) shown = null;
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        if (detail == null) {
            // Remembers the tapped row as a position into recentActCalls; this page is rebuilt in
            // the detail role when it is next created.
            SoftPhoneActivity.sRecentLookupKey = String.valueOf(position);
            bReturn = false;
        } else if (position == 0) {
            // Calling returns without a refresh, so the detail stays open.
            SoftPhoneActivity.softphoneActivity.makeCall(detail.getNumber());
            return;
        } else if (position == 1) {
            // Opens the contacts editor for a new contact with this number filled in.
            Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
            intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, detail.getNumber());
            startActivity(intent);
            return;
        } else {
            try {
                SoftphoneDialog.recentsem.acquire();
                // RecentCall does not override equals, so remove drops this exact object from both
                // lists.
                SoftPhoneActivity.recentCalls.remove(detail);
                SoftPhoneActivity.recentActCalls.remove(detail);
                SoftphoneDialog.recentsem.release();
            } catch (InterruptedException e) {
                return;
            }
            // Clearing the key sends the page back to the list role the next time it is created.
            SoftPhoneActivity.sRecentLookupKey = null;
            bReturn = true;
        }
        SoftPhoneActivity.adapterDataSetChanged(1);
    }
}
