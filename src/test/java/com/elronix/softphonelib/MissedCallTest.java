/*
 * Checks that a call ending unanswered leaves a missed call, whether the far end hangs up or the
 * PBX side gives up after giveUpMs. The missed helper waits for the missed-call count in
 * notification 12 and the keypad layout. It then checks that the ring notification and media
 * player are gone and that the newest recent call has the caller's number and type 0.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MissedCallTest {
    /**
     * count is the full notification text and must match exactly.
     */
    private static void missed(Host host, String number, String count) throws Exception {
        host.until(() -> count.equals(host.notification(12)) && SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        assertNull("the ring stops", host.notification(15));
        assertNull(SoftPhoneActivity.softphoneActDialog.mediaPlayer);
        assertEquals(number, SoftPhoneActivity.recentActCalls.get(0).getNumber());
        assertEquals(0, SoftPhoneActivity.recentActCalls.get(0).getType());
    }

    @Test
    public void aCallerWhoHangsUpOrGivesUpBeforeTheAnswerLeavesAMissedCall() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.pbx.ring("alice", "203", "", "", "");
        host.until(() -> SoftPhoneApplication.bRinging);
        host.pbx.hangUpFarEnd("alice", "203");
        // The first missed call here already reads 3, so the count includes earlier missed calls
        // of the account, and the next call makes it 4.
        missed(host, "203", "3 missed calls");

        // No far-end hang-up is sent for this call, so it ends only when the PBX side gives up
        // after 3000 ms.
        host.pbx.giveUpMs = 3000;
        host.pbx.ring("alice", "204", "", "", "");
        host.until(() -> SoftPhoneApplication.bRinging);
        missed(host, "204", "4 missed calls");
    }
}
