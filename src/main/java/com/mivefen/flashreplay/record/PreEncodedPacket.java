package com.mivefen.flashreplay.record;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.network.codec.StreamCodec;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encodes a single packet to its raw wire bytes ahead of time. The bytes are
 * returned as a flat byte array — no reference to the original packet
 * instance is retained.
 */
public final class PreEncodedPacket {

    /** Logs the first encoding failure only. Further failures only increment the counter. */
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/pre-encoded-packet");

    /** Cumulative encoding-failure counter across the JVM lifetime. */
    private static final AtomicLong ENCODE_FAILURES = new AtomicLong();

    /** Set true after the first encoding failure logs a warning. Cleared by {@link #resetForTesting()}. */
    private static final AtomicBoolean FIRST_FAILURE_LOGGED = new AtomicBoolean(false);

    private PreEncodedPacket() {}

    /**
     * Encode {@code packet} to a fresh byte array using the given codec. Returns
     * {@code null} if the encode throws — callers should fall back to the
     * on-saver encode. Failures are logged once and counted; subsequent
     * failures are silent. The temp buffer is released in a finally block so
     * it doesn't leak on exception.
     *
     * <p>The returned byte array is exactly the encoded packet's bytes (the
     * encoder writes from index 0 on a fresh {@link Unpooled#buffer()}); the
     * caller can write it directly to a stream without slicing.
     */
    @Nullable
    public static <P> byte[] tryEncode(StreamCodec<? super ByteBuf, ? super P> codec, P packet) {
        ByteBuf buf = Unpooled.buffer();
        try {
            codec.encode(buf, packet);
            // The buffer is fresh and writing starts at index 0, so writerIndex is exactly the
            // encoded length. getBytes leaves the indices untouched.
            byte[] bytes = new byte[buf.writerIndex()];
            buf.getBytes(0, bytes);
            return bytes;
        } catch (Throwable encodeFailure) {
            ENCODE_FAILURES.incrementAndGet();
            // compareAndSet lets exactly one thread log, even when several fail at the same time.
            if (FIRST_FAILURE_LOGGED.compareAndSet(false, true)) {
                LOGGER.warn("Packet pre-encode failed for {} \u2014 falling back to per-packet on-saver encode. "
                        + "Further pre-encode failures will be silent (call PreEncodedPacket.getFailureCount() "
                        + "for the running total).", packet == null ? "null" : packet.getClass().getName(),
                        encodeFailure);
            }
            return null;
        } finally {
            // Runs on both paths. The returned array is a copy, so it stays valid after the buffer
            // is released.
            buf.release();
        }
    }

    /** Cumulative encoding-failure count across the JVM lifetime. */
    public static long getFailureCount() {
        return ENCODE_FAILURES.get();
    }

    /** Test-only — reset the failure counter + first-failure flag so each test sees a fresh slate. */
    static void resetForTesting() {
        // The flag is cleared too, so the next failure logs again.
        ENCODE_FAILURES.set(0);
        FIRST_FAILURE_LOGGED.set(false);
    }
}
