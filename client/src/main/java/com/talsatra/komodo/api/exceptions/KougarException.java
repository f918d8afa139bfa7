/*
 * Unchecked base exception that the client's other exceptions here extend, with optional cause.
 */
package com.talsatra.komodo.api.exceptions;

public class KougarException extends RuntimeException {

    public KougarException(final String message) {
        super(message);
    }

    public KougarException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
