/*
 * Stand-in for the chat UI library tz.co.hosannahighertech.messagekit, which no package registry
 * serves: only the members that the app calls, written from its callers.
 */
package tz.co.hosannahighertech.messagekit.commons.models;

import java.util.Date;

public interface IMessage {
    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
