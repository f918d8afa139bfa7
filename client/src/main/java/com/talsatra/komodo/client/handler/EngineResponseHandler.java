/*
 * Tracks engine calls in flight on one client Netty channel and routes each engine response back
 * to its caller. On write, an EngineCall is recorded in a concurrent map keyed by its correlation
 * id, and only its EngineRequest is sent on; a cancel message removes the entry and cancels its
 * promise. On read, each EngineResponse is looked up by correlation id and completes the matching
 * call's subchannel promise, whose listener then drops the entry. Outstanding calls fail with
 * ConnectionClosedException when the channel unregisters. If retries are enabled, a server
 * shutdown first fails them with RequestNotProcessedException and closes the channel.
 */
package com.talsatra.komodo.client.handler;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.KipcConstants;
import com.talsatra.komodo.api.exceptions.ConnectionClosedException;
import com.talsatra.komodo.api.exceptions.KougarException;
import com.talsatra.komodo.client.CancelRequestMessage;
import com.talsatra.komodo.client.EngineCall;
import com.talsatra.komodo.client.EngineSubchannel;
import com.talsatra.komodo.client.RequestNotProcessedException;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.logging.CallTraceLogger;
import com.talsatra.komodo.util.ByteKey;
import com.talsatra.komodo.util.UUIDUtils;
import com.talsatra.komodo.util.io.SocketUtils;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPromise;
import io.netty.channel.socket.ChannelInputShutdownEvent;
import io.netty.util.concurrent.ScheduledFuture;

import java.net.SocketAddress;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import komodo.shaded.com.google.common.annotations.VisibleForTesting;
import komodo.shaded.com.google.common.base.Joiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts outgoing {@link EngineCall} objects to {@link EngineRequest} objects and tracks each call in flight so
 * that incoming {@link EngineResponse} objects can be delivered to the matching caller.
 */
