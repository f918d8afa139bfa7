package com.talsatra.komodo.client.config;

import com.google.auto.value.AutoValue;

/**
 * The client's feature toggles.
 */
@AutoValue
public abstract class ClientConfiguration {

    /**
     * Whether calls in flight on an engine that restarts or closes its side are failed with
     * {@link com.talsatra.komodo.client.RequestNotProcessedException}, so that they are retried.
     */
    public abstract boolean getRetryEngineRequests();

    /**
     * Responses larger than this many bytes are warned about.
     */
    public abstract int getMessageSizeWarningThreshold();

    public static ClientConfiguration create(final boolean retryEngineRequests, final int messageSizeWarningThreshold) {
        return new AutoValue_ClientConfiguration(retryEngineRequests, messageSizeWarningThreshold);
    }
}
