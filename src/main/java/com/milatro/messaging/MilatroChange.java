/*
 * Pairs a change kind with the affected object, both fixed at construction.
 */
package com.milatro.messaging;

/**
 * One change of the local data, handed to the app's ChangeEventListenter: the kind of change and
 * the Conversation, Message or ChatRequest it concerns.
 */
public class MilatroChange {

    /**
     * Kind of change: a new object stored, or a stored one changed.
     */
    public enum Type {
        INSERT,
        UPDATE
    }

    /** Kind of change. */
    private final Type type;

    /** The changed Conversation, Message or ChatRequest. */
    private final Object object;

    /**
     * object is typed Object, so a listener checks its class before casting it to Conversation,
     * Message or ChatRequest.
     */
    public MilatroChange(Type type, Object object) {
        this.type = type;
        this.object = object;
    }

    public Type getType() {
        return type;
    }

    public Object getObject() {
        return object;
    }
}
