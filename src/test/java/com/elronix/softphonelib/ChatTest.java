package com.elronix.softphonelib;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.StyledMessagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /** Types a text into the message box and presses its send button. */
    static void send(Host host, String text) throws Exception {
        host.type("input", text);
        host.tap("Send");
    }

    @Test
    public void conversationsAreListedReadSentToAndDeletedFrom() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.menu("chatId");
        host.until(() -> host.screen().contains("\"Can you call me back?\""));
        // In the screen dump the message is followed by another text view line, and an unread
        // badge reads 1.
        assertTrue("Carol's conversation has one unread message", host.screen().contains("\"Can you call me back?\"\n  - TextView \"")
                && host.screen().contains("- TextView \"1\""));

        host.tap("Carol Clark");
        host.until(() -> host.top() instanceof StyledMessagesActivity && host.screen().contains("Can you call me back?"));
        assertTrue("the day is shown", host.screen().contains("\"Today\""));
        // Opening the conversation must make the PBX's read record of message 3 for alice read
        // "1".
        host.until(() -> "1".equals(host.pbx.chatRead(3, "alice")));

        send(host, "Calling you now");
        host.until(() -> host.pbx.chatTexts().contains("Calling you now"));

        ListView messages = (ListView) host.view("messagesList");
        // The conversation is loaded again once the PBX has the message, with the PBX's id.
        host.until(() -> messages.getAdapter().getCount() == 2 && "4".equals(
                ((com.tz.co.hosannahighertech.messagekit.sample.common.data.model.Message) messages.getAdapter().getItem(1)).getId()));
        // The pause lets the reloaded list lay out before the long press looks for the row by its
        // text.
        host.settle(300);
        host.longTap("Calling you now");
        host.tap("delmsg1");
        host.until(() -> "2".equals(host.pbx.chatRead(4, "alice")));
        host.until(() -> host.screen().contains("*** Message deleted ***"));
    }
}
