/*
 * Checks the main screen's tabs after registration. Favourites lists only starred contacts, and
 * the search box on Contacts and on Colleagues narrows each list to names matching the typed text.
 * It then closes the PBX link and sets do-not-disturb, and expects logoXmarks2 to become visible
 * once Favourites is chosen again.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Test
    public void theTabsListTheirContactsAndTheSearchFiltersThem() throws Exception {
        Host host = Host.registered("alice", "1234");
        String screen = host.screen();
        assertTrue(screen.contains("\"Erin Evans\"") && screen.contains("\"Grace Green\""));
        // Frank Fox does exist, as the Contacts search below finds him, but he must not appear on
        // this tab.
        assertFalse("only starred contacts are favourites", screen.contains("\"Frank Fox\""));

        host.tap("Contacts");
        host.until(() -> host.screen().contains("\"Henry Hill\""));
        host.tap("btn_search");
        host.type("etSearch", "fr");
        // Typing "fr" keeps Frank Fox and drops Henry Hill. The refresh is waited for rather than
        // read at once.
        host.until(() -> host.screen().contains("\"Frank Fox\"") && !host.screen().contains("\"Henry Hill\""));

        // btn_back leaves search mode before the next tab is chosen, so the Colleagues list starts
        // unfiltered.
        host.tap("btn_back");
        host.tap("Colleagues");
        host.until(() -> host.screen().contains("\"Reception\""));
        host.tap("btn_search");
        host.type("etSearch", "ca");
        host.until(() -> host.screen().contains("\"Carol Clark\"") && !host.screen().contains("\"Reception\""));
        host.tap("btn_back");

        assertEquals(View.GONE, host.view("logoXmarks2").getVisibility());
        host.pbx.close();
        // The marker is checked only after both the closed link and the DND change, so the test
        // does not tell which of the two brings it up.
        SoftPhoneApplication.getAppContext().setDND(true, true);
        host.tap("Favourites");
        host.until(() -> host.view("logoXmarks2").getVisibility() == View.VISIBLE);
    }
}
