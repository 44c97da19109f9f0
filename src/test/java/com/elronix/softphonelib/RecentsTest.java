/*
 * Checks the call history of a registered account: the missed-call and voicemail notifications,
 * the order and naming of the recent calls, the clearing of missed calls once Recents is opened
 * and refreshed, and that RecentArrayAdapter drops a reused row's photo.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        // Waits for bCheckMissedCalls to go false, so the refresh has finished before the test
        // checks that notification 12 stayed away.
        host.until(() -> !SoftPhoneApplication.bCheckMissedCalls);
        assertNull("the PBX counts them as seen", host.notification(12));

        // Row 0 is the newest call, which must show a photo; the second call, built here with
        // empty strings, must show none when drawn into the same row view.
        RecentArrayAdapter adapter = new RecentArrayAdapter(host.top(), 0, new java.util.ArrayList<>(java.util.Arrays.asList(
                SoftPhoneActivity.recentActCalls.get(0), new RecentCall("Zoe", "299", "", 0, 1, ""))));
        android.view.View row = adapter.getView(0, null, null);
        android.widget.ImageView photo = row.findViewById(R.id.recent_thumbnail);
        assertNotNull(photo.getDrawable());
        adapter.getView(1, row, null);
        assertNull("a reused row does not keep the photo of the call before", photo.getDrawable());
    }
}
