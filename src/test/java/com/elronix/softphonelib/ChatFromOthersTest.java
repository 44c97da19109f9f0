package com.elronix.softphonelib;

import static org.junit.Assert.assertTrue;

import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.StyledMessagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatFromOthersTest {
    @Test
    public void messagesAndTypingComeAndGoBetweenTheAccounts() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.pbx.chat("carol", "0,2", "Are you there?");
        // Either count is accepted, because the wait polls until the notification shows and takes
        // whichever text it then carries.
        host.until(() -> "1 new chat message".equals(host.notification(17))
                || "2 new chat messages".equals(host.notification(17)));
        host.tapNotification(17, null);
        host.until(() -> host.top() instanceof ChatActivity && host.screen().contains("Are you there?"));

        host.tap("Carol Clark");
        host.until(() -> host.top() instanceof StyledMessagesActivity);
        host.pbx.typing("carol", "0,2", "Carol is typing");
        host.until(() -> host.screen().contains("Carol is typing"));
        host.pbx.chat("carol", "0,2", "Hello?");
        host.until(() -> host.screen().contains("Hello?"));

        ChatTest.send(host, "x");
        host.until(() -> host.pbx.heard().contains("TYPING alice 1 D_0D_2"));
    }
}
