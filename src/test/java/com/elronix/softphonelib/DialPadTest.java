package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class DialPadTest {
    private static String dialled(Host host) {
        return ((EditText) host.view("linenum")).getText().toString().replaceAll("[^0-9*#+]", "");
    }

    @Test
    public void theDialPadTypesDeletesRewritesNumbersAndKnowsItsCodes() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.tap("keypad1");
        for (String key : new String[] {"digit0", "digit1", "digit6", "digit3", "digit9"}) host.tap(key);
        assertEquals("01639", dialled(host));
        host.tap("backspace");
        assertEquals("0163", dialled(host));
        host.longTap("backspace");
        assertEquals("", dialled(host));
        host.longTap("digit0");
        assertEquals("+", dialled(host));

        SoftPhoneActivity a = (SoftPhoneActivity) host.top();
        a.makeCall("#637#");
        host.settle(200);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ver: Stand-in PBX 1.0"));
        a.makeCall("112");
        host.settle(200);
        String s = host.screen();
        assertTrue("emergency numbers go to the phone's dialler: " + s, s.contains("android.intent.action.DIAL"));

        // The emergency number opened the phone's dialler outside the app, so the host leaves it
        // and the app resumes before the next call.
        host.leaveOutside();
        // The number +44 1632 960123 becomes 01632960123, and with the line access code in front
        // it becomes 901632960123, as the assertion below expects.
        a.makeCall("+44 1632 960123");
        host.until(() -> SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 3);
        assertTrue("international and country code become the national code, after the line access code",
                host.pbx.heard().contains("DIAL 901632960123"));
        host.tap("hangup");
        host.until(() -> !SoftphoneDialog.bCallActive);

        host.pbx.stop();
        host.until(() -> !SoftphoneDialog.bPbxSocketConnected);
        assertEquals(false, a.makeCall("202"));
        assertEquals("No connection", ShadowToast.getTextOfLatestToast());
    }
}
