/*
 * Connects an EngineChannel to engine orders-0 through DNSNameResolver and stores each key with
 * its length as the value. It then reads every key back and throws on a mismatch. A failing call
 * is awaited rather than synced, so its failure can be printed instead of thrown. PrintingCallback
 * reports each attempt as it completes, and the metric counts are read from the shared registry
 * only after the channel is closed.
 */
package com.talsatra.komodo.example;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.client.DNSNameResolver;
import com.talsatra.komodo.client.EngineChannel;
import com.talsatra.komodo.client.EngineChannelMetrics;
import com.talsatra.komodo.client.config.ClientConfiguration;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.topology.ServerDefinition;
import com.talsatra.komodo.topology.ServerTopologyDefinition;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

import io.netty.util.concurrent.Future;

import java.util.List;

/**
 * Writes two keys to the engine orders-0 found through DNS, reads them back, calls an unknown function and
 * prints the engine's counts.
 */
public final class Example {

    /**
     * Deadline applied to each dispatch.
     */
    private static final long TIMEOUT_MS = 10_000;
    private static final EngineId ENGINE_ID = EngineId.create("orders", 0);

    public static void main(final String[] args) {
        final DNSNameResolver resolver = new DNSNameResolver(
                new ServerTopologyDefinition(List.of(new ServerDefinition("engines.example.test"))), ENGINE_ID);
        // Retry is on, and the single callback prints every attempt.
        final EngineChannel channel = new EngineChannel(ENGINE_ID, resolver, ClientConfiguration.create(true, 1 << 20),
                List.of(new PrintingCallback()));
        try {
            for (final String key : List.of("apples", "pears")) {
                // put gets the list [key, length], e.g. [apples, 6]; syncUninterruptibly rethrows
                // a failure, which ends main after the finally block closes the channel.
                channel.dispatch(request("put", true, List.of(key, key.length())), TIMEOUT_MS).syncUninterruptibly();
            }
            for (final String key : List.of("apples", "pears")) {
                // get gets the bare key, and getNow is safe because sync has already waited for
                // completion.
                final Object value = channel.dispatch(request("get", false, key), TIMEOUT_MS).syncUninterruptibly().getNow().getValue();
                System.out.println("read " + key + " = " + value);
                // Compares against a boxed Integer, so "pears" must read back as 5; a value
                // decoded as another number type also counts as a mismatch.
                if (!Integer.valueOf(key.length()).equals(value)) {
                    throw new IllegalStateException("read " + value + " for " + key);
                }
            }
            // awaitUninterruptibly does not throw on failure, so the outcome is printed from
            // cause(), which is null on success.
            final Future<EngineResponse> unknown = channel.dispatch(request("delete", true, "apples"), TIMEOUT_MS).awaitUninterruptibly();
            System.out.println("unknown function: " + unknown.cause());
        } finally {
            channel.close();
        }
        // Read after close, when the event loop has run every listener that counts.
        final MetricRegistry registry = SharedMetricRegistries.getOrCreate(EngineChannelMetrics.REGISTRY_NAME);
        // Metric names are the engine id's string form plus a suffix; requests and failures are
        // meters, and responses is a timer read by its count.
        System.out.printf("%s: %d requests, %d responses, %d failures%n", ENGINE_ID,
                registry.meter(ENGINE_ID + ".requests").getCount(), registry.timer(ENGINE_ID + ".responses").getCount(),
                registry.meter(ENGINE_ID + ".failures").getCount());
    }

    /**
     * arguments is passed through unchanged: a list for put, a single key for get.
     */
    private static EngineRequest request(final String function, final boolean update, final Object arguments) {
        return EngineRequest.builder()
                .setInterfaceName("KeyValue")
                .setFunctionName(function)
                .setEngineTopologyName(ENGINE_ID.getTopologyName())
                .setShard(ENGINE_ID.getShard())
                .setUpdateFlag(update)
                .setArguments(arguments)
                .clientRequest();
    }

    private static final class PrintingCallback implements EngineChannel.EngineResponseCallback {

        @Override
        public void onResponse(final EngineRequest request, final EngineResponse response, final String host, final int port) {
            // Prints the raw status code next to its StatusCode name.
            System.out.printf("%s.%s at %s:%d: status %d (%s)%n", request.getInterfaceName(), request.getFunctionName(), host, port,
                    response.getStatusCode(), EngineResponse.StatusCode.valueOf(response.getStatusCode()));
        }

        @Override
        public void onThrowable(final EngineRequest request, final Throwable cause, final String host, final int port) {
            System.out.printf("%s.%s at %s:%d: failed: %s%n", request.getInterfaceName(), request.getFunctionName(), host, port, cause);
        }
    }
}
