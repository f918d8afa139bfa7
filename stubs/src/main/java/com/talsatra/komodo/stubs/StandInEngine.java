// Stand-in for the engine server, which this project does not have: see the class comment and README.md.
package com.talsatra.komodo.stubs;

import com.talsatra.komodo.api.EngineRequest;
import com.talsatra.komodo.api.EngineResponse;
import com.talsatra.komodo.api.KipcConstants;
import com.talsatra.komodo.api.TransactionId;
import com.talsatra.komodo.codec.KipcCodec;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the engine server, so that the client and the example run against something: one process per
 * port on 127.0.0.1 with its own key-value map and transaction id counter, and no replication.
 * Interface "KeyValue": "put" (arguments: key and value) and "get" (arguments: the key).
 */
public final class StandInEngine {

    private static final int UNKNOWN_FUNCTION_CODE = 2;

    private final Map<Object, Object> values = new HashMap<>();
    private long transactionId;

    public static void main(final String[] args) throws InterruptedException {
        final int port = Integer.parseInt(args[0]);
        final StandInEngine engine = new StandInEngine();
        final EventLoopGroup group = new NioEventLoopGroup(1);
        final ChannelGroup clients = new DefaultChannelGroup(group.next());
        final Channel server = new ServerBootstrap()
                .group(group)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(final Channel ch) {
                        clients.add(ch);
                        KipcCodec.addTo(ch.pipeline());
                        ch.pipeline().addLast(new SimpleChannelInboundHandler<EngineRequest>() {
                            @Override
                            protected void channelRead0(final ChannelHandlerContext ctx, final EngineRequest request) {
                                ctx.writeAndFlush(engine.answer(request));
                            }
                        });
                    }
                })
                .bind("127.0.0.1", port).sync().channel();
        System.out.println("Stand-in engine listening on 127.0.0.1:" + port);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Tells each client that the engine restarts, so that its calls in flight are retried elsewhere.
            clients.writeAndFlush(EngineResponse.builder()
                    .setCorrelationId(KipcConstants.ENGINE_RESTART_MESSAGE_CORRELATION_ID)
                    .setStatusCode(EngineResponse.StatusCode.OK.getCode())
                    .setUpdated(false)
                    .build()).awaitUninterruptibly();
            clients.close().awaitUninterruptibly();
            server.close().awaitUninterruptibly();
            group.shutdownGracefully().awaitUninterruptibly();
        }));
    }

    /**
     * Runs on the engine's one event loop thread.
     */
    private EngineResponse answer(final EngineRequest request) {
        final EngineResponse.Builder response = EngineResponse.builder()
                .setCorrelationId(request.getCorrelationId())
                .setStatusCode(EngineResponse.StatusCode.OK.getCode())
                .setUpdated(false);
        final TransactionId requested = request.getTransactionId();
        if (requested != null && requested.getId() > transactionId) {
            response.setStatusCode(EngineResponse.StatusCode.TOO_FAR_BEHIND.getCode());
        } else if (!"KeyValue".equals(request.getInterfaceName())) {
            response.setStatusCode(UNKNOWN_FUNCTION_CODE);
        } else if ("put".equals(request.getFunctionName())) {
            final List<?> keyAndValue = (List<?>) request.getArguments();
            values.put(keyAndValue.get(0), keyAndValue.get(1));
            transactionId++;
            response.setUpdated(true);
        } else if ("get".equals(request.getFunctionName())) {
            response.setValue(values.get(request.getArguments()));
        } else {
            response.setStatusCode(UNKNOWN_FUNCTION_CODE);
        }
        return response.setTransactionId(TransactionId.create(transactionId)).build();
    }
}
