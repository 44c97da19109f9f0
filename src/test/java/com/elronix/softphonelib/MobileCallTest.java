package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class MobileCallTest {
    private static void phoneState(Host host, String state) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        host.settle(300);
    }

    @Test
    public void aCallDuringAMobileCallRingsWhenThatOneEnds() throws Exception {
        Host host = Host.registered("alice", "1234");
        phoneState(host, TelephonyManager.EXTRA_STATE_OFFHOOK);
        host.pbx.ring("alice", "202", "", "", "");
        host.until(() -> SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 7);
        assertFalse(SoftPhoneApplication.bRinging);

        phoneState(host, TelephonyManager.EXTRA_STATE_IDLE);
        host.until(() -> SoftPhoneApplication.bRinging && SoftPhoneActivity.iLastView == R.layout.calling_active);
        assertEquals("Bob Brown", host.notification(15));
    }
}
