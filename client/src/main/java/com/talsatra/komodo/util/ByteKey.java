/*
 * Wraps a copied byte array so that maps compare keys by content, such as correlation ids, and
 * prints them as lowercase hex.
 */
package com.talsatra.komodo.util;

import java.util.Arrays;

import komodo.shaded.com.google.common.io.BaseEncoding;

/**
 * A byte array as a map key, compared by content.
 */
public final class ByteKey {

    private final byte[] bytes;

    public ByteKey(final byte[] bytes) {
        // Cloning stops later changes to the caller's array from altering this key's hash.
        this.bytes = bytes.clone();
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof ByteKey && Arrays.equals(bytes, ((ByteKey) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return BaseEncoding.base16().lowerCase().encode(bytes);
    }
}
