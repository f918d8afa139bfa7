/*
 * Converts between a UUID and its 16 big-endian bytes, most significant long first.
 */
package com.talsatra.komodo.util;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class UUIDUtils {

    private UUIDUtils() {
    }

    public static UUID byteArrayToUUID(final byte[] bytes) {
        // Reads the first 16 bytes; a shorter array throws BufferUnderflowException.
        final ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public static byte[] uuidToByteArray(final UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }
}
