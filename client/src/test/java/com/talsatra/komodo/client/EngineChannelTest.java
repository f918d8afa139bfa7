/*
 * Runs EngineChannel end to end against TestEngine servers on 127.0.0.1. Each test builds engines
 * whose answer function decides the reply, and opens a channel over their endpoints. It then
 * checks the dispatched futures, what each engine received, and the per-attempt strings that the
 * callback pushes onto attempts. engine() and channel() insert each resource at the front of
 * toClose, so closeAll closes channels before the engines they connect to. Tests that close their
 * channel themselves use unclosedChannel, which skips that registration.
 */
package com.talsatra.komodo.client;

import static com.talsatra.komodo.client.TestEngine.request;
import static com.talsatra.komodo.client.TestEngine.response;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.KipcConstants;
import com.talsatra.komodo.api.TransactionId;
import com.talsatra.komodo.api.exceptions.ConnectionClosedException;
import com.talsatra.komodo.api.exceptions.SignalException;
import com.talsatra.komodo.api.exceptions.TimeoutException;
import com.talsatra.komodo.client.config.ClientConfiguration;
import com.talsatra.komodo.codec.types.Signal;
import com.talsatra.komodo.config.EngineId;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;

import io.netty.util.concurrent.Future;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EngineChannelTest {

    private static final int OK = EngineResponse.StatusCode.OK.getCode();
    private static final int TOO_FAR_BEHIND = EngineResponse.StatusCode.TOO_FAR_BEHIND.getCode();
    /**
     * A status code that the tests expect the channel to surface as
     * UnrecognizedResponseCodeException rather than map to a known outcome.
     */
    private static final int UNKNOWN = 2;

    /** Each attempt as the callbacks hear it: "host:port status" or "host:port ExceptionName". */
    private final BlockingQueue<String> attempts = new LinkedBlockingQueue<>();
    /**
     * Kept newest first because every add goes to index 0, so closeAll runs in reverse order of
     * creation.
     */
    private final List<AutoCloseable> toClose = new ArrayList<>();

    @AfterEach
    void closeAll() throws Exception {
        for (final AutoCloseable closeable : toClose) {
            closeable.close();
        }
    }

    private TestEngine engine(final Function<EngineRequest, EngineResponse> answer) {
        final TestEngine engine = new TestEngine(answer);
        // Added at the front so that a channel created later against this engine is closed before
        // the engine is.
        toClose.add(0, engine);
        return engine;
    }

    private EngineChannel channel(final String topology, final boolean retry, final String... endpoints) {
        final EngineChannel channel = unclosedChannel(topology, retry, endpoints);
        toClose.add(0, channel::close);
        return channel;
    }

    private EngineChannel unclosedChannel(final String topology, final boolean retry, final String... endpoints) {
        // The endpoint supplier returns the same fixed list on every call. The single callback
        // turns each attempt into one string with host and port, so the tests can check which
        // endpoint saw which outcome and in what order.
        return new EngineChannel(EngineId.create(topology, 0), () -> List.of(endpoints),
                ClientConfiguration.create(retry, 1 << 20), List.of(new EngineChannel.EngineResponseCallback() {
                    @Override
                    public void onResponse(final EngineRequest request, final EngineResponse response, final String host, final int port) {
                        // Responses are recorded by their numeric status code, throwables by their
                        // simple class name.
                        attempts.add(host + ":" + port + " " + response.getStatusCode());
                    }

                    @Override
                    public void onThrowable(final EngineRequest request, final Throwable cause, final String host, final int port) {
                        attempts.add(host + ":" + port + " " + cause.getClass().getSimpleName());
                    }
                }));
    }

    /**
     * Waits without interruption and returns the cause, which is null when the call succeeded.
     */
    private static Throwable failure(final Future<EngineResponse> future) {
        return future.awaitUninterruptibly().cause();
    }

    @Test
    void writeGoesToThePrimaryAndCompletesWithItsResponse() {
        // The primary marks the write as updated and stamps transaction id 7, so the asserts below
        // prove the caller gets the primary's own response.
        final TestEngine primary = engine(r -> response(r, OK).setUpdated(true).setTransactionId(TransactionId.create(7)).build());
        final TestEngine replica = engine(r -> response(r, OK).build());
        final EngineResponse response = channel("write", true, primary.endpoint(), replica.endpoint())
                .dispatch(request("put", true), 5000).syncUninterruptibly().getNow();
        assertEquals(OK, response.getStatusCode());
        assertTrue(response.getUpdated());
        assertEquals(TransactionId.create(7), response.getTransactionId());
        // The write is expected only on the first endpoint, the primary; the replica must see
        // nothing.
        assertEquals(1, primary.requests.size());
        assertTrue(replica.requests.isEmpty());
    }

    @Test
    void readsAreStampedAndRetriedOnThePrimaryWhenAReplicaIsBehind() throws Exception {
        // The primary echoes the update flag and stamps id 5 on every response, which the channel
        // then carries on later reads.
        final TestEngine primary = engine(r -> response(r, OK).setUpdated(r.getUpdateFlag()).setValue("v")
                .setTransactionId(TransactionId.create(5)).build());
        // A replica refuses any request carrying an id above 0, so a read stamped with 5 after the
        // put comes back TOO_FAR_BEHIND.
        final Function<EngineRequest, EngineResponse> behind =
                r -> response(r, r.getTransactionId().getId() > 0 ? TOO_FAR_BEHIND : OK).build();
        final TestEngine replica = engine(behind);
        // Two replicas with the same behaviour follow the primary.
        final EngineChannel channel = channel("read", true, primary.endpoint(), replica.endpoint(), engine(behind).endpoint());
        channel.dispatch(request("put", true), 5000).syncUninterruptibly();
        // Round robin reaches the first replica once all are connected.
        for (int i = 0; i < 20 && replica.requests.isEmpty(); i++) {
            assertEquals("v", channel.dispatch(request("get", false), 5000).syncUninterruptibly().getNow().getValue());
        }
        assertEquals(TransactionId.create(5), replica.requests.poll().getTransactionId());
        // Skips earlier attempts up to the replica's refusal; the very next attempt must be the
        // primary answering OK.
        while (!(replica.endpoint() + " " + TOO_FAR_BEHIND).equals(attempts.poll(5, TimeUnit.SECONDS))) {
            // the attempts before the replica's
        }
        assertEquals(primary.endpoint() + " " + OK, attempts.poll(5, TimeUnit.SECONDS));
        // The primary's last request must carry the same id 5 that the refused read carried.
        assertEquals(TransactionId.create(5), primary.requests.stream().reduce((first, second) -> second).orElseThrow()
                .getTransactionId());

        // A transaction id that the caller set is kept.
        final TransactionId own = TransactionId.create(3);
        // Id 3 is also above 0, so any replica would refuse this read; the assert expects it on
        // the primary with the caller's id unchanged.
        channel.dispatch(request("get", false).toBuilder().setTransactionId(own).clientRequest(), 5000).syncUninterruptibly();
        assertTrue(primary.requests.stream().anyMatch(r -> own.equals(r.getTransactionId())));
    }

    @Test
    void failedReadsAreRetriedUntilTheirDeadlineAndWritesFailAtOnce() {
        // Only "signal" gets an OK answer carrying a Signal value; every other function gets the
        // unknown code.
        final TestEngine engine = engine(r -> "signal".equals(r.getFunctionName())
                ? response(r, OK).setValue(new Signal("SIGTERM")).build() : response(r, UNKNOWN).build());
        final EngineChannel channel = channel("failures", true, engine.endpoint());
        // A read with a 300 ms deadline fails with the unknown code, yet more than one request
        // reached the engine, so failed reads are retried until the deadline.
        assertInstanceOf(UnrecognizedResponseCodeException.class, failure(channel.dispatch(request("nope", false), 300)));
        assertTrue(engine.requests.size() > 1);
        engine.requests.clear();
        assertInstanceOf(UnrecognizedResponseCodeException.class, failure(channel.dispatch(request("nope", true), 5000)));
        assertInstanceOf(SignalException.class, failure(channel.dispatch(request("signal", false), 5000)));
        // One request for the write and one for the signal read: neither is retried.
        assertEquals(2, engine.requests.size());
    }

    @Test
    void callWithNoSubchannelTimesOut() throws Exception {
        final int closedPort;
        // Binds to get a free port and closes at once, so nothing listens on closedPort.
        try (TestEngine gone = new TestEngine(r -> null)) {
            closedPort = gone.port();
        }
        // No connection can be made, so the put can only end by its 300 ms deadline.
        assertInstanceOf(TimeoutException.class, failure(channel("timeout", true, "127.0.0.1:" + closedPort)
                .dispatch(request("put", true), 300)));
        // Closing ends the wait of a call still waiting to be routed.
        final EngineChannel channel = unclosedChannel("timeout-close", true, "127.0.0.1:" + closedPort);
        // The 60 s deadline cannot expire within the 5 s wait below, so only close can end the
        // call.
        final Future<EngineResponse> waiting = channel.dispatch(request("put", true), 60_000);
        channel.close();
        // A call not done within 5 s yields null, which fails the instance check.
        assertInstanceOf(TimeoutException.class, waiting.awaitUninterruptibly(5000) ? waiting.cause() : null);
    }

    @Test
    void cancellingCancelsTheCallOnItsSubchannel() throws Exception {
        // The engine never replies, so each call stays in flight until it is cancelled.
        final TestEngine engine = engine(r -> null);
        final EngineChannel channel = channel("cancel", true, engine.endpoint());
        for (final boolean update : new boolean[] {true, false}) {
            final Future<EngineResponse> future = channel.dispatch(request("get", update), 5000);
            // Waits until the engine holds the request, so the cancel reaches a call already on
            // its subchannel.
            engine.requests.poll(5, TimeUnit.SECONDS);
            // cancel(false) returns true only if the future had not completed yet.
            assertTrue(future.cancel(false));
            // Netty cancels with a subclass of CancellationException.
            assertTrue(attempts.poll(5, TimeUnit.SECONDS).matches(engine.endpoint() + " .*CancellationException"));
        }
    }

    @Test
    void engineRestartRetriesTheCallsInFlightAfterReconnecting() throws Exception {
        final TestEngine engine = engine(r -> null);
        final Future<EngineResponse> future = channel("restart", true, engine.endpoint()).dispatch(request("put", true), 5000);
        engine.requests.poll(5, TimeUnit.SECONDS);
        // answer is volatile, so the engine's event loop sees the swap on the retried request.
        engine.answer = r -> response(r, OK).build();
        // The reserved correlation id marks an engine-restart notice, sent to every client
        // connection.
        engine.clients.writeAndFlush(EngineResponse.builder().setCorrelationId(KipcConstants.ENGINE_RESTART_MESSAGE_CORRELATION_ID)
                .setStatusCode(OK).setUpdated(false).build());
        assertEquals(OK, future.syncUninterruptibly().getNow().getStatusCode());
        // The first attempt is reported as not processed before the retry succeeds; the earlier
        // poll removed the first request, so one left means exactly one retry reached the engine.
        assertEquals(engine.endpoint() + " " + RequestNotProcessedException.class.getSimpleName(), attempts.poll(5, TimeUnit.SECONDS));
        assertEquals(1, engine.requests.size());
    }

    @Test
    void lostConnectionFailsTheCallsInFlight() throws Exception {
        final TestEngine engine = engine(r -> null);
        // On the first request the engine closes every client connection and never replies.
        engine.answer = r -> {
            engine.clients.close();
            return null;
        };
        // Retry is off, so the write fails with the lost connection instead of being sent again.
        final Future<EngineResponse> future = channel("lost", false, engine.endpoint()).dispatch(request("put", true), 5000);
        assertInstanceOf(ConnectionClosedException.class, failure(future));
        assertEquals(engine.endpoint() + " " + ConnectionClosedException.class.getSimpleName(), attempts.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void closeEndsTheConnectionsAndTheEventLoop() throws Exception {
        final TestEngine engine = engine(r -> r.getUpdateFlag() ? response(r, OK).build() : null);
        final EngineChannel channel = unclosedChannel("close", true, engine.endpoint());
        // The put ensures a connection exists; clearing its request makes the poll below wait for
        // the read.
        channel.dispatch(request("put", true), 5000).syncUninterruptibly();
        engine.requests.clear();
        final Future<EngineResponse> read = channel.dispatch(request("get", false), 60_000);
        engine.requests.poll(5, TimeUnit.SECONDS);
        channel.close();
        // The group's close future completes once every client connection on the engine side is
        // closed.
        assertTrue(engine.clients.newCloseFuture().awaitUninterruptibly(5000));
        // The read in flight is not retried after close, but fails.
        assertInstanceOf(ConnectionClosedException.class, read.awaitUninterruptibly(5000) ? read.cause() : null);
    }

    @Test
    void metricsCountRequestsResponsesAndFailures() {
        final TestEngine engine = engine(r -> response(r, "put".equals(r.getFunctionName()) ? OK : UNKNOWN).build());
        // Left unclosed by the helper because the counts are read after an explicit close.
        final EngineChannel channel = unclosedChannel("metrics", true, engine.endpoint());
        channel.dispatch(request("put", true), 5000).syncUninterruptibly();
        channel.dispatch(request("nope", true), 5000).awaitUninterruptibly();
        // Closing first lets the counting listeners run before the counts are read.
        channel.close();
        // The topology name "metrics" is used by no other test here, so counts under "metrics-0"
        // come only from these two calls.
        final MetricRegistry registry = SharedMetricRegistries.getOrCreate("komodo-client");
        // Both calls count as requests; only the put's OK is timed as a response, and the unknown
        // code counts as one failure.
        assertEquals(2, registry.meter("metrics-0.requests").getCount());
        assertEquals(1, registry.timer("metrics-0.responses").getCount());
        assertEquals(1, registry.meter("metrics-0.failures").getCount());
    }
}
