/*
 * Turns the contacts picked in the shared contact tables of SoftphoneDialog into the recipient set
 * for a new chat, then closes. The tables are parallel lists read at the same position j:
 * internalContactIdx, internalContactSelected, internalContactType and internalContactNames.
 * onStart clears every selection flag and wires the newmsg2 button to onClick. onClick, or
 * onNewIntent when it carries an "sDevIdx" extra, holds contactsem while it gathers the chosen
 * device numbers. Group and skill entries are expanded into their member devices, and duplicates
 * are dropped. The sorted result is written to SoftPhoneApplication.sNewDevs as "D_"-prefixed
 * numbers and to sNewNames as a comma-joined list of names.
 */
package com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.elronix.softphonelib.SoftPhoneActivity;
import com.elronix.softphonelib.SoftPhoneApplication;
import com.elronix.softphonelib.UsersListFragment;
import com.pocketitel.phone.R;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.DemoMessagesActivity;

import dialog.SoftphoneDialog;

import java.util.ArrayList;
import java.util.Collections;

public class ActivityStyledContacts extends DemoMessagesActivity {

    private static final String TAG = "ActivityStyledContacts";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (SoftPhoneApplication.bLog)
            Log.e(TAG, "onCreate");
        // The layout is only set when chatMsgs exists; else the screen closes.
        if (SoftPhoneApplication.chatMsgs == null) {
            Log.e(TAG, "CHAT is NULL");
            finish();
        } else {

            setContentView(R.layout.activity_styled_contacts);

        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (SoftPhoneApplication.bLog)
            Log.e(TAG, "onStart " + SoftPhoneApplication.bMsgActive);
        if (SoftPhoneApplication.bLog8)
            Log.e(TAG, "Clear all selected contacts");
        // The loop runs over the length of the index list but resets the selected-flag list, so
        // the two lists must hold the same number of entries.
        int i, listLen = SoftphoneDialog.internalContactIdx.size();
        for (i = 0; i < listLen; i++) {
            SoftphoneDialog.internalContactSelected.set(i, "0");
        }

        // The button is kept in the static UsersListFragment.bView field, where that class can
        // reach it too.
        UsersListFragment.bView = (Button) findViewById(R.id.newmsg2);
        UsersListFragment.bView.setOnClickListener(this::onClick);
    }

