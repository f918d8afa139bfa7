package com.talsatra.komodo.api;

public final class KipcConstants {

    /**
     * The correlation id of the message an engine sends its clients when it restarts.
     */
    public static final byte[] ENGINE_RESTART_MESSAGE_CORRELATION_ID = new byte[16];

    private KipcConstants() {
    }
}
