/*
 * Unchecked, so callers need not declare it; it carries only a message.
 */
package com.milatro.exception;

/**
 * Thrown when a call is used before what it needs is in place, such as the client.
 */
public class MilatroException extends RuntimeException {

    public MilatroException(String message) {
        super(message);
    }
}
