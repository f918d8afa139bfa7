package com.talsatra.komodo.client;

import com.talsatra.komodo.api.exceptions.KougarException;

/**
 * The engine did not process the request, so it may be sent again to any endpoint.
 */
public class RequestNotProcessedException extends KougarException {

    public RequestNotProcessedException() {
        super("Request not processed by the engine");
    }
}
