/*
 * Turns outbound Serializable messages into Java-serialized byte frames, and inbound frames back
 * into objects. Netty's length-field handlers add and strip a 4-byte length before each frame.
 * Each decoded EngineResponse is copied with its frame's byte count as its size.
 */
package com.talsatra.komodo.codec;

import com.talsatra.komodo.api.EngineResponse;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.codec.LengthFieldPrepender;
import io.netty.handler.codec.MessageToMessageCodec;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Carries {@link com.talsatra.komodo.api.EngineRequest}s and {@link EngineResponse}s as Java-serialized objects in
 * frames with a 4-byte length prefix.
 */
public class KipcCodec extends MessageToMessageCodec<ByteBuf, Serializable> {

    private static final int LENGTH_FIELD_BYTES = 4;

    /**
     * Adds the framing and this codec to the end of the pipeline.
     */
    public static void addTo(final ChannelPipeline pipeline) {
        // Outbound bytes get their length prefix after encode, and inbound bytes are split into
        // frames before decode. The last decoder argument strips the 4 length bytes, so decode
        // sees only the payload, of at most Integer.MAX_VALUE bytes.
        pipeline.addLast(
                new LengthFieldBasedFrameDecoder(Integer.MAX_VALUE, 0, LENGTH_FIELD_BYTES, 0, LENGTH_FIELD_BYTES),
                new LengthFieldPrepender(LENGTH_FIELD_BYTES),
                new KipcCodec());
    }

    @Override
    protected void encode(final ChannelHandlerContext ctx, final Serializable msg, final List<Object> out) throws Exception {
        final ByteBuf frame = ctx.alloc().buffer();
        // Closing the stream flushes all serialized bytes into the frame before it is passed on.
        try (ObjectOutputStream stream = new ObjectOutputStream(new ByteBufOutputStream(frame))) {
            stream.writeObject(msg);
        }
        out.add(frame);
    }

    @Override
    protected void decode(final ChannelHandlerContext ctx, final ByteBuf frame, final List<Object> out) throws Exception {
        // Read before deserializing consumes the bytes. A 300-byte payload gives size 300, without
        // the 4-byte prefix.
        final int size = frame.readableBytes();
        try (ObjectInputStream stream = new ObjectInputStream(new ByteBufInputStream(frame))) {
            final Object msg = stream.readObject();
            out.add(msg instanceof EngineResponse ? ((EngineResponse) msg).toBuilder().setSize(size).build() : msg);
        }
    }
}
