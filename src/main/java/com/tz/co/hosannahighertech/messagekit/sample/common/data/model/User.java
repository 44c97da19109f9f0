/*
 * Describes a read-only chat participant: the id, display name and avatar URL given to the
 * constructor are what the IUser getters return.
 */
package com.tz.co.hosannahighertech.messagekit.sample.common.data.model;

import tz.co.hosannahighertech.messagekit.commons.models.IUser;

/**
 * A chat participant: id "0" is the user, "1" anyone else.
 */
public class User implements IUser {
    private final String id;
    private final String name;
    private final String avatar;

    public User(String id, String name, String avatar, boolean online) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatar() {
        return avatar;
    }
}
