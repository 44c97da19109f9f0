package com.elronix.softphonelib;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    @Test
    public void exitShowsItsScreenStopsTheServiceAndEndsTheApp() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.menu("exit_app");
        host.choose("Yes");
        host.until(() -> host.exited);
        assertFalse(host.hasService(SoftPhoneService.class));
        host.until(() -> host.pbx.registered().isEmpty());
    }
}
