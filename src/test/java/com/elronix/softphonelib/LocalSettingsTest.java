/*
 * Works the forward-on-busy screen in Alice Adams's phone settings. The own extension 201 is
 * refused, an extension is stored as N_ with its contact name, an outside number as L_0_ shown
 * with a (9) prefix, voicemail as N_*99, and disable as "0", which then reaches the PBX. The
 * service code *#10*# then sets encryption off at the PBX. The advanced screen's defaults entry
 * turns encryption back on and restores the ring tone, and the Bluetooth preference must match its
 * static flag.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.preference.PreferenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalSettingsTest {
    @Test
    public void forwardingScreensStoreTheirChoiceAndAdvancedRestoresDefaults() throws Exception {
        Host host = Host.registered("alice", "1234");
        SoftPhoneApplication app = SoftPhoneApplication.getAppContext();
        host.menu("phsettings");
        host.until(() -> host.dialog() != null);
        host.choose("Alice Adams");
        host.pref("forward_busy");
        PreferenceActivity dob = (PreferenceActivity) host.top();
        Preference number = dob.findPreference("dob_number");
        // The listener returns false for 201, the extension this account registers as, so nothing
        // is stored.
        assertFalse("the own extension is refused", number.getOnPreferenceChangeListener().onPreferenceChange(number, "201"));
        number.getOnPreferenceChangeListener().onPreferenceChange(number, "204");
        assertEquals("N_204", app.getDOBSetting());
        assertEquals("Dan Drake", app.getDOBDest());
        // For example, the outside number 01632960123 is stored as L_0_01632960123, and its
        // destination text is 01632960123 with a (9) prefix.
        number.getOnPreferenceChangeListener().onPreferenceChange(number, "01632960123");
        assertEquals("L_0_01632960123", app.getDOBSetting());
        assertEquals("(9)01632960123", app.getDOBDest());
        host.pref("dob_voicemail");
        assertEquals("N_*99", app.getDOBSetting());
        host.pref("dob_disable");
        assertEquals("0", app.getDOBSetting());
        // Only the last choice, "0", is awaited at the PBX; the earlier values are checked locally
        // only.
        host.until(() -> "0".equals(host.pbx.setting("alice", "dob")));
        host.key(android.view.KeyEvent.KEYCODE_BACK);

        ((SoftPhoneActivity) SoftPhoneActivity.softphoneActivity).makeCall("*#10*#");
        host.until(() -> "0".equals(host.pbx.setting("alice", "encrypt")));
        host.pref("advanced");
        host.pref("defaultId");
        assertTrue(SoftPhoneApplication.bIsEncrypt);
        host.until(() -> "1".equals(host.pbx.setting("alice", "encrypt")));
        assertEquals(SoftPhoneApplication.ringUriPath, app.getRingTone());
        // A 200 ms pause comes between the defaults restore and the BlueEnabled tap. The check
        // after the tap needs only the stored value and the static flag to agree.
        host.settle(200);
        host.pref("BlueEnabled");
        assertEquals(app.getBlueEnabled(), SoftPhoneApplication.bBlueEnabled);
    }
}
