/*
 * Dials 203 from the keypad and follows the call. After state 3 the line labels show the name and
 * "name number", and quality4 becomes visible. DPAD down opens the stats text, whose received
 * packet count must grow over 500 ms, and DPAD up closes it. Pause moves the state to 11. Hang-up
 * ends the call and adds 203 as the newest recent call with type 1.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {
    @Test
    public void aCallConnectsShowsItsLineAndStatsHoldsAndEndsInRecents() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.tap("keypad1");
        for (String key : new String[] {"digit2", "digit0", "digit3", "makecall"}) host.tap(key);
        host.until(() -> SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 3);
        host.until(() -> ((TextView) host.view("lineb")).getText().toString().equals("Carol Clark 203"));
        assertEquals("Carol Clark", ((TextView) host.view("linea")).getText().toString());
        host.until(() -> host.view("quality4").getVisibility() == View.VISIBLE);

        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        // The count is read before the pause, so the later check proves packets keep arriving
        // during the call.
        long before = SoftphoneDialog.iRtpRXDPackets;
        host.settle(500);
        assertTrue(((TextView) host.view("statsText")).getText().length() > 0);
        assertTrue("the counts grow", SoftphoneDialog.iRtpRXDPackets > before);
        host.key(KeyEvent.KEYCODE_DPAD_UP);

        host.tap("pause");
        host.until(() -> SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 11);
        host.tap("hangup");
        // Waiting for six entries means the new call has been added before get(0) is read. Its
        // type is 1 here, whereas a missed call has type 0.
        host.until(() -> !SoftphoneDialog.bCallActive && SoftPhoneActivity.recentActCalls.size() == 6);
        assertEquals("203", SoftPhoneActivity.recentActCalls.get(0).getNumber());
        assertEquals(1, SoftPhoneActivity.recentActCalls.get(0).getType());
    }
}
