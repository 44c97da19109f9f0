/*
 * Dials 202 from the keypad as a registered user. Once the call is in state 3 and bAllow96 is set,
 * it taps mute and speaker and presses key 5. It then checks that the PBX side heard a DTMF 5 and
 * the mute and speaker audio changes for extension 202.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {
    @Test
    public void muteSpeakerAndInCallDigitsReachTheFarEnd() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.tap("keypad1");
        for (String key : new String[] {"digit2", "digit0", "digit2", "makecall"}) host.tap(key);
        // Mute, speaker and the key press are sent only after both conditions hold, so none of
        // them goes out while the number is still being dialled.
        host.until(() -> SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 3 && SoftphoneDialog.bAllow96);
        host.tap("mute1");
        host.tap("speaker1");
        host.until(() -> SoftPhoneActivity.bLoudspeaker);
        host.key(android.view.KeyEvent.KEYCODE_5);
        host.until(() -> host.pbx.heard().contains("DTMF 202 5"));
        assertTrue(host.pbx.heard().contains("AUDIO 202 mute"));
        assertTrue(host.pbx.heard().contains("AUDIO 202 speaker"));
    }
}
