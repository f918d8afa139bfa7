/*
 * Registers three per-engine metrics in the process-wide shared registry: a meter of requests, a
 * timer of response latencies and a meter of failures. Each is named by the engine id, e.g.
 * "orders-0.requests". Because getOrCreate, meter and timer return instances that already exist,
 * two objects for the same engine count into the same metrics.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.config.EngineId;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;
import com.codahale.metrics.Timer;

import java.util.concurrent.TimeUnit;

/**
 * An engine's requests, responses with their latency, and failures, in the shared registry "komodo-client".
 */
public class EngineChannelMetrics {

    public static final String REGISTRY_NAME = "komodo-client";

    private final Meter requests;
    private final Timer responses;
    private final Meter failures;

    public EngineChannelMetrics(final EngineId engineId) {
        final MetricRegistry registry = SharedMetricRegistries.getOrCreate(REGISTRY_NAME);
        this.requests = registry.meter(MetricRegistry.name(engineId.toString(), "requests"));
        this.responses = registry.timer(MetricRegistry.name(engineId.toString(), "responses"));
        this.failures = registry.meter(MetricRegistry.name(engineId.toString(), "failures"));
    }

    /**
     * The request's content is ignored; only the count is marked.
     */
    public void recordRequest(final EngineRequest request) {
        requests.mark();
    }

    /**
     * Takes nanoseconds, as measured by EngineChannelMetricsListener.
     */
    void recordResponse(final long latencyNanos) {
        responses.update(latencyNanos, TimeUnit.NANOSECONDS);
    }

    void recordFailure() {
        failures.mark();
    }
}
