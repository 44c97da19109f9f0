/*
 * Rings alice twice from the PBX side. The call from 202 must show the calling layout in state 7,
 * post notification 15 with the caller's name, play the ringtone, keep "Sales" as the called name
 * and set wake type 3. Sliding myseek one way answers that call. The call from 203 is refused by
 * sliding the other way, which must clear the ring, the notification and the wake lock.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    @Test
    public void anIncomingCallRingsIsAnsweredWithTheSliderAndAnotherIsRejected() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.pbx.ring("alice", "202", "", "600", "Sales");
        host.until(() -> SoftPhoneApplication.bRinging && SoftPhoneActivity.iLastView == R.layout.calling_active);
        assertEquals(7, SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp));
        // Notification 15 carries the caller's display name, Bob Brown for 202, not the number.
        assertEquals("Bob Brown", host.notification(15));
        assertNotNull(SoftPhoneActivity.softphoneActDialog.mediaPlayer);
        assertTrue(SoftPhoneActivity.softphoneActDialog.mediaPlayer.isPlaying());
        assertEquals("Sales", SoftPhoneApplication.calledName);
        assertEquals("the ring wakes the screen", 3, SoftPhoneActivity.wakeWlType);

        host.slide("myseek", true);
        host.until(() -> SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 3);
        assertFalse(SoftPhoneApplication.bRinging);
        host.tap("hangup");
        host.until(() -> !SoftphoneDialog.bCallActive);

        // The second ring starts only after bCallActive drops, so its checks of bRinging and the
        // notification see only the new call.
        host.pbx.ring("alice", "203", "", "", "");
        host.until(() -> SoftPhoneApplication.bRinging && SoftPhoneActivity.iLastView == R.layout.calling_active);
        host.slide("myseek", false);
        // Refusing the call must end it and remove notification 15. The wake lock has its own wait
        // below, after bRinging is checked.
        host.until(() -> !SoftphoneDialog.bCallActive && host.notification(15) == null);
        assertFalse(SoftPhoneApplication.bRinging);
        host.until(() -> SoftPhoneActivity.wakeWl == null);
    }
}
