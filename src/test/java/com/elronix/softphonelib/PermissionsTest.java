/*
 * Checks the permission flow after a manual pairing: a first refusal brings the contacts
 * permission request back, a second refusal moves to the permissions2 layout with its
 * missing-permission message, and that screen's settings button opens the app's details settings.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    @Test
    public void aRefusedPermissionIsAskedAgainThenPointsToTheSettings() throws Exception {
        Host host = Host.launch();
        host.pairByHand("alice", "1234");
        host.answerPermissions(false);
        assertTrue("asked again", host.screen().contains("(asks for android.permission.READ_CONTACTS)"));
        host.answerPermissions(false);
        assertEquals(R.layout.permissions2, SoftPhoneActivity.iLastView);
        assertTrue(host.screen().contains("A permission is missing"));
        host.tap("settingsButton");
        assertTrue(host.screen().contains("APPLICATION_DETAILS_SETTINGS"));
    }
}
