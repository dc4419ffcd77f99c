package com.milatro.listener;

import com.milatro.exception.MilatroError;

/**
 * Receives the outcome of a request that answers with no value.
 */
public interface StatusListener {

    /**
     * Called when the server accepted the request.
     */
    void onSuccess();

    /**
     * Called with the server's code and text when the request failed.
     */
    void onError(MilatroError error);
}
