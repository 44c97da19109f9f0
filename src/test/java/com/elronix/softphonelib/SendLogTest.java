/*
 * Checks that keying digith, 1, 2, 7, digith on the keypad and pressing makecall makes the PBX
 * receive a non-empty softdlg.log.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendLogTest {
    @Test
    public void theLogCodeDeliversTheLogFilesToThePbx() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.tap("keypad1");
        for (String key : new String[] {"digith", "digit1", "digit2", "digit7", "digith", "makecall"}) host.tap(key);
        host.until(() -> host.pbx.logs().containsKey("softdlg.log"));
        assertTrue(host.pbx.logs().get("softdlg.log").length() > 0);
    }
}
