/*
 * Simulates a mobile call in progress. A PBX call arriving meanwhile must be held in state 7
 * without ringing. Once the phone state returns to idle, it must start ringing with the calling
 * layout and the caller's notification.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class MobileCallTest {
    @Test
    public void aCallDuringAMobileCallRingsWhenThatOneEnds() throws Exception {
        Host host = Host.registered("alice", "1234");
        // Exactly one receiver may be registered for phone-state changes, so each change is
        // handled once.
        assertEquals("the phone state reaches the app once", 1, org.robolectric.Shadows.shadowOf(SoftPhoneApplication.getAppContext())
                .getReceiversForIntent(new android.content.Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)).size());
        host.phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        host.pbx.ring("alice", "202", "", "", "");
        host.until(() -> SoftPhoneActivity.apps.GetState(SoftphoneDialog.iCurrentApp) == 7);
        assertFalse(SoftPhoneApplication.bRinging);

        host.phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        host.until(() -> SoftPhoneApplication.bRinging && SoftPhoneActivity.iLastView == R.layout.calling_active);
        assertEquals("Bob Brown", host.notification(15));
    }
}
