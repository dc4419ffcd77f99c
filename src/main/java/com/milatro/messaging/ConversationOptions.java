/*
 * Holds the three settings as plain mutable fields, which are read when a conversation is created.
 */
package com.milatro.messaging;

/**
 * What the app asks of a new conversation in MilatroClient.createConversation: its name, whether
 * it is a group and whether it is the one distinct conversation of its members.
 */
public class ConversationOptions {
    /** Display name; null sends an empty name. */
    private String name;

    /** Whether the conversation is a group. */
    private boolean group;

    /** Whether the server hands back an existing conversation of the same members. */
    private boolean distinct;

    /**
     * With nothing set, the options ask for an unnamed conversation that is neither a group nor
     * distinct, because the fields default to null and false.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isGroup() {
        return group;
    }

    public void setGroup(boolean group) {
        this.group = group;
    }

    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }
}
