/*
 * Opens a dublineapp link as another app would, waits until the app shows its web-view layout, and
 * checks the page it loaded and that the view refuses insecure content on a secure page.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {
    @Test
    public void anAccountPageLinkOpensThePageInTheAppsWebView() throws Exception {
        Host host = Host.registered("alice", "1234");
        // Host.open resolves the ACTION_VIEW intent to whichever activity declares the link, then
        // brings an existing instance back or starts a new one.
        host.open("dublineapp:/settings");
        host.until(() -> SoftPhoneActivity.iLastView == R.layout.mf_webview);
        WebView page = (WebView) host.view("mf_webview");
        assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("settings"));
        assertEquals("a secure page loads no insecure content", WebSettings.MIXED_CONTENT_NEVER_ALLOW, page.getSettings().getMixedContentMode());
    }
}
