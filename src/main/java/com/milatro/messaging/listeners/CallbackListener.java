package com.milatro.messaging.listeners;

import com.milatro.exception.MilatroError;

/**
 * Receives the result of a request that answers with a value (a conversation, a list, a count).
 */
public interface CallbackListener<T> {

    /**
     * Called with the value the request produced.
     */
    void onSuccess(T result);

    /**
     * Called when the request failed. Does nothing unless overridden, for callers that only
     * need the result.
     */
    default void onError(MilatroError error) {
    }
}
