package com.talsatra.komodo.client;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.client.config.ClientConfiguration;
import com.talsatra.komodo.config.EngineId;

import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.Future;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import komodo.shaded.com.google.common.net.HostAndPort;

/**
 * The client of one engine: a subchannel to each of its endpoints, the first being the primary, and a
 * {@link Dispatcher} over them, all on one event loop of its own.
 */
public class EngineChannel {

    /**
     * Told of every attempt's response or failure, with the endpoint it came from.
     */
    public interface EngineResponseCallback {

        void onResponse(EngineRequest request, EngineResponse response, String host, int port);

        void onThrowable(EngineRequest request, Throwable cause, String host, int port);
    }

    private final EventLoopGroup eventLoopGroup = new NioEventLoopGroup(1);
    private final EventLoop eventLoop = eventLoopGroup.next();
    private final List<EngineSubchannel> subchannels;
    private final Dispatcher dispatcher;

    /**
     * Resolves the engine's endpoints once and starts connecting to them.
     */
    public EngineChannel(final EngineId engineId, final NameResolver nameResolver, final ClientConfiguration config,
                         final List<EngineResponseCallback> callbacks) {
        this.subchannels = nameResolver.resolve().stream()
                .map(endpoint -> new EngineSubchannel(HostAndPort.fromString(endpoint), engineId, config, eventLoop))
                .collect(Collectors.toList());
        this.dispatcher = new Dispatcher(engineId, eventLoop, callbacks, new LoadBalancer(subchannels), config);
    }

    /**
     * @see Dispatcher#dispatch(EngineRequest, long)
     */
    public Future<EngineResponse> dispatch(final EngineRequest request, final long timeoutMs) {
        return dispatcher.dispatch(request, timeoutMs);
    }

    /**
     * Closes the dispatcher and the connections, and waits for the event loop to end.
     */
    public void close() {
        eventLoop.submit(() -> {
            dispatcher.close();
            subchannels.forEach(EngineSubchannel::close);
        }).syncUninterruptibly();
        // Dispatches rescheduled before close run within 100 ms and fail; shutting down cancels scheduled tasks.
        eventLoop.schedule(() -> { }, 100, TimeUnit.MILLISECONDS).syncUninterruptibly();
        eventLoopGroup.shutdownGracefully(0, 5, TimeUnit.SECONDS).syncUninterruptibly();
    }
}
