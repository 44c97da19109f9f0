/*
 * Pairs from a fresh launch with a typed code. ZZZ999 gives a "Pairing Failed" toast and leaves
 * the provisioning layout with no server address. ABC123 stores localhost:5080 and reaches
 * connection state 4. After three permission answers the PBX socket connects, the own extension
 * becomes 201, and alice is the PBX's only registration.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class PairByCodeTest {
    @Test
    public void aKnownCodeRegistersTheAccountAndAnUnknownOneReturnsToPairing() throws Exception {
        Host host = Host.launch();
        host.exemptFromBatteryOptimisation();
        host.type("pairText", "ZZZ999");
        host.done("pairText");
        host.until(() -> ShadowToast.shownToastCount() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pairing Failed"));
        assertEquals(R.layout.provisioning, SoftPhoneActivity.iLastView);
        assertEquals("", SoftPhoneApplication.getAppContext().getIpAddr1());

        host.type("pairText", "ABC123");
        host.done("pairText");
        host.until(() -> SoftPhoneActivity.iConnectionState == 4);
        assertEquals("localhost:5080", SoftPhoneApplication.getAppContext().getIpAddr1());
        // Three grants are answered in turn, as in the hand-pairing test, before the socket
        // connection is waited for.
        for (int i = 0; i < 3; i++) host.answerPermissions(true);
        host.until(() -> SoftphoneDialog.bPbxSocketConnected);
        assertEquals("201", SoftPhoneApplication.sMyExtn);
        assertEquals(java.util.Collections.singletonList("alice"), host.pbx.registered());
    }
}
