/*
 * Checks the directory data loaded at registration, then shows the users tab and one user's
 * details. The directory lists a Support group and other users but not alice's own device, and Bob
 * Brown's details list one number.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dialog.SoftphoneDialog;

@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {
    @Test
    public void theUsersTabListsTheDirectoryAndAUsersDetailsListItsNumbers() throws Exception {
        Host host = Host.registered("alice", "1234");
        assertEquals(5, SoftphoneDialog.maxPhoneDeviceID);
        assertEquals(2, SoftphoneDialog.numberOfGroups);
        assertEquals("2", SoftphoneDialog.internalContactType.get(0));

        host.tap("Colleagues");
        host.until(() -> SoftPhoneActivity.iPagerPrimaryPosition == SoftPhoneActivity.USERS_TAB);
        assertTrue(host.screen().contains("text_name AppCompatTextView \"Support\""));
        assertTrue("the user's own device is not listed", !host.screen().contains("\"Alice Adams\""));

        // Tapping a user opens details that fill the linetext header and a list whose single item
        // is the number itself, held as a String.
        host.tap("Bob Brown");
        assertEquals("Bob Brown", ((TextView) host.view("linetext")).getText().toString());
        ListView numbers = (ListView) host.view("sampleListView");
        assertEquals(1, numbers.getAdapter().getCount());
        assertEquals("202", numbers.getAdapter().getItem(0));
    }
}