public class EngineResponseHandler extends ChannelDuplexHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(EngineResponseHandler.class);
	private static final CallTraceLogger TRACE_LOGGER = CallTraceLogger.getLogger(LOGGER);
	private static final Joiner COMMA_JOINER = Joiner.on(",");
	/**
	 * Seven minutes, that is 420000 ms; the periodic scan only logs entries older than this and
	 * never removes them.
	 */
	private static final long ENGINE_CALL_MAP_MAX_EXPECTED_AGE_MS = TimeUnit.MINUTES.toMillis(7);
	/**
	 * For example, 8 available processors gives 16; a larger map only produces a warning, since no
	 * limit is enforced.
	 */
	private static final int ENGINE_CALL_MAP_MAX_EXPECTED_SIZE = Runtime.getRuntime().availableProcessors() * 2;
	/**
	 * Compared only against responses whose correlation id matches no tracked call.
	 */
	private static final ByteKey ENGINE_RESTART_MESSAGE_BYTEKEY = new ByteKey(KipcConstants.ENGINE_RESTART_MESSAGE_CORRELATION_ID);

    /**
     * Written by the write path, read by responses and scanned by the periodic task and the
     * failure paths; ConcurrentHashMap iteration is weakly consistent, so entries removed during a
     * scan do not break it.
     */
    private final ConcurrentMap<ByteKey, EngineCallMapEntry> engineCallMap = new ConcurrentHashMap<>();
	/**
	 * Unboxed in the conditions of userEventTriggered and channelRead; when true, a server
	 * shutdown fails outstanding calls as not processed instead of leaving them to fail as
	 * connection closed.
	 */
	private final Boolean retryEngineRequests;
	/**
	 * Byte size above which a matched response is logged as a warning; the response is still
	 * delivered.
	 */
	private final int messageSizeWarningThreshold;

	public EngineResponseHandler(Boolean retryEngineRequests, int messageSizeWarningThreshold) {
		this.retryEngineRequests = retryEngineRequests;
		this.messageSizeWarningThreshold = messageSizeWarningThreshold;
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		// When the server shuts down the connection from its side, Netty fires a ChannelInputShutdownEvent
		if (retryEngineRequests && evt instanceof ChannelInputShutdownEvent) {
			handleEngineRestarting(ctx);
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}

    @Override
    public void channelActive(final ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);

        final SocketAddress socketAddress = ctx.channel().remoteAddress();
        final EngineId engineId = engineIdFromContext(ctx);

	    // Runs on the channel's event loop every 15 minutes, first after 15; it only logs and
	    // never fails or removes calls.
	    final ScheduledFuture<?> scheduledFuture = ctx.channel().eventLoop().scheduleWithFixedDelay(() -> {
				final long now = System.currentTimeMillis();
                if (engineCallMap.size() > ENGINE_CALL_MAP_MAX_EXPECTED_SIZE) {
                    LOGGER.warn("{} outstanding calls for {} at {}", engineCallMap.size(), engineId, socketAddress);
                }
                for (EngineCallMapEntry entry : engineCallMap.values()) {
				    final long age = now - entry.getInsertionTime();
				    if (age > ENGINE_CALL_MAP_MAX_EXPECTED_AGE_MS) {
					    final UUID uuid = UUIDUtils.byteArrayToUUID(entry.getEngineCall().getEngineRequest().getCorrelationId());
					    final EngineRequest request = entry.getEngineCall().getEngineRequest().getRedactedEngineRequest();
					    LOGGER.warn("EngineCall {} has not been completed after {} ms [{}]", uuid, age, request);
				    }
                }
		    }, 15, 15, TimeUnit.MINUTES);

	    // Stops the repeating task once the channel closes, so it does not keep firing on the
	    // shared event loop.
	    ctx.channel().closeFuture().addListener(future -> scheduledFuture.cancel(false));
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof EngineCall) {
	        handleEngineCall(ctx, (EngineCall)msg, promise);
		} else if (msg instanceof CancelRequestMessage) {
	        handleCancelRequest(ctx, ((CancelRequestMessage)msg));
		} else {
			super.write(ctx, msg, promise);
		}
	}

	/**
	 * Send a new EngineRequest
	 * <p>
	 * Do NOT mutate engineCall, specifically the embedded EngineRequest.
	 *
	 * @param ctx Channel context
	 * @param engineCall EngineCall wrapping the EngineRequest
	 * @param promise promise
	 * @throws Exception exception
	 */
	private void handleEngineCall(ChannelHandlerContext ctx, EngineCall engineCall, ChannelPromise promise) throws Exception {
		TRACE_LOGGER.trace("Handling EngineCall", engineCall.getEngineRequest());

		final EngineCallMapEntry engineCallMapEntry = new EngineCallMapEntry(engineCall);
		// put replaces any entry with the same correlation id and returns it, so the older call is
		// failed below rather than left waiting forever.
		final EngineCallMapEntry previousEntry = engineCallMap.put(engineCallMapEntry.getKey(), engineCallMapEntry);

		if (previousEntry != null) {
			final UUID uuid = UUIDUtils.byteArrayToUUID(engineCall.getEngineRequest().getCorrelationId());
			final EngineRequest request = previousEntry.getEngineCall().getEngineRequest().getRedactedEngineRequest();
			final EngineRequest newRequest = engineCall.getEngineRequest().getRedactedEngineRequest();

			LOGGER.error(
				"EngineRequest with id {} was already being tracked.  This may result in unknown behavior. [oldRequest: {}, newRequest:{}]",
				uuid, request, newRequest
			);

			// Fail the previous request with a KougarException. This may cause duplicate engine calls to have different error results.
			previousEntry.getEngineCall().getSubchannelPromise()
				.tryFailure(new KougarException(String.format("Received request with colliding uuid %s.", uuid)));
		}

		// Two-argument remove deletes only this exact entry, so when a colliding call has replaced
		// it, the older call's completion leaves the newer entry in place.
		engineCall.getSubchannelPromise().addListener(future -> {
			TRACE_LOGGER.trace("Removing key from engineCallMap for EngineCall", engineCall.getEngineRequest());
			engineCallMap.remove(engineCallMapEntry.getKey(), engineCallMapEntry);
		});

		// Only the request goes downstream; the write promise covers the send, while the
		// subchannel promise is completed later by the matching response.
		super.write(ctx, engineCall.getEngineRequest(), promise);
	}

	private void handleCancelRequest(ChannelHandlerContext ctx, CancelRequestMessage cancelRequest) {
        // Removing here means the promise listener's later removal finds nothing; a null result
        // means the call already completed or was never tracked.
        final EngineCallMapEntry entry = engineCallMap.remove(cancelRequest.getKey());
        if (entry != null) {
			if (LOGGER.isTraceEnabled()) {
				final String tracesMsg = String.format("Cancelling Enginecall to %s", ctx.channel().remoteAddress());
				TRACE_LOGGER.trace(tracesMsg, entry.getEngineCall().getEngineRequest());
			}
			// Cancelling completes the promise, so a response arriving afterwards finds no entry
			// and is logged as uncorrelated.
			entry.getEngineCall().getSubchannelPromise().cancel(true);
		} else if (LOGGER.isTraceEnabled()) {
            final EngineId engineId = engineIdFromContext(ctx);
			LOGGER.trace(
					"Attempted to cancel engine call {} to {} at {}, but a response had already been received",
					engineId, ctx.channel().remoteAddress(), cancelRequest.getKey().toString());
		}
	}

	/**
	 * Overrides the inbound read without the annotation and treats every inbound message as an
	 * EngineResponse; nothing is forwarded to later handlers.
	 */
	public void channelRead(ChannelHandlerContext ctx, Object msg) {

		EngineResponse engineResponse = ((EngineResponse)msg);

        TRACE_LOGGER.trace("Handling EngineResponse", engineResponse);

		final ByteKey byteKey = new ByteKey(engineResponse.getCorrelationId());
		// Uses get rather than remove because the promise listener added in handleEngineCall
		// deletes the entry once trySuccess completes it.
		final EngineCallMapEntry engineCallMapEntry = engineCallMap.get(byteKey);

		if (engineCallMapEntry != null) {
			if (engineResponse.getSize() > messageSizeWarningThreshold) {
				EngineRequest req = engineCallMapEntry.getEngineCall().getEngineRequest();
				LOGGER.warn("Response to {}.{} (transaction id: {}, correlation id: {}) on engine {} (shard {}) is {} bytes",
						req.getInterfaceName(), req.getFunctionName(), engineResponse.getTransactionId(),
						UUIDUtils.byteArrayToUUID(engineResponse.getCorrelationId()), req.getEngineTopologyName(),
						req.getShard(), engineResponse.getSize());
			}
			// trySuccess has no effect if the promise was already failed or cancelled.
			engineCallMapEntry.getEngineCall().getSubchannelPromise().trySuccess(engineResponse);
		} else {
            final EngineId engineId = engineIdFromContext(ctx);
			// The restart message is recognised only when no tracked call uses that correlation
			// id.
			if (byteKey.equals(ENGINE_RESTART_MESSAGE_BYTEKEY) && retryEngineRequests) {
				LOGGER.info("Engine restart message received for {} on client..", engineId);
				handleEngineRestarting(ctx);
            } else {
                LOGGER.warn("Engine response for {} did not correlate with an outstanding request: {}",
					engineId, engineResponse.toBuilder().setValue("<payload redacted>").build());
			}
		}
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
        super.channelUnregistered(ctx);

		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Unregistering channel for {}, clearing out correlation ids: [{}]",
				ctx.channel().remoteAddress(), COMMA_JOINER.join(engineCallMap.keySet()));
		}

		// tryFailure leaves promises that already completed untouched; each failure triggers its
		// listener, which removes the entry.
		for (EngineCallMapEntry engineCallMapEntry : engineCallMap.values()){
            engineCallMapEntry.getEngineCall().getSubchannelPromise().tryFailure(new ConnectionClosedException(engineIdFromContext(ctx), engineCallMapEntry.engineCall.getCallName()));
		}
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        final EngineId engineId = engineIdFromContext(ctx);
        // A disconnect error on a channel allowing half closure is logged at debug level; in every
        // case the exception is still propagated.
        if (Boolean.TRUE.equals(ctx.channel().config().getOption(ChannelOption.ALLOW_HALF_CLOSURE)) && SocketUtils.isClientDisconnectError(cause)) {
            LOGGER.debug("Connection loss exception for {}: {}", engineId, cause);
        } else {
            LOGGER.error("Unhandled exception for {}: {}", engineId, cause);
        }
		super.exceptionCaught(ctx, cause);
	}

	private void handleEngineRestarting(ChannelHandlerContext ctx) {
		LOGGER.info("Server at {} is shutting down, retrying {} request(s)", ctx.channel().remoteAddress(), engineCallMap.size());
		if (LOGGER.isTraceEnabled()) {
			LOGGER.trace("Server at {} is terminating the connection, retrying correlation ids: [{}]",
				ctx.channel().remoteAddress(), COMMA_JOINER.join(engineCallMap.keySet()));
		}
		// getAndSet(null) takes the callback out of the channel attribute and runs it before any
		// call is failed or the channel closed.
		ctx.channel().attr(EngineSubchannel.PREPARE_TO_CLOSE_KEY).getAndSet(null).execute();
		for (EngineCallMapEntry engineCallMapEntry : engineCallMap.values()) {
			// Failing here, before close, means the later channelUnregistered failure with
			// ConnectionClosedException does not affect these calls.
			engineCallMapEntry.getEngineCall().getSubchannelPromise().tryFailure(new RequestNotProcessedException());
		}
		ctx.close();
	}

    private EngineId engineIdFromContext(ChannelHandlerContext ctx) {
        return ctx.channel().attr(EngineSubchannel.ENGINE_ID_KEY).get();
	}

	/**
	 * Pairs a call with its map key and the time it was tracked, which the periodic scan uses to
	 * compute age.
	 */
	@VisibleForTesting
	static class EngineCallMapEntry {
	    private final EngineCall engineCall;
		private final long insertionTime;
		private final ByteKey key;

        private EngineCallMapEntry(final EngineCall engineCall) {
            this(engineCall, System.currentTimeMillis());
        }

	    /**
	     * The key is derived once from the request's correlation id, so later lookups and
	     * two-argument removals compare against the same value.
	     */
	    private EngineCallMapEntry(final EngineCall engineCall, final long insertionTime) {
	        this.engineCall = engineCall;
			this.insertionTime = insertionTime;
			this.key = new ByteKey(engineCall.getEngineRequest().getCorrelationId());
		}

		public EngineCall getEngineCall() {
            return engineCall;
		}

		public ByteKey getKey() {
			return key;
		}

		long getInsertionTime() {
			return insertionTime;
		}
	}

}
