/*
 * Carries one chat message for the message list: an id, its sender, its text and a creation time
 * that can be changed after construction.
 */
package com.tz.co.hosannahighertech.messagekit.sample.common.data.model;

import java.util.Date;

import tz.co.hosannahighertech.messagekit.commons.models.IMessage;

/**
 * One chat message as the lists show it; its id is the ChatMsg's message id.
 */
public class Message implements IMessage {
    private final String id;
    private final User user;
    private final String text;
    private Date createdAt;

    /**
     * Stamps the message with the time it is built; the four-argument form keeps a time known
     * beforehand.
     */
    public Message(String id, User user, String text) {
        this(id, user, text, new Date());
    }

    public Message(String id, User user, String text, Date createdAt) {
        this.id = id;
        this.user = user;
        this.text = text;
        this.createdAt = createdAt;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * The only setter, so a list can re-date a message it already holds.
     */
    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }
}
