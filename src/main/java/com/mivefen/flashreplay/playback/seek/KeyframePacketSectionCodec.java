/*
 * Turns a list of packets into a byte array and back, using a supplied StreamCodec for each entry.
 * encode writes a varint count, then for each packet a varint length followed by that packet's
 * bytes. decode reads the same layout and slices each entry so the codec cannot read past it. It
 * rejects counts over 65,536, short input, entries left partly unread and trailing bytes. The
 * decorator overloads let callers wrap the raw buffer in a richer buffer type before the codec
 * sees it.
 */
package com.mivefen.flashreplay.playback.seek;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Encodes fastseek live-packet sections with Minecraft's normal typed stream codecs.
 *
 * <p>A section is a packet count followed by length-prefixed entries, each written by the
 * packet's {@code StreamCodec}.</p>
 */
public final class KeyframePacketSectionCodec {
    /**
     * Upper bound on the decoded count, which also caps the list preallocation.
     */
    private static final int MAX_PACKET_SECTION_COUNT = 65_536;

    private KeyframePacketSectionCodec() {
    }

    public static <P> byte[] encode(StreamCodec<? super ByteBuf, ? super P> codec, List<? extends P> packets) {
        return encode(Function.identity(), codec, packets);
    }

    public static <B extends ByteBuf, P> byte[] encode(
            Function<ByteBuf, B> decorator,
            StreamCodec<? super B, ? super P> codec,
            List<? extends P> packets
    ) {
        // One buffer collects the output, and a second, reused scratch buffer holds each packet so
        // its length is known before it is written. Both are released in finally even if a codec
        // throws.
        ByteBuf outputRaw = Unpooled.buffer();
        ByteBuf packetRaw = Unpooled.buffer();
        try {
            FriendlyByteBuf output = new FriendlyByteBuf(outputRaw);
            output.writeVarInt(packets.size());
            for (P packet : packets) {
                // Resets both indexes so bytes from the previous packet are not carried over.
                packetRaw.clear();
                codec.encode(decorator.apply(packetRaw), packet);
                output.writeVarInt(packetRaw.readableBytes());
                output.writeBytes(packetRaw, packetRaw.readerIndex(), packetRaw.readableBytes());
            }
            // Copies the written range out before the buffers are released. For example, packets
            // of 3 and 5 bytes give 1 + (1+3) + (1+5) = 11 bytes.
            return ByteBufUtil.getBytes(outputRaw, 0, outputRaw.writerIndex(), false);
        } finally {
            packetRaw.release();
            outputRaw.release();
        }
    }

    public static <P> List<P> decode(StreamCodec<ByteBuf, P> codec, byte[] encoded) {
        return decode(Function.identity(), codec, encoded);
    }

    public static <B extends ByteBuf, P> List<P> decode(Function<ByteBuf, B> decorator, StreamCodec<B, P> codec, byte[] encoded) {
        // Wraps the caller's array without copying it.
        ByteBuf inputRaw = Unpooled.wrappedBuffer(encoded);
        try {
            FriendlyByteBuf input = new FriendlyByteBuf(inputRaw);
            int count = input.readVarInt();
            if (count < 0 || count > MAX_PACKET_SECTION_COUNT) {
                throw new IllegalArgumentException("Invalid keyframe packet section count: " + count);
            }
            List<P> packets = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                int length = input.readVarInt();
                // Checking the length before readSlice gives a specific message for an entry that
                // runs past the input.
                if (length < 0 || input.readableBytes() < length) {
                    throw new IllegalArgumentException("Truncated keyframe packet section entry length=" + length);
                }
                ByteBuf slice = input.readSlice(length);
                packets.add(codec.decode(decorator.apply(slice)));
                // A codec that stops early would leave bytes in the entry, so any unread bytes
                // throw.
                if (slice.isReadable()) {
                    throw new IllegalArgumentException("Keyframe packet section entry " + i + " was not fully consumed");
                }
            }
            if (input.isReadable()) {
                throw new IllegalArgumentException("Trailing bytes after keyframe packet section");
            }
            return List.copyOf(packets);
        } catch (IndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Truncated keyframe packet section", e);
        } finally {
            inputRaw.release();
        }
    }
}
