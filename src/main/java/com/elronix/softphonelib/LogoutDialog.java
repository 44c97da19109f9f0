/*
 * Builds a yes/no alert whose title comes from the "title" argument. Only the yes button acts, by
 * calling logout on the activity passed to initialise.
 */
package com.elronix.softphonelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks whether to log out; yes logs the activity's account out and returns to pairing.
 */
public class LogoutDialog extends DialogFragment {
    /**
     * Not part of the fragment's saved state, so a dialog recreated by the system has it null and
     * yes does nothing.
     */
    private SoftPhoneActivity activity;

    public void initialise(SoftPhoneActivity activity) {
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments with a "title" entry must be set before the dialog is shown; with no
        // arguments, getArguments() returns null and this throws.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setPositiveButton(R.string.sayYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (activity != null) activity.logout();
                    }
                })
                .setNegativeButton(R.string.sayNo, null)
                .create();
    }
}
