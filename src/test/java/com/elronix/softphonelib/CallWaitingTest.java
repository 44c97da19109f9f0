package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class CallWaitingTest {
    /**
     * Returns the state of the first slot, among AppStates.MAX_APPS, whose number matches, or -1
     * when none holds it, so a wait on a number not yet present keeps polling.
     */
    private static int state(String number) {
        for (int i = 0; i < AppStates.MAX_APPS; i++)
            if (number.equals(SoftPhoneActivity.apps.GetNumber(i))) return SoftPhoneActivity.apps.GetState(i);
        return -1;
    }

    private static String line(Host host, String id) {
        return ((android.widget.TextView) host.view(id)).getText().toString();
    }

    @Test
    public void aSecondCallWaitsIsAnsweredFromItsNotificationThenSwappedConferencedAndTransferred() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.tap("keypad1");
        for (String key : new String[] {"digit2", "digit0", "digit3", "makecall"}) host.tap(key);
        host.until(() -> state("203") == 3);

        host.pbx.ring("alice", "204", "", "", "");
        host.until(() -> state("204") == 6 && host.notification(14) != null);
        host.tapNotification(14, "Answer");
        host.until(() -> state("204") == 3 && state("203") == 11);
        host.until(() -> SoftPhoneActivity.iLastView == R.layout.call_active_x2);

        host.until(() -> line(host, "lineb").equals("Dan Drake 204"));
        host.tap("swap");
        host.until(() -> state("203") == 3 && state("204") == 11);
        host.until(() -> line(host, "lineb").equals("Carol Clark 203"));
        assertEquals("the caller line follows the current call", "Carol Clark", line(host, "linea"));

        host.tap("confer");
        host.until(() -> state("203") == 3 && state("204") == 3);
        assertTrue(SoftPhoneActivity.apps.GetConfer(SoftphoneDialog.iCurrentApp));

        host.tap("confer");
        host.until(() -> state("203") == 3 && state("204") == 11);
        host.tap("transfer");
        host.until(() -> !SoftphoneDialog.bCallActive);
        assertEquals(-1, SoftPhoneActivity.apps.GetAppearance(3));
    }
}
