/*
 * Reports an unmapped response code, e.g. "Unrecognized response code 7 for KeyValue.get on
 * orders-0".
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.api.exceptions.KougarException;
import com.talsatra.komodo.config.EngineId;

public class UnrecognizedResponseCodeException extends KougarException {

    public UnrecognizedResponseCodeException(final Integer code, final String callName, final EngineId engineId) {
        super(String.format("Unrecognized response code %d for %s on %s", code, callName, engineId));
    }
}
