/*
 * Holds an engine's answer as an immutable AutoValue with a builder. The status travels as a raw
 * int, and StatusCode.valueOf maps it to a known constant. builder presets the frame size to 0,
 * and toBuilder lets the codec copy a decoded response with its real size.
 */
package com.talsatra.komodo.api;

import com.google.auto.value.AutoValue;

import java.io.Serializable;

import javax.annotation.Nullable;

/**
 * An engine's answer to an {@link EngineRequest}, carrying the request's correlation id.
 */
@AutoValue
public abstract class EngineResponse implements Serializable {

    public enum StatusCode {
        OK(0),
        TOO_FAR_BEHIND(1),
        /** A code this client does not know. */
        UNRECOGNIZED(-1);

        private final int code;

        StatusCode(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Scans every constant in turn. Any int without a match, e.g. 7, yields UNRECOGNIZED
         * instead of throwing, unlike the enum's inherited valueOf(String).
         */
        public static StatusCode valueOf(final int code) {
            for (final StatusCode statusCode : values()) {
                if (statusCode.code == code) {
                    return statusCode;
                }
            }
            return UNRECOGNIZED;
        }
    }

    @SuppressWarnings("mutable")
    public abstract byte[] getCorrelationId();

    /**
     * Kept as an int rather than a StatusCode so that codes this client does not know are still
     * carried; map it with StatusCode.valueOf.
     */
    public abstract int getStatusCode();

    @Nullable
    public abstract Object getValue();

    public abstract boolean getUpdated();

    @Nullable
    public abstract TransactionId getTransactionId();

    /**
     * Bytes of the frame the response came in; 0 until the codec sets it.
     */
    public abstract int getSize();

    public static Builder builder() {
        // Presetting the size means build does not fail for a response whose size was never set.
        return new AutoValue_EngineResponse.Builder().setSize(0);
    }

    public abstract Builder toBuilder();

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder setCorrelationId(byte[] correlationId);

        public abstract Builder setStatusCode(int statusCode);

        public abstract Builder setValue(Object value);

        public abstract Builder setUpdated(boolean updated);

        public abstract Builder setTransactionId(TransactionId transactionId);

        public abstract Builder setSize(int size);

        public abstract EngineResponse build();
    }
}
