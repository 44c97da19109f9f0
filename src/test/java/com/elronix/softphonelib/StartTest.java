/*
 * Checks that an unpaired launch settles with connection state 0 on the provisioning layout, the
 * pairing text visible and SoftPhoneService running.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void anUnpairedAppOpensOnThePairingScreenAndStartsItsService() throws Exception {
        Host host = Host.launch();
        host.settle(1000);
        assertEquals(0, SoftPhoneActivity.iConnectionState);
        assertEquals(R.layout.provisioning, SoftPhoneActivity.iLastView);
        assertTrue(host.view("pairText").isShown());
        assertTrue(host.hasService(SoftPhoneService.class));
    }
}
