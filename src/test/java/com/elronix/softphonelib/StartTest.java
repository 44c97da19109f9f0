package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void anUnpairedAppOpensOnThePairingScreen() {
        SoftPhoneActivity activity = Robolectric.buildActivity(SoftPhoneActivity.class).setup().get();
        assertEquals(0, SoftPhoneActivity.iConnectionState);
        assertEquals(R.layout.provisioning, SoftPhoneActivity.iLastView);
        assertNotNull(activity.findViewById(R.id.pairText));
    }
}
