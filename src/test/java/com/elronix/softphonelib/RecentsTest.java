package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecentsTest {
    @Test
    public void recentsListTheHistoryAndOpeningThemClearsTheMissedCalls() throws Exception {
        Host host = Host.registered("alice", "1234");
        assertEquals("2 missed calls", host.notification(12));
        assertEquals("3 new voicemails", host.notification(13));
        assertEquals(5, SoftPhoneActivity.recentActCalls.size());
        assertEquals("the newest first, named from the phone's contacts", "Erin Evans", SoftPhoneActivity.recentActCalls.get(0).getName());
        assertEquals("Unknown", SoftPhoneActivity.recentActCalls.get(4).getName());

        host.tap("Recents");
        host.until(() -> host.notification(12) == null);
        host.pullToRefresh();
        host.until(() -> !SoftPhoneApplication.bCheckMissedCalls);
        assertNull("the PBX counts them as seen", host.notification(12));
    }
}
