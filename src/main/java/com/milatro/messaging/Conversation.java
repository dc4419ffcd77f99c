/*
 * A plain holder for one conversation's columns and its members: setters store values as given,
 * with no checks, and getters read them back. Several accessors are named apart from the fields
 * they read, so a maintainer should match each getter to its field. Participants start as an empty
 * list that grows through addParticipants.
 */
package com.milatro.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation as the server reports it and as DatabaseHelper stores it, one row of the
 * conversations table per account, with the members read from the participants table.
 */
public class Conversation {
    /** Row id of the conversations table (column id). */
    private int rowId;

    /** Id given on this device before the server knows the conversation (local_id). */
    private String localId;

    /** Server conversation id (conversation_id). */
    private String convId;

    /** Display name (name). */
    private String name;

    /** Whether the conversation is a group (is_group). */
    private boolean group;

    /** Whether it is the one distinct conversation of its members (is_distinct). */
    private boolean distinct;

    /** Account this copy belongs to (user_id). */
    private String userId;

    /** Time of the last change (last_update_time). */
    private long updateAt;

    /** Text of the last message (last_message_text). */
    private String lastMsg;

    /** Sender of the last message (last_sender_id). */
    private String lastMsgSender;

    /** Type of the last message (last_message_type). */
    private int lastMsgType;

    /** Number of unread messages (total_unread). */
    private int unreadCount;

    /** User id of the creator (creator). */
    private String creator;

    /** Time of the last new message (last_time_new_message). */
    private long lastTimeNewMsg;

    /** State value of the last message (last_message_state). */
    private int lastMsgState;

    /** Conversation type (type). */
    private int type;

    /** Conversation state (state). */
    private int state;

    /** Sequence number of the last message (last_sequence). */
    private long lastSeq;

    /** Server id of the last message (last_message_id). */
    private String lastMsgId;

    /** Members of the conversation. */
    private List<User> participants = new ArrayList<>();

    public int getRowId() {
        return rowId;
    }

    /**
     * An int field, so rowId reads 0 until it is set.
     */
    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    /**
     * Returns convId, the server id, not rowId or localId; it stays null until setConvId.
     */
    public String getId() {
        return convId;
    }

    /**
     * Setting convId leaves localId as it was, so both ids can be held at once.
     */
    public void setConvId(String convId) {
        this.convId = convId;
    }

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

    /**
     * Returns userId, the account this copy belongs to; its setter is setUserId.
     */
    public String getClientId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    /**
     * Returns lastMsg, the text of the last message; its setter is setLastMsg.
     */
    public String getText() {
        return lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public String getLastMsgSender() {
        return lastMsgSender;
    }

    public void setLastMsgSender(String lastMsgSender) {
        this.lastMsgSender = lastMsgSender;
    }

    public int getLastMsgType() {
        return lastMsgType;
    }

    public void setLastMsgType(int lastMsgType) {
        this.lastMsgType = lastMsgType;
    }

    /**
     * Returns unreadCount; its setter is setUnreadCount.
     */
    public int getTotalUnread() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public long getLastTimeNewMsg() {
        return lastTimeNewMsg;
    }

    public void setLastTimeNewMsg(long lastTimeNewMsg) {
        this.lastTimeNewMsg = lastTimeNewMsg;
    }

    /**
     * lastMsgState has only this setter in this class; no getter reads it back.
     */
    public void setLastMsgState(int lastMsgState) {
        this.lastMsgState = lastMsgState;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getLastSeq() {
        return lastSeq;
    }

    /**
     * A long field, so sequence numbers beyond the int range still fit.
     */
    public void setLastSeq(long lastSeq) {
        this.lastSeq = lastSeq;
    }

    public String getLastMsgId() {
        return lastMsgId;
    }

    public void setLastMsgId(String lastMsgId) {
        this.lastMsgId = lastMsgId;
    }

    public List<User> getParticipants() {
        // Returns the live list, not a copy, so changes made through it show in this conversation.
        return participants;
    }

    public void setParticipants(List<User> participants) {
        // Replaces the list outright; after a null, addParticipants throws.
        this.participants = participants;
    }

    /**
     * Adds one member to the list of participants.
     */
    public void addParticipants(User user) {
        // Appends without checking whether the user is already present, so duplicates are kept.
        participants.add(user);
    }
}
