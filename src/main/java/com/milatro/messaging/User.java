/*
 * Holds a member's id, name and avatar address; only the id is required, and it cannot be changed
 * afterwards.
 */
package com.milatro.messaging;

/**
 * A user as a conversation member: the row of the users table (user_id, full_name, avatar).
 */
public class User {
    /** Server user id (user_id). */
    private String userId;

    /** Display name (full_name). */
    private String name;

    /** Address of the avatar picture (avatar). */
    private String avatarUrl;

    /**
     * The id is set only here; name and avatarUrl stay null until their setters are called.
     */
    public User(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
