/*
 * Holds one conversation for the chat library's dialog list: a fixed id, name, photo URL,
 * participant list and unread count, plus a last message that can be swapped. Each getter returns
 * the stored reference itself, so the users list is the same object the caller passed to the
 * constructor.
 */
package com.tz.co.hosannahighertech.messagekit.sample.common.data.model;

import java.util.ArrayList;

import tz.co.hosannahighertech.messagekit.commons.models.IDialog;

/**
 * One conversation of the chat list; its id is its position in the list.
 */
public class Dialog implements IDialog<Message> {
    private final String id;
    private final String dialogName;
    private final String dialogPhoto;
    private final ArrayList<User> users;
    /**
     * The one mutable field: setLastMessage replaces it, so a row can show the newest message
     * without building a new Dialog.
     */
    private Message lastMessage;
    private final int unreadCount;

    public Dialog(String id, String dialogName, String dialogPhoto, ArrayList<User> users, Message lastMessage, int unreadCount) {
        this.id = id;
        this.dialogName = dialogName;
        this.dialogPhoto = dialogPhoto;
        this.users = users;
        this.lastMessage = lastMessage;
        this.unreadCount = unreadCount;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDialogPhoto() {
        return dialogPhoto;
    }

    @Override
    public String getDialogName() {
        return dialogName;
    }

    @Override
    public ArrayList<User> getUsers() {
        // Gives out the list passed in, not a copy; changes made through it show up in this
        // dialog.
        return users;
    }

    @Override
    public Message getLastMessage() {
        return lastMessage;
    }

    @Override
    public void setLastMessage(Message message) {
        lastMessage = message;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }
}