    public void onClick(View view) {

        setContentView(R.layout.activity_styled_dialogs);
        // Both outputs start empty because the code below only appends to them with concat.
        SoftPhoneApplication.sNewDevs = "";
        SoftPhoneApplication.sNewNames = "";
        try {
            // If the wait is interrupted, the activity closes without having taken the semaphore,
            // so it returns without releasing it.
            SoftphoneDialog.contactsem.acquire();
        } catch (InterruptedException e) {
            Log.e("STY", "Sema exception");
            finish();
            return;
        }
        if (SoftphoneDialog.internalContactIdx != null) {
            int i, j, k, l;
            int listLen = SoftphoneDialog.internalContactIdx.size();
            ArrayList<Integer> tmpDevs = new ArrayList<>();
            for (j = 0; j < listLen; j++) {
                // A selected contact's flag is reset to "0" once it is used, so the next pick
                // starts with nothing selected.
                if (SoftphoneDialog.internalContactSelected.get(j).equals("1")) {
                    SoftphoneDialog.internalContactSelected.set(j, "0");
                    if (SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_EXTN)) {
                        // Linear duplicate check: if k reaches the end of the list, the number is
                        // new. For example, with tmpDevs [12, 15], index "15" stops at k=1 and is
                        // skipped, while "20" ends at k=2 and is added.
                        for (k = 0; k < tmpDevs.size(); k++) {
                            if (tmpDevs.get(k).equals(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(j))))
                                break;
                        }
                        if (k == tmpDevs.size())
                            tmpDevs.add(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(j)));
                    } else if (SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_GROUP) || SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_SKILL)) {
                        i = Integer.parseInt(SoftphoneDialog.internalContactIdx.get(j));
                        // Group numbers must fall in the range [maxPhoneDeviceID, maxPhoneDeviceID
                        // + numberOfGroups). For example, 100 and 5 would accept 100 to 104 only.
                        // An index outside the range adds nothing.
                        if (i >= SoftphoneDialog.maxPhoneDeviceID && i < (SoftphoneDialog.maxPhoneDeviceID + SoftphoneDialog.numberOfGroups)) {
                            // i is reused here as the position in grpmembers. Only the first
                            // member list whose getIdx matches is expanded, and the break below
                            // ends the search.
                            for (i = 0; i < SoftPhoneActivity.grpmembers.size(); i++) {
                                if (SoftPhoneActivity.grpmembers.get(i).getIdx() == Integer.parseInt(SoftphoneDialog.internalContactIdx.get(j))) {
                                    int grlen = SoftPhoneActivity.grpmembers.get(i).getSize();
                                    for (k = 0; k < grlen; k++) {
                                        // Each member device goes through the same linear
                                        // duplicate check, so a device that belongs to two
                                        // selected groups appears once.
                                        for (l = 0; l < tmpDevs.size(); l++) {
                                            if (tmpDevs.get(l).equals(Integer.parseInt(SoftPhoneActivity.grpmembers.get(i).getDevice(k))))
                                                break;
                                        }
                                        if (l == tmpDevs.size())
                                            tmpDevs.add(Integer.parseInt(SoftPhoneActivity.grpmembers.get(i).getDevice(k)));
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else if (SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_SELF)) {
                    for (k = 0; k < tmpDevs.size(); k++) {
                        if (tmpDevs.get(k).equals(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(j))))
                            break;
                    }
                    if (k == tmpDevs.size())
                        tmpDevs.add(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(j)));
                }
            }
            // The sort is numeric because the list holds Integer values. For example, [15, 3, 12]
            // becomes "D_3D_12D_15", with no separator between entries.
            Collections.sort(tmpDevs);
            if (tmpDevs.size() >= 1) {
                int nlen = tmpDevs.size();
                for (k = 0; k < nlen; k++) {
                    SoftPhoneApplication.sNewDevs = SoftPhoneApplication.sNewDevs.concat("D_" + tmpDevs.get(k));
                    // The name is found by comparing each index string with the device number
                    // written back as text. The first match ends the search, so a repeated index
                    // contributes one name.
                    for (l = 0; l < listLen; l++) {
                        if (SoftphoneDialog.internalContactIdx.get(l).equals(String.valueOf(tmpDevs.get(k)))) {
                            // An entry equal to spgidx stays in sNewDevs but adds no name. Only
                            // names after the first get a ", " prefix, so "Ann" and "Bo" give
                            // "Ann, Bo".
                            if (!SoftphoneDialog.internalContactIdx.get(l).equals(SoftPhoneApplication.spgidx)) {
                                if (SoftPhoneApplication.sNewNames.length() > 0) {
                                    SoftPhoneApplication.sNewNames = SoftPhoneApplication.sNewNames.concat(", " + SoftphoneDialog.internalContactNames.get(l));
                                } else {
                                    SoftPhoneApplication.sNewNames = SoftPhoneApplication.sNewNames.concat(SoftphoneDialog.internalContactNames.get(l));
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // The semaphore is released before finish, and the return skips the second release
            // below.
            SoftphoneDialog.contactsem.release();
            finish();
            return;
        }
        // Reached when the index list is null: nothing is gathered, and sNewDevs and sNewNames
        // stay empty.
        SoftphoneDialog.contactsem.release();
        finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (SoftPhoneApplication.bLog)
            Log.e(TAG, "onDestroy");
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen and returns true, so the key is consumed and not passed to the
        // base class.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle bb;
        int i, j, k, l;
        if (intent == null)
            return;
        bb = intent.getExtras();
        if (bb != null) {
            // Only an intent carrying "sDevIdx" is acted on. Any other new intent leaves the
            // screen as it is.
            if (bb.containsKey("sDevIdx")) {
                String tDev = intent.getStringExtra("sDevIdx");

                setContentView(R.layout.activity_styled_dialogs);
                SoftPhoneApplication.sNewDevs = "";
                SoftPhoneApplication.sNewNames = "";
                try {
                    SoftphoneDialog.contactsem.acquire();
                } catch (InterruptedException e) {
                    Log.e("STY", "Sema exception");
                    finish();
                    return;
                }
                if (SoftphoneDialog.internalContactIdx != null) {
                    int listLen = SoftphoneDialog.internalContactIdx.size();
                    ArrayList<Integer> tmpDevs = new ArrayList<>();
                    for (j = 0; j < listLen; j++) {
                        // Same gathering as onClick, except that the contact whose index equals
                        // tDev counts as chosen even when its flag is not "1".
                        if (SoftphoneDialog.internalContactIdx.get(j).equals(tDev) || SoftphoneDialog.internalContactSelected.get(j).equals("1")) {
                            SoftphoneDialog.internalContactSelected.set(j, "0");
                            if (SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_EXTN)) {
                                for (k = 0; k < tmpDevs.size(); k++) {
                                    if (tmpDevs.get(k).equals(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(j))))
                                        break;
                                }
                                if (k == tmpDevs.size())
                                    tmpDevs.add(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(j)));
                            } else if (SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_GROUP) || SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_SKILL)) {
                                i = Integer.parseInt(SoftphoneDialog.internalContactIdx.get(j));
                                if (i >= SoftphoneDialog.maxPhoneDeviceID && i < (SoftphoneDialog.maxPhoneDeviceID + SoftphoneDialog.numberOfGroups)) {
                                    for (i = 0; i < SoftPhoneActivity.grpmembers.size(); i++) {
                                        if (SoftPhoneActivity.grpmembers.get(i).getIdx() == Integer.parseInt(SoftphoneDialog.internalContactIdx.get(j))) {
                                            int grlen = SoftPhoneActivity.grpmembers.get(i).getSize();
                                            for (k = 0; k < grlen; k++) {
                                                for (l = 0; l < tmpDevs.size(); l++) {
                                                    if (tmpDevs.get(l).equals(Integer.parseInt(SoftPhoneActivity.grpmembers.get(i).getDevice(k))))
                                                        break;
                                                }
                                                if (l == tmpDevs.size())
                                                    tmpDevs.add(Integer.parseInt(SoftPhoneActivity.grpmembers.get(i).getDevice(k)));
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (SoftphoneDialog.internalContactType.get(j).equals(SoftPhoneApplication.TYPE_SELF)) {
                            for (k = 0; k < tmpDevs.size(); k++) {
                                if (tmpDevs.get(k).equals(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(j))))
                                    break;
                            }
                            if (k == tmpDevs.size())
                                tmpDevs.add(Integer.parseInt(SoftphoneDialog.internalContactIdx.get(j)));
                        }
                    }
                    // The sorting and the string building below match onClick step for step, so
                    // the same choice of contacts gives the same sNewDevs and sNewNames.
                    Collections.sort(tmpDevs);
                    if (tmpDevs.size() >= 1) {
                        int nlen = tmpDevs.size();
                        for (k = 0; k < nlen; k++) {
                            SoftPhoneApplication.sNewDevs = SoftPhoneApplication.sNewDevs.concat("D_" + tmpDevs.get(k));
                            for (l = 0; l < listLen; l++) {
                                if (SoftphoneDialog.internalContactIdx.get(l).equals(String.valueOf(tmpDevs.get(k)))) {
                                    if (!SoftphoneDialog.internalContactIdx.get(l).equals(SoftPhoneApplication.spgidx)) {
                                        if (SoftPhoneApplication.sNewNames.length() > 0) {
                                            SoftPhoneApplication.sNewNames = SoftPhoneApplication.sNewNames.concat(", " + SoftphoneDialog.internalContactNames.get(l));
                                        } else {
                                            SoftPhoneApplication.sNewNames = SoftPhoneApplication.sNewNames.concat(SoftphoneDialog.internalContactNames.get(l));
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    SoftphoneDialog.contactsem.release();
                    finish();
                    return;
                }
                SoftphoneDialog.contactsem.release();
                finish();
            }
        }
    }
}
