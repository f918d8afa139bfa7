package com.talsatra.komodo.client;

import com.talsatra.komodo.util.ByteKey;

/**
 * Written to a subchannel's pipeline to cancel the call with the given correlation id.
 */
public class CancelRequestMessage {

    private final ByteKey key;

    public CancelRequestMessage(final ByteKey key) {
        this.key = key;
    }

    public ByteKey getKey() {
        return key;
    }
}
