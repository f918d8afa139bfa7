package com.talsatra.komodo.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.exceptions.TimeoutException;
import com.talsatra.komodo.client.config.ClientConfiguration;
import com.talsatra.komodo.config.EngineId;

import io.netty.channel.EventLoop;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.util.concurrent.Future;

import java.util.List;

import org.junit.jupiter.api.Test;

class DispatcherTest {

    @Test
    void closedDispatcherStopsReschedulingUnroutableCalls() {
        final NioEventLoopGroup group = new NioEventLoopGroup(1);
        try {
            final EventLoop eventLoop = group.next();
            final Dispatcher dispatcher = new Dispatcher(EngineId.create("closed", 0), eventLoop, List.of(),
                    new LoadBalancer(List.of()), ClientConfiguration.create(true, 1 << 20));
            final Future<EngineResponse> future = dispatcher.dispatch(TestEngine.request("put", true), 60_000);
            eventLoop.execute(dispatcher::close);
            // Without close the call would wait a minute to be routed.
            assertInstanceOf(TimeoutException.class, future.awaitUninterruptibly(5000) ? future.cause() : null);
        } finally {
            group.shutdownGracefully();
        }
    }
}
