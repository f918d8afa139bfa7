/*
 * Unchecked exception named for timeouts, carrying a message and optionally a cause.
 */
package com.talsatra.komodo.api.exceptions;

public class TimeoutException extends KougarException {

    public TimeoutException(final String message) {
        super(message);
    }

    public TimeoutException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
