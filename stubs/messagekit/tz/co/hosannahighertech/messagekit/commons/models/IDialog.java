/*
 * Stand-in for the chat UI library tz.co.hosannahighertech.messagekit, which no package registry
 * serves: only the members that the app calls, written from its callers.
 */
package tz.co.hosannahighertech.messagekit.commons.models;

import java.util.List;

public interface IDialog<MESSAGE extends IMessage> {
    String getId();

    String getDialogPhoto();

    String getDialogName();

    List<? extends IUser> getUsers();

    MESSAGE getLastMessage();

    void setLastMessage(MESSAGE message);

    int getUnreadCount();
}
