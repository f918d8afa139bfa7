package com.talsatra.komodo.client;

import com.talsatra.komodo.api.exceptions.KougarException;

/**
 * The replica had not yet reached the request's transaction id.
 */
public class TooFarBehindException extends KougarException {

    public TooFarBehindException() {
        super("Replica too far behind");
    }
}
