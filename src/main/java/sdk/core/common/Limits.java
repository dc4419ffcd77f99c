/*
 * Holds constants shared by the call code; the class cannot be instantiated.
 */
package sdk.core.common;

/**
 * Limits of the call code.
 */
public final class Limits {
    /** Stats samples (one a second) without new received bytes before a call restarts ICE. */
    public static final int MAX_IDLE_TICKS = 10;

    private Limits() {
    }
}
