/*
 * Wraps an SLF4J logger so that each trace line carries the call's correlation id, shown as a UUID
 * built from its 16 bytes.
 */
package com.talsatra.komodo.logging;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.util.UUIDUtils;

import org.slf4j.Logger;

/**
 * Logs the steps of a call at TRACE, with the call's correlation id.
 */
public final class CallTraceLogger {

    private final Logger logger;

    private CallTraceLogger(final Logger logger) {
        this.logger = logger;
    }

    /**
     * Makes a new wrapper on every call; nothing is cached.
     */
    public static CallTraceLogger getLogger(final Logger logger) {
        return new CallTraceLogger(logger);
    }

    public boolean traceEnabled() {
        return logger.isTraceEnabled();
    }

    public void trace(final String message, final EngineRequest request) {
        trace(message, request.getCorrelationId());
    }

    public void trace(final String message, final EngineResponse response) {
        trace(message, response.getCorrelationId());
    }

    /**
     * The level check skips the UUID conversion when TRACE is off. byteArrayToUUID needs 16 bytes,
     * so a shorter id throws.
     */
    private void trace(final String message, final byte[] correlationId) {
        if (logger.isTraceEnabled()) {
            logger.trace("{} [{}]", message, UUIDUtils.byteArrayToUUID(correlationId));
        }
    }
}
