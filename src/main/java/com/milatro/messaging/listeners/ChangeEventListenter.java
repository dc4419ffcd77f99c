package com.milatro.messaging.listeners;

import com.milatro.messaging.MilatroChange;

/**
 * Told of every change of the local conversations, messages and chat requests.
 */
public interface ChangeEventListenter {

    /**
     * Called with one change.
     */
    void onChangeEvent(MilatroChange change);
}
