/*
 * Reports a call answered with a Signal, e.g. "KeyValue.get on orders-0 received signal TERM".
 */
package com.talsatra.komodo.api.exceptions;

import com.talsatra.komodo.codec.types.Signal;
import com.talsatra.komodo.config.EngineId;

public class SignalException extends KougarException {

    public SignalException(final Signal signal, final String callName, final EngineId engineId) {
        super(String.format("%s on %s received %s", callName, engineId, signal));
    }
}
