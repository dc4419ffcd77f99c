/*
 * An immutable pair of a result code and a message, given to listeners when something fails; both
 * are fixed at construction.
 */
package com.milatro.exception;

/**
 * A failure reported to a listener: the server's result code (or a negative code of the SDK)
 * and its text.
 */
public class MilatroError {
    /** Result code. */
    private final int code;

    /** Text that tells what failed. */
    private final String message;

    public MilatroError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
