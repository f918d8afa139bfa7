/*
 * Attaches to a call's future and, on completion, records either the latency since the listener
 * was created or one failure.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

/**
 * Records a call's response, with its latency from dispatch, or its failure, once per dispatch.
 */
public class EngineChannelMetricsListener implements GenericFutureListener<Future<EngineResponse>> {

    private final EngineChannelMetrics metrics;
    /**
     * Latency is measured from construction, so creating the listener after dispatch shortens it.
     */
    private final long startNanos = System.nanoTime();

    public EngineChannelMetricsListener(final EngineRequest engineRequest, final EngineChannelMetrics metrics) {
        this.metrics = metrics;
    }

    @Override
    public void operationComplete(final Future<EngineResponse> future) {
        // A cancelled future also counts as a failure, since isSuccess is false for it.
        if (future.isSuccess()) {
            metrics.recordResponse(System.nanoTime() - startNanos);
        } else {
            metrics.recordFailure();
        }
    }
}
