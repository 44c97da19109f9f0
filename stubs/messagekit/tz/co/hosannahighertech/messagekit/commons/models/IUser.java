/*
 * Stand-in for the chat UI library tz.co.hosannahighertech.messagekit, which no package registry
 * serves: only the members that the app calls, written from its callers.
 */
package tz.co.hosannahighertech.messagekit.commons.models;

public interface IUser {
    String getId();

    String getName();

    String getAvatar();
}
