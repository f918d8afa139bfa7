/*
 * Owns one reconnecting connection to an engine endpoint. The constructor builds a Bootstrap whose
 * pipeline is the KIPC framing and codec followed by an EngineResponseHandler, then queues the
 * first connect on the event loop. A successful connect stores the channel and clears
 * preparingToClose. Its later close, like a failed attempt, schedules another connect a second
 * later unless close() was called. Channel attributes give pipeline code the engine id and a task
 * that sets preparingToClose, which isAvailable reads. send and cancelRequest assume a connection
 * has succeeded once.
 */
package com.talsatra.komodo.client;

import com.talsatra.komodo.client.config.ClientConfiguration;
import com.talsatra.komodo.client.handler.EngineResponseHandler;
import com.talsatra.komodo.codec.KipcCodec;
import com.talsatra.komodo.config.EngineId;
import com.talsatra.komodo.util.ByteKey;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoop;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.AttributeKey;

import java.util.concurrent.TimeUnit;

import komodo.shaded.com.google.common.net.HostAndPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One connection to one endpoint of an engine. When the connection closes it connects again about a second
 * later, and again until that succeeds, until the subchannel itself is closed. Used on its event loop only.
 */
public class EngineSubchannel {

    public static final AttributeKey<EngineId> ENGINE_ID_KEY = AttributeKey.valueOf("engineId");
    /**
     * Lets pipeline code mark the subchannel unavailable before its connection actually closes.
     */
    public static final AttributeKey<PrepareToCloseTask> PREPARE_TO_CLOSE_KEY = AttributeKey.valueOf("prepareToClose");

    private static final Logger LOGGER = LoggerFactory.getLogger(EngineSubchannel.class);
    private static final long RECONNECT_DELAY_MS = 1000;

    /**
     * Makes the subchannel unavailable while its connection is about to close.
     */
    public interface PrepareToCloseTask {
        void execute();
    }

    private final HostAndPort endpoint;
    private final EventLoop eventLoop;
    private final Bootstrap bootstrap;
    /**
     * Null until the first connect succeeds; after that, the most recently connected channel, even
     * once it has closed.
     */
    private Channel channel;
    private boolean preparingToClose;
    /**
     * Once true, reconnect schedules nothing more.
     */
    private boolean closed;

    public EngineSubchannel(final HostAndPort endpoint, final EngineId engineId, final ClientConfiguration config,
                            final EventLoop eventLoop) {
        this.endpoint = endpoint;
        this.eventLoop = eventLoop;
        this.bootstrap = new Bootstrap()
                .group(eventLoop)
                .channel(NioSocketChannel.class)
                // An engine that closes its side then reaches the handler as a ChannelInputShutdownEvent.
                .option(ChannelOption.ALLOW_HALF_CLOSURE, config.getRetryEngineRequests())
                .attr(ENGINE_ID_KEY, engineId)
                .attr(PREPARE_TO_CLOSE_KEY, () -> preparingToClose = true)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(final Channel ch) {
                        KipcCodec.addTo(ch.pipeline());
                        ch.pipeline().addLast(new EngineResponseHandler(config.getRetryEngineRequests(),
                                config.getMessageSizeWarningThreshold()));
                    }
                });
        // Connecting on the event loop keeps all field access on that one thread.
        eventLoop.execute(this::connect);
    }

    private void connect() {
        bootstrap.connect(endpoint.getHost(), endpoint.getPort()).addListener((ChannelFuture future) -> {
            if (future.isSuccess()) {
                channel = future.channel();
                // A new connection starts out available, even if the previous one was preparing to
                // close.
                preparingToClose = false;
                channel.closeFuture().addListener(closeFuture -> reconnect());
            } else {
                LOGGER.debug("Could not connect to {}: {}", endpoint, future.cause().toString());
                reconnect();
            }
        });
    }

    /**
     * Waiting RECONNECT_DELAY_MS keeps a down endpoint from being retried in a tight loop.
     */
    private void reconnect() {
        if (!closed) {
            eventLoop.schedule(this::connect, RECONNECT_DELAY_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * @return whether the subchannel is connected and not preparing to close
     */
    public boolean isAvailable() {
        return channel != null && channel.isActive() && !preparingToClose;
    }

    public HostAndPort getEndpoint() {
        return endpoint;
    }

    public void send(final EngineCall call) {
        // Only a write failure fails the promise here; tryFailure leaves a promise that is already
        // completed unchanged.
        channel.writeAndFlush(call).addListener(future -> {
            if (!future.isSuccess()) {
                call.getSubchannelPromise().tryFailure(future.cause());
            }
        });
    }

    public void cancelRequest(final ByteKey key) {
        channel.writeAndFlush(new CancelRequestMessage(key));
    }

    public void close() {
        // Set before the channel closes, so the close listener's reconnect sees it and stops.
        closed = true;
        if (channel != null) {
            channel.close();
        }
    }
}
