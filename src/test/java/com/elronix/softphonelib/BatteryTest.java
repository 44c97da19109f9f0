/*
 * Pairs on a phone where the app is not yet exempt from battery optimisation. After the three
 * permission answers, the app shows its battery-optimisation layout and holds the PBX link paused.
 * Only once the user exempts it in the system settings and comes back does the link connect and
 * the keypad show.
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
public class BatteryTest {
    @Test
    public void theBatteryPromptHoldsTheLinkUntilTheAppIsExempt() throws Exception {
        Host host = Host.launch();
        host.pairByHand("alice", "1234");
        for (int i = 0; i < 3; i++) host.answerPermissions(true);
        assertEquals(R.layout.batteryops, SoftPhoneActivity.iLastView);
        assertTrue(SoftPhoneApplication.bPauseConnection);
        // Waiting a full second shows the paused flag keeps the socket down, rather than the
        // socket simply not having connected yet.
        host.settle(1000);
        assertFalse(SoftphoneDialog.bPbxSocketConnected);

        host.tap("appSelectButton1");
        assertTrue(host.screen().contains("IGNORE_BATTERY_OPTIMIZATION_SETTINGS"));
        host.exemptFromBatteryOptimisation();
        host.leaveOutside();
        host.until(() -> SoftphoneDialog.bPbxSocketConnected && SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        assertFalse(SoftPhoneApplication.bPauseConnection);
    }
}
