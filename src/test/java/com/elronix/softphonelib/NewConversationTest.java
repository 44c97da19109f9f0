/*
 * Covers two chat cases. In the first, chat is opened from the menu, a new conversation is
 * started, user Dan Drake and group Support are long-tapped and a message is sent. The PBX must
 * receive the message, and the devNames extra must list the user, Support's two members and Dan.
 * In the second, chatMsgs is cleared and both chat activities are started directly; each must
 * close and leave SoftPhoneActivity on top.
 */
package com.elronix.softphonelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.ActivityStyledContacts;
import com.tz.co.hosannahighertech.messagekit.sample.features.demo.styled.StyledMessagesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewConversationTest {
    @Test
    public void aNewConversationTakesUsersAndAGroupsMembers() throws Exception {
        Host host = Host.registered("alice", "1234");
        host.menu("chatId");
        host.until(() -> host.top() instanceof ChatActivity && host.screen().contains("\"Bob Brown\""));
        host.tap("newmsg1");
        host.until(() -> host.top() instanceof ActivityStyledContacts && host.screen().contains("\"Dan Drake\""));
        // Long taps select entries. Picking a group adds its members, as the devNames check below
        // shows.
        host.longTap("Dan Drake");
        host.longTap("Support");
        host.tap("newmsg2");
        host.until(() -> host.top() instanceof StyledMessagesActivity);
        ChatTest.send(host, "Meeting at three");
        host.until(() -> host.pbx.chatTexts().contains("Meeting at three"));
        // The four D_ entries, numbered 0 to 3, stand for the four participants named in the
        // message.
        assertEquals("the user, Support's members Bob and Carol, and Dan", "D_0D_1D_2D_3",
                ((StyledMessagesActivity) host.top()).getIntent().getStringExtra("devNames"));
    }

    @Test
    public void theChatScreensCloseInAProcessThatHasNoMessages() throws Exception {
        Host host = Host.launch();
        // This host is only launched, not registered, and with chatMsgs null neither chat screen
        // has messages to show.
        SoftPhoneApplication.chatMsgs = null;
        host.top().startActivity(new Intent(host.top(), StyledMessagesActivity.class));
        // Each 500 ms pause lets one activity start and close before the next is launched and
        // before the top activity is read.
        host.settle(500);
        host.top().startActivity(new Intent(host.top(), ActivityStyledContacts.class));
        host.settle(500);
        assertTrue(host.top() instanceof SoftPhoneActivity);
    }
}
