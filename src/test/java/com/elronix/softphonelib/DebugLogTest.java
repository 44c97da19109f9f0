/*
 * Dials the #0# code, opens the settings menu, and after a second checks that the application,
 * activity and engine logs in the app's files directory are each non-empty.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    @Test
    public void theApplicationTheActivityAndTheEngineWriteTheirLogs() throws Exception {
        Host host = Host.registered("alice", "1234");
        ((SoftPhoneActivity) host.top()).makeCall("#0#");
        host.menu("phsettings");
        host.settle(1000);
        File dir = host.top().getFilesDir();
        for (String log : new String[] {"softapp.log", "softact.log", "softdlg.log"})
            assertTrue(log, new File(dir, log).length() > 0);
    }
}
