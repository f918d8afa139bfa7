package com.talsatra.komodo.client;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.codec.KipcCodec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * An engine on 127.0.0.1 for the tests: it answers each request with what {@link #answer} returns, or not at all for
 * null, and then puts the request in {@link #requests}.
 */
public final class TestEngine implements AutoCloseable {

    /**
     * A request is added after answer has run on it, so once a test polls a request, answer has
     * already seen it; the reply may still be on its way.
     */
    public final BlockingQueue<EngineRequest> requests = new LinkedBlockingQueue<>();
    public final ChannelGroup clients = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
    /**
     * Volatile so a test thread can swap the function while the event loop reads it for each
     * request.
     */
    public volatile Function<EngineRequest, EngineResponse> answer;
    /**
     * One thread, so the handlers of all connections run one at a time.
     */
    private final NioEventLoopGroup group = new NioEventLoopGroup(1);
    private final Channel server;

    public TestEngine(final Function<EngineRequest, EngineResponse> answer) {
        this.answer = answer;
        // Port 0 lets the system pick a free port; waiting for the bind makes port() valid right
        // after construction.
        this.server = new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(final Channel ch) {
                        clients.add(ch);
                        KipcCodec.addTo(ch.pipeline());
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<EngineRequest>() {
                            @Override
                            protected void channelRead0(final ChannelHandlerContext ctx, final EngineRequest request) {
                                // The field is read anew for each request, so a swapped function
                                // applies from the next request on.
                                final EngineResponse response = TestEngine.this.answer.apply(request);
                                requests.add(request);
                                if (response != null) {
                                    ctx.writeAndFlush(response);
                                }
                            }
                        });
                    }
                }).bind("127.0.0.1", 0).syncUninterruptibly().channel();
    }

    public int port() {
        return ((InetSocketAddress) server.localAddress()).getPort();
    }

    public String endpoint() {
        return "127.0.0.1:" + port();
    }

    @Override
    public void close() {
        // Shutting the group down closes the server and every client connection. A zero quiet
        // period and a one-second timeout keep teardown short.
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
    }

    public static EngineRequest request(final String function, final boolean update) {
        // Every request targets shard 0 of topology "orders" on interface KeyValue, carries no
        // arguments and gets a fresh client correlation id.
        return EngineRequest.builder().setInterfaceName("KeyValue").setFunctionName(function).setEngineTopologyName("orders")
                .setShard(0).setUpdateFlag(update).clientRequest();
    }

    public static EngineResponse.Builder response(final EngineRequest request, final int statusCode) {
        // Copies the request's correlation id so the client can pair the reply with its call;
        // updated defaults to false, and callers add the other fields.
        return EngineResponse.builder().setCorrelationId(request.getCorrelationId()).setStatusCode(statusCode).setUpdated(false);
    }
}
