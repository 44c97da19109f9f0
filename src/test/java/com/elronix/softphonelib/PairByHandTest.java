/*
 * Pairs by hand. The service code MDSmds opens the provisioning2 form, and pressing done on
 * pairPbx stores the address, name, password and PBX name in shared preferences. A three-character
 * password stores nothing. With four characters the values are saved and connection state becomes
 * 4. Three granted permission requests then move the state to 5 and show the main keypad layout,
 * whose pager has four pages with Colleagues last.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairByHandTest {

    @Test
    public void theServiceCodeOpensTheFormWhichStoresTheAccountAndAsksForPermissions() throws Exception {
        Host host = Host.launch();
        host.exemptFromBatteryOptimisation();
        host.type("pairText", "MDSmds");
        host.done("pairText");
        assertEquals(R.layout.provisioning2, SoftPhoneActivity.iLastView);

        SharedPreferences prefs = SoftPhoneApplication.getAppContext().getPrefs();
        host.type("pairURL", host.pbxAddress());
        host.type("pairName", "alice");
        host.type("pairPwd", "123");
        host.type("pairPbx", "main");
        host.done("pairPbx");
        // ipaddrs1 still being empty shows that nothing was saved for the password "123".
        assertEquals("a password under 4 characters is refused", "", prefs.getString("ipaddrs1", ""));

        // Only pairPwd changes; the other three fields keep their typed values for the second
        // done.
        host.type("pairPwd", "1234");
        host.done("pairPbx");
        assertEquals(host.pbxAddress(), prefs.getString("ipaddrs1", ""));
        assertEquals("alice", prefs.getString("regname", ""));
        assertEquals("1234", prefs.getString("regpin", ""));
        assertEquals("main", prefs.getString("pbxname2", ""));
        assertEquals(4, SoftPhoneActivity.iConnectionState);

        host.answerPermissions(true);
        host.answerPermissions(true);
        host.answerPermissions(true);
        // The state moves from 4 to 5 only after all three permission answers.
        assertEquals(5, SoftPhoneActivity.iConnectionState);
        assertEquals(R.layout.white_main_keypad, SoftPhoneActivity.iLastView);
        ViewPager pager = (ViewPager) host.view("pager");
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Colleagues", pager.getAdapter().getPageTitle(3));
    }
}
