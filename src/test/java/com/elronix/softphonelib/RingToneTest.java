/*
 * Checks the ring-tone preference, reached through the settings menu and the account chooser:
 * picking a tone stores its content URI and raises ringNotifNum by exactly one, while picking
 * nothing stores an empty string and shows None as the summary.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RingToneTest {
    @Test
    public void theRingTonePickedIsKeptAndSilenceIsNone() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.menu("phsettings");
        host.until(() -> host.dialog() != null);
        host.choose("Alice Adams");
        // Read before the pick, so the test can require exactly one more after it.
        int channels = SoftPhoneApplication.ringNotifNum;
        host.pref("ringToneKey");
        assertTrue(host.screen().contains("RINGTONE_PICKER"));
        host.pickRingTone("content://media/internal/audio/media/7");
        assertEquals("content://media/internal/audio/media/7", SoftPhoneApplication.getAppContext().getRingTone());
        assertEquals("a new tone gets new notification channels", channels + 1, SoftPhoneApplication.ringNotifNum);

        host.pref("ringToneKey");
        host.pickRingTone(null);
        assertEquals("", SoftPhoneApplication.getAppContext().getRingTone());
        assertEquals("None", ((PreferenceActivity) host.top()).findPreference("ringToneKey").getSummary());
    }
}
