/*
 * A plain holder for one chat request: setters store values as given, with no checks, and getters
 * return them. Participants start as an empty list that addParticipants appends to.
 */
package com.milatro.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * A live-chat request from a customer, one row of the chatRequest table per account, with the
 * members read from the participants table. State 1 is a request that waits for an answer.
 */
public class ChatRequest {
    /** Row id of the chatRequest table (column id), as text. */
    private String id;

    /** Server id of the conversation the request opens (conversation_id). */
    private String conversationId;

    /** Request state (state). */
    private int state;

    /** Display name (name). */
    private String name;

    /** Time the request was made (created_at). */
    private long createdAt;

    /** Time of the last change (updated_at). */
    private long updatedAt;

    /** Account this copy belongs to (user_id). */
    private String userId;

    /** User id of the customer who asked (customer_Id). */
    private String customerId;

    /** Members of the conversation. */
    private List<User> participants = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        // createdAt and updatedAt hold whatever numbers the setters get; no unit and no order
        // between them is enforced here.
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public List<User> getParticipants() {
        // Returns the live list, not a copy, so changes made through it show in this request.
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
