/*
 * Stand-in for the chat UI library tz.co.hosannahighertech.messagekit, which no package registry
 * serves: only the members that the app calls, written from its callers.
 */
package tz.co.hosannahighertech.messagekit.dialogs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The list of conversations; it shows a DialogsListAdapter. */
public class DialogsList extends ListView {

    public DialogsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
