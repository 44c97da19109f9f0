/*
 * Checks that opening a tel:203 link on a registered account brings the current call appearance to
 * state 3 with number 203, leaves no pending sDialStr, and makes DIAL 203 the first thing the PBX
 * hears.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class TelLinkTest {
    @Test
    public void aTelLinkDialsItsNumberOnceRegistered() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.open("tel:203");
        host.until(() -> SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 3);
        assertEquals("203", SoftPhoneActivity.apps.GetNumber(SoftphoneDialog.iCurrentApp));
        assertNull(SoftPhoneActivity.sDialStr);
        assertEquals("DIAL 203", host.pbx.heard().get(0));
    }
}
