/*
 * Logs out from Alice Adams's settings. The logOut entry brings back SoftPhoneActivity with a "Log
 * out?" dialog. Answering Yes must drop every registration at the PBX, close the PBX socket, show
 * the provisioning layout and clear the first server address.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Test
    public void logoutUnregistersAndReturnsToPairing() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.menu("phsettings");
        host.until(() -> host.dialog() != null);
        host.choose("Alice Adams");
        host.pref("logOut");
        // The confirmation appears over SoftPhoneActivity, not over the settings screen.
        assertTrue(host.top() instanceof SoftPhoneActivity);
        assertEquals("Log out?", org.robolectric.Shadows.shadowOf(host.dialog()).getTitle());
        host.choose("Yes");
        host.until(() -> host.pbx.registered().isEmpty());
        assertFalse(SoftphoneDialog.bPbxSocketConnected);
        assertEquals(R.layout.provisioning, SoftPhoneActivity.iLastView);
        assertEquals("", SoftPhoneApplication.getAppContext().getIpAddr1());
    }
}
