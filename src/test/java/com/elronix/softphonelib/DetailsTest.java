/*
 * Opens Erin Evans's details and checks that two numbers are listed, then goes back until the
 * favourite lookup key clears. It then opens Frank Fox from the Contacts tab and taps his one
 * number, which must reach the PBX as a DIAL with the line access code in front.
 */
package com.elronix.softphonelib;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    @Test
    public void aContactsDetailsListItsNumbersAndATapDialsOne() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.tap("Erin Evans");
        ListView numbers = (ListView) host.view("sampleListView");
        host.until(() -> numbers.getAdapter().getCount() == 2);
        host.key(android.view.KeyEvent.KEYCODE_BACK);
        host.until(() -> SoftPhoneActivity.sFavouriteLookupKey == null && host.screen().contains("\"Grace Green\""));

        host.tap("Contacts");
        host.until(() -> host.screen().contains("\"Frank Fox\""));
        host.tap("Frank Fox");
        ListView frank = (ListView) host.view("sampleListView");
        host.until(() -> frank.getAdapter().getCount() == 1);
        // performItemClick on the first row runs the list's item listener just as a tap on that
        // row would.
        frank.performItemClick(frank.getChildAt(0), 0, 0);
        host.until(() -> host.pbx.heard().contains("DIAL 901632960123"));
    }
}
