/*
 * Checks the phone settings screen reached through the menu and the account chooser: the extension
 * summary gives number, name and system, the group summary names the group, switching DND on
 * reaches the PBX as 1, and choosing voicemail under forward_all stores N_*99 with destination
 * Voicemail there.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsShowTheAccountAndTheirChangesReachThePbx() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.menu("phsettings");
        host.until(() -> host.dialog() != null);
        host.choose("Alice Adams");
        PreferenceActivity prefs = (PreferenceActivity) host.top();
        assertEquals("Number: 201\nName: Alice Adams\n\nSystem: Stand-in PBX 1.0", prefs.findPreference("extn_setting").getSummary());
        assertTrue(prefs.findPreference("group_setting").getSummary().toString().contains("Sales"));

        host.pref("DND");
        assertTrue(((SwitchPreference) prefs.findPreference("DND")).isChecked());
        // The switch is already checked on the screen; the PBX is polled because its copy of the
        // setting arrives afterwards.
        host.until(() -> "1".equals(host.pbx.setting("alice", "DND")));

        host.pref("forward_all");
        host.pref("div_voicemail");
        host.until(() -> "N_*99".equals(host.pbx.setting("alice", "div")));
        assertEquals("Voicemail", host.pbx.setting("alice", "divDest"));
    }
}
