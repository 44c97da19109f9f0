/*
 * Checks two calls in a row: a long press on 1 offers a dialog whose first item calls the mailbox
 * *99 and labels line b Voicemail, and after hanging up, dialing 203 shows Carol Clark on line a
 * and Carol Clark 203 on line b, so the mailbox label does not carry over.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class VoicemailCallTest {
    @Test
    public void aLongPressOnOneReachesTheMailbox() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.tap("keypad1");
        host.longTap("digit1");
        host.until(() -> host.dialog() != null);
        org.robolectric.Shadows.shadowOf(host.dialog()).clickOnItem(0);
        host.until(() -> SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 3);
        host.until(() -> host.top().findViewById(R.id.lineb) != null && ((TextView) host.view("lineb")).getText().toString().startsWith("Voicemail"));
        assertEquals("*99", SoftPhoneActivity.apps.GetNumber(SoftphoneDialog.iCurrentApp));

        host.tap("hangup");
        // An iCurrentApp of -1 means no current appearance; the test waits for it before dialing
        // again.
        host.until(() -> SoftphoneDialog.iCurrentApp == -1);
        host.tap("keypad1");
        for (String key : new String[] {"digit2", "digit0", "digit3", "makecall"}) host.tap(key);
        host.until(() -> SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 3);
        host.until(() -> ((TextView) host.view("lineb")).getText().toString().equals("Carol Clark 203"));
        assertEquals("the next call is not named as the mailbox", "Carol Clark", ((TextView) host.view("linea")).getText().toString());
    }
}
