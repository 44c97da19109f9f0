/*
 * Checks that losing the PBX link sets bShowReconnecting and posts notification 11 with the
 * cannot-register text, and that starting the PBX again reconnects the socket and removes both.
 * Each half first waits for the socket flag to change, then settles the host before checking the
 * screen state and the notification.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {
    @Test
    public void aLostLinkShowsReconnectingAndWarnsUntilThePbxIsBack() throws Exception {
        Host host = Host.registered("alice", "1234");
        assertNull(host.notification(11));

        host.pbx.stop();
        host.until(() -> !SoftphoneDialog.bPbxSocketConnected);
        host.settle(200);
        assertTrue(SoftPhoneActivity.bShowReconnecting);
        assertEquals("Cannot register with the phone system", host.notification(11));

        host.pbx.start();
        host.until(() -> SoftphoneDialog.bPbxSocketConnected);
        host.settle(200);
        assertFalse(SoftPhoneActivity.bShowReconnecting);
        assertNull(host.notification(11));
    }
}
