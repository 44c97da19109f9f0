package com.elronix.softphonelib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExitTest {
    @Test
    public void exitShowsItsScreenStopsTheServiceAndEndsTheApp() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.menu("exit_app");
        host.choose("Yes");
        // The host sets exited when the app's System.exit, raised while it destroys the finishing
        // activity, reaches its security manager.
        host.until(() -> host.exited);
        assertFalse(host.hasService(SoftPhoneService.class));
        android.media.AudioManager am = (android.media.AudioManager) SoftPhoneApplication.getAppContext().getSystemService(android.content.Context.AUDIO_SERVICE);
        assertTrue("the service lets go of its audio-device callback", ((java.util.Set<?>) org.robolectric.util.ReflectionHelpers
                .getField(org.robolectric.Shadows.shadowOf(am), "audioDeviceCallbacks")).isEmpty());
        // This is polled, not asserted, because unregistering can finish after the exit.
        host.until(() -> host.pbx.registered().isEmpty());
    }
}
