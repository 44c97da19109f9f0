/*
 * Stand-in for the chat UI library tz.co.hosannahighertech.messagekit, which no package registry
 * serves: only the members that the app calls, written from its callers.
 */
package tz.co.hosannahighertech.messagekit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The messages of one conversation, oldest at the top; it shows a MessagesListAdapter. */
public class MessagesList extends ListView {

    public MessagesList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStackFromBottom(true);
        setTranscriptMode(TRANSCRIPT_MODE_NORMAL);
    }

    public void setAdapter(MessagesListAdapter adapter) {
        super.setAdapter(adapter);
    }
}
