package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class BusyNumberTest {
    @Test
    public void aBusyNumberClearsWithThePbxsText() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.tap("keypad1");
        for (char c : "01632960999".toCharArray()) host.tap("digit" + c);
        host.tap("makecall");
        // The lineb view exists only on the call screen, so its presence is checked first;
        // otherwise view() would throw while the keypad is still shown.
        host.until(() -> host.top().findViewById(R.id.lineb) != null
                && ((TextView) host.view("lineb")).getText().toString().equals("Busy"));
        host.until(() -> !SoftphoneDialog.bCallActive && SoftPhoneActivity.iLastView == R.layout.white_main_keypad);
        assertEquals("the line access code is dialled first", "901632960999", SoftPhoneActivity.recentActCalls.get(0).getNumber());
    }
}
