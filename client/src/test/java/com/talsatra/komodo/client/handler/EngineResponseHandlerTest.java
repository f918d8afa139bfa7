/*
 * Drives EngineResponseHandler inside an EmbeddedChannel. Calls are written outbound as
 * EngineCalls and responses inbound; each test then checks the call's subchannel promise, what
 * went outbound, and what was logged. The channel is built unregistered, so the engine id and
 * prepare-to-close attributes are set before register() adds the handler.
 */
package com.talsatra.komodo.client.handler;

import static com.talsatra.komodo.client.TestEngine.request;
import static com.talsatra.komodo.client.TestEngine.response;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.exceptions.KougarException;
import com.talsatra.komodo.client.CancelRequestMessage;
import com.talsatra.komodo.client.EngineCall;
import com.talsatra.komodo.client.EngineSubchannel;
import com.talsatra.komodo.client.RequestNotProcessedException;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.util.ByteKey;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.socket.ChannelInputShutdownEvent;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * The handler in an EmbeddedChannel carrying the attributes that EngineSubchannel sets.
 */
class EngineResponseHandlerTest {

    /**
     * Set when the handler runs the prepare-to-close callback stored in the channel attribute.
     */
    private final AtomicBoolean preparedToClose = new AtomicBoolean();

    private EmbeddedChannel channel(final EngineResponseHandler handler) throws Exception {
        final EmbeddedChannel channel = new EmbeddedChannel(false, false, handler);
        channel.attr(EngineSubchannel.ENGINE_ID_KEY).set(EngineId.create("orders", 0));
        channel.attr(EngineSubchannel.PREPARE_TO_CLOSE_KEY).set(() -> preparedToClose.set(true));
        channel.register();
        return channel;
    }

    /**
     * The promise belongs to the channel's own event loop; writing the call outbound hands it to
     * the handler, which is expected to pass the request on.
     */
    private static EngineCall call(final EmbeddedChannel channel, final EngineRequest request) {
        final EngineCall call = EngineCall.builder().setEngineRequest(request)
                .setSubchannelPromise(channel.eventLoop().newPromise()).subchannelRequest();
        channel.writeOutbound(call);
        return call;
    }

    /** Runs the action and returns what it logged; slf4j-simple writes to the System.err of the moment. */
    private static String logOf(final Runnable action) {
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes each write land in the buffer at once; restoring System.err in finally
        // keeps a failing action from leaving it redirected.
        System.setErr(new PrintStream(log, true));
        try {
            action.run();
        } finally {
            System.setErr(err);
        }
        return log.toString();
    }

    @Test
    void responseCompletesItsCallAndACollidingIdFailsOnlyTheOlderCall() throws Exception {
        final EmbeddedChannel channel = channel(new EngineResponseHandler(true, 1 << 20));
        final EngineRequest request = request("get", false);
        final EngineCall older = call(channel, request);
        // Reusing the request gives both calls the same correlation id.
        final EngineCall newer = call(channel, request);
        assertEquals(request, channel.readOutbound());
        // The older call fails with KougarException once the newer one takes its id.
        assertInstanceOf(KougarException.class, older.getSubchannelPromise().cause());
        final EngineResponse response = response(request, 0).build();
        channel.writeInbound(response);
        // The response with that id completes only the newer call.
        assertEquals(response, newer.getSubchannelPromise().getNow());
    }

    @Test
    void logsLargeAndUncorrelatedResponsesAndOldCalls() throws Exception {
        // With a threshold of 10, the 11-byte response below is logged as large, yet its call
        // still succeeds.
        final EmbeddedChannel channel = channel(new EngineResponseHandler(true, 10));
        final EngineRequest large = request("get", false);
        final EngineCall call = call(channel, large);
        assertTrue(logOf(() -> channel.writeInbound(response(large, 0).setSize(11).build())).contains("is 11 bytes"));
        assertTrue(call.getSubchannelPromise().isSuccess());

        // A cancelled call is forgotten, so its response no longer correlates.
        final EngineRequest cancelled = request("get", false);
        final EngineCall cancelledCall = call(channel, cancelled);
        // Cancelling by correlation id cancels the promise and drops the entry, so the later
        // response finds no call.
        channel.writeOutbound(new CancelRequestMessage(new ByteKey(cancelled.getCorrelationId())));
        assertTrue(cancelledCall.getSubchannelPromise().isCancelled());
        assertTrue(logOf(() -> channel.writeInbound(response(cancelled, 0).build())).contains("did not correlate"));

        final EngineRequest old = request("get", false);
        // Reflection plants a map entry whose time lies 8 minutes in the past, which no call
        // written through the pipeline can produce.
        final Constructor<EngineResponseHandler.EngineCallMapEntry> entry = EngineResponseHandler.EngineCallMapEntry.class
                .getDeclaredConstructor(EngineCall.class, long.class);
        entry.setAccessible(true);
        final Field map = EngineResponseHandler.class.getDeclaredField("engineCallMap");
        map.setAccessible(true);
        @SuppressWarnings("unchecked")
        final Map<ByteKey, Object> engineCallMap = (Map<ByteKey, Object>) map.get(channel.pipeline().first());
        engineCallMap.put(new ByteKey(old.getCorrelationId()), entry.newInstance(EngineCall.builder().setEngineRequest(old)
                .setSubchannelPromise(channel.eventLoop().newPromise()).subchannelRequest(),
                System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(8)));
        // Moving the embedded clock 15 minutes makes the handler's scheduled tasks due; running
        // them must log the planted entry as not completed.
        channel.advanceTimeBy(15, TimeUnit.MINUTES);
        assertTrue(logOf(channel::runScheduledPendingTasks).contains("has not been completed"));
    }

    @Test
    void engineClosingItsSidePreparesToCloseAndFailsCallsToBeRetried() throws Exception {
        final EmbeddedChannel channel = channel(new EngineResponseHandler(true, 1 << 20));
        final EngineCall call = call(channel, request("put", true));
        // An input-shutdown event is how the handler learns that the engine closed its side of the
        // connection.
        channel.pipeline().fireUserEventTriggered(ChannelInputShutdownEvent.INSTANCE);
        assertTrue(preparedToClose.get());
        // The pending call fails with RequestNotProcessedException, and the channel itself ends up
        // closed.
        assertInstanceOf(RequestNotProcessedException.class, call.getSubchannelPromise().cause());
        assertFalse(channel.isOpen());
    }
}
