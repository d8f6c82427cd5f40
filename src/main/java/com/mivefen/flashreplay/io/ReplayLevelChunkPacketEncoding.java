/*
 * Encodes a packet with the given codec into a size-capped buffer and sorts the outcome into one
 * of three statuses: fits, too large, or failed. measure is the single entry point. The Result
 * factories pair each status with the encoded length, or -1 when the length is unknown, plus any
 * thrown error. describe turns a Result into short text.
 */
package com.mivefen.flashreplay.io;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** Measures whether a packet's encoding fits within the maximum packet size. */
public final class ReplayLevelChunkPacketEncoding {
    public static final int MAX_PACKET_BYTES = 67108864;

    /**
     * Starts at 1 MiB (1 << 20 = 1048576), so small packets do not reserve the full 64 MiB up
     * front; the min keeps the initial capacity from exceeding the cap.
     */
    private static final int INITIAL_BUFFER_BYTES = Math.min(1 << 20, MAX_PACKET_BYTES);
    /**
     * Capping at one byte over the limit lets a packet of exactly MAX_PACKET_BYTES encode, while
     * any larger packet trips the overflow path.
     */
    private static final int BOUNDED_MAX_BYTES = MAX_PACKET_BYTES + 1;

    private ReplayLevelChunkPacketEncoding() {}

    public enum Status {
        REPRESENTABLE,
        OVERSIZED,
        FAILED
    }

    public record Result(
        Status status,
        int encodedBytes,
        Throwable failure
    ) {
        public static Result representable(int encodedBytes) {
            return new Result(Status.REPRESENTABLE, encodedBytes, null);
        }

        /**
         * -1 marks a size that was never measured, so describe prints "representable" instead of a
         * byte count.
         */
        public static Result unverifiedRepresentable() {
            return representable(-1);
        }

        public static Result oversized(int encodedBytes, Throwable failure) {
            return new Result(Status.OVERSIZED, encodedBytes, failure);
        }

        public static Result failed(Throwable failure) {
            return new Result(Status.FAILED, -1, failure);
        }

        public boolean representable() { return status == Status.REPRESENTABLE; }

        public String describe() {
            return switch (status) {
                case REPRESENTABLE -> encodedBytes >= 0 ? encodedBytes + " bytes" : "representable";
                case OVERSIZED -> encodedBytes >= 0
                    ? encodedBytes + " bytes > " + MAX_PACKET_BYTES + " max"
                    : "exceeded " + MAX_PACKET_BYTES + " max while encoding";
                case FAILED -> failure == null ? "encode failed" : "encode failed: " + failure.getClass().getName();
            };
        }
    }

    /**
     * Encodes the packet into a heap buffer capped one byte above the maximum,
     * so oversized output is detected without unbounded allocation. A codec that
     * writes past the cap is reported as oversized with an unknown length.
     */
    public static <P> Result measure(StreamCodec<? super ByteBuf, ? super P> codec,
                                     RegistryAccess registries,
                                     P packet) {
        RegistryFriendlyByteBuf buffer = ReplayByteBufs.create(
            Unpooled.buffer(INITIAL_BUFFER_BYTES, BOUNDED_MAX_BYTES), registries);
        try {
            codec.encode(buffer, packet);
            // Readable bytes equal the bytes written, because the buffer starts empty and nothing
            // reads from it.
            int bytes = buffer.readableBytes();
            return bytes > MAX_PACKET_BYTES ? Result.oversized(bytes, null) : Result.representable(bytes);
        } catch (IndexOutOfBoundsException overflow) {
            return Result.oversized(-1, overflow);
        } catch (Throwable failure) {
            return Result.failed(failure);
        } finally {
            // Releasing in finally frees the buffer on every path, including both catch branches.
            buffer.release();
        }
    }
}
