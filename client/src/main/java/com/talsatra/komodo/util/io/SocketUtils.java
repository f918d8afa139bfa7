package com.talsatra.komodo.util.io;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;

public final class SocketUtils {

    private SocketUtils() {
    }

    /**
     * @return whether the error is what a peer that dropped the connection causes
     */
    public static boolean isClientDisconnectError(final Throwable cause) {
        if (cause instanceof ClosedChannelException) {
            return true;
        }
        final String message = cause.getMessage();
        return cause instanceof IOException && message != null
                && (message.contains("Connection reset") || message.contains("Broken pipe"));
    }
}
