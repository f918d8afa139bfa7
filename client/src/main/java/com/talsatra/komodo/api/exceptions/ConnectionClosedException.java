/*
 * Reports that an engine's connection closed while a named call was still pending.
 */
package com.talsatra.komodo.api.exceptions;

import com.talsatra.komodo.config.EngineId;

public class ConnectionClosedException extends KougarException {

    public ConnectionClosedException(final EngineId engineId, final String callName) {
        super(String.format("Connection to %s closed before %s completed", engineId, callName));
    }
}
