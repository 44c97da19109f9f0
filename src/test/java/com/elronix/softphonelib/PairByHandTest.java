package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PairByHandTest {

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Answers the system's permission dialog that the activity opened, as a user who allows it. */
    static void grant(Activity a) {
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(a.getApplication()).grantPermissions(names);
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[names.length]));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theServiceCodeOpensTheFormWhichStoresTheAccountAndAsksForPermissions() {
        SoftPhoneActivity a = Robolectric.buildActivity(SoftPhoneActivity.class).setup().get();
        type(a, R.id.pairText, "MDSmds");
        ((EditText) a.findViewById(R.id.pairText)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(R.layout.provisioning2, SoftPhoneActivity.iLastView);

        SharedPreferences prefs = SoftPhoneApplication.getAppContext().getPrefs();
        type(a, R.id.pairURL, "pbx.example.test");
        type(a, R.id.pairName, "alice");
        type(a, R.id.pairPwd, "123");
        type(a, R.id.pairPbx, "main");
        ((EditText) a.findViewById(R.id.pairPbx)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("a password under 4 characters is refused", "", prefs.getString("ipaddrs1", ""));

        type(a, R.id.pairPwd, "1234");
        ((EditText) a.findViewById(R.id.pairPbx)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("pbx.example.test", prefs.getString("ipaddrs1", ""));
        assertEquals("alice", prefs.getString("regname", ""));
        assertEquals("1234", prefs.getString("regpin", ""));
        assertEquals("main", prefs.getString("pbxname2", ""));
        assertEquals(4, SoftPhoneActivity.iConnectionState);

        grant(a);
        grant(a);
        grant(a);
        assertEquals(5, SoftPhoneActivity.iConnectionState);
        assertEquals(R.layout.white_main_keypad, SoftPhoneActivity.iLastView);
        ViewPager pager = a.findViewById(R.id.pager);
        assertNotNull(pager.getAdapter());
        assertEquals("Colleagues", pager.getAdapter().getPageTitle(3));
    }
}
