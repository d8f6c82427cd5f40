/*
 * Reads one replay chunk as a stream and reports its action frames to a visitor without holding
 * the whole chunk in memory. It checks the magic and, for the current format, the version, reads
 * the table of action identifiers and skips the snapshot block. It then walks frames made of a
 * varint action id, an int body size and the body. Next-tick frames only advance the tick counter;
 * other frames go to the visitor with the current tick when there is no filter set or the set
 * contains their action, and are skipped otherwise. The thread's interrupt flag is polled
 * throughout so a long scan can be cancelled.
 */
package com.mivefen.flashreplay.sound.index;

import com.mivefen.flashreplay.io.ReplayChunkMagic;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.Identifier;

final class ReplayAudioActionStreamScanner {

    /**
     * Marker action whose frames separate ticks; the tick passed to the visitor is the number of
     * these markers seen so far.
     */
    private static final Identifier NEXT_TICK = Identifier.fromNamespaceAndPath("flashreplay", "action/next_tick");
    private static final int MAX_RESOURCE_LOCATION_BYTES = 131_068;

    private ReplayAudioActionStreamScanner() {
    }

    static ScanStats scan(InputStream input, FrameVisitor visitor) throws IOException {
        // A null filter means every action other than the tick marker reaches the visitor.
        return scan(input, null, visitor);
    }

    static ScanStats scan(InputStream input, Set<Identifier> audioActions, FrameVisitor visitor) throws IOException {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(visitor, "visitor");
        checkInterrupted();
        DataInputStream data = new DataInputStream(input);
        int magic = data.readInt();
        if (!ReplayChunkMagic.isKnown(magic)) {
            throw new IOException("Invalid replay chunk magic 0x" + Integer.toHexString(magic));
        }
        if (ReplayChunkMagic.isCurrent(magic)) {
            ReplayChunkMagic.validateFormatVersion(readVarInt(data));
        }

        int keyCount = readVarInt(data);
        // Bounds the key table before the list is allocated, so a corrupt count fails at once.
        if (keyCount < 0 || keyCount > 65_536) {
            throw new IOException("Invalid replay action count " + keyCount);
        }
        List<Identifier> keys = new ArrayList<>(keyCount);
        for (int index = 0; index < keyCount; index++) {
            checkInterrupted();
            int byteLength = readVarInt(data);
            // Caps the name length before readExact allocates a buffer of that size.
            if (byteLength < 0 || byteLength > MAX_RESOURCE_LOCATION_BYTES) {
                throw new IOException("Invalid replay action name length " + byteLength);
            }
            Identifier parsed = Identifier.tryParse(new String(readExact(data, byteLength), StandardCharsets.UTF_8));
            if (parsed == null) {
                throw new IOException("Invalid replay action name");
            }
            keys.add(parsed);
        }

        int snapshotSize = data.readInt();
        if (snapshotSize < 0) {
            throw new IOException("Invalid replay snapshot size " + snapshotSize);
        }
        // Audio scanning does not use the snapshot, so its bytes are skipped instead of read.
        skipExact(data, snapshotSize);

        int frames = 0;
        int tick = 0;
        while (true) {
            checkInterrupted();
            // End of stream exactly at a frame boundary ends the scan normally; ending partway
            // through a frame throws EOFException.
            Integer id = readVarIntOrEof(data);
            if (id == null) {
                break;
            }
            int size = data.readInt();
            if (id < 0 || id >= keys.size()) {
                throw new IOException("Replay action id out of range: " + id);
            }
            // Rejects bodies over 64 MiB before any buffer is allocated for them.
            if (size < 0 || size > 64 * 1024 * 1024) {
                throw new IOException("Invalid replay action body size " + size);
            }
            Identifier action = keys.get(id);
            // Counts every frame, tick markers included.
            frames++;
            if (NEXT_TICK.equals(action)) {
                skipExact(data, size);
                tick++;
                continue;
            }
            if (audioActions == null || audioActions.contains(action)) {
                visitor.visit(tick, action, readExact(data, size));
            } else {
                skipExact(data, size);
            }
        }
        return new ScanStats(frames, tick);
    }

    private static int readVarInt(InputStream input) throws IOException {
        Integer value = readVarIntOrEof(input);
        if (value == null) {
            throw new EOFException();
        }
        return value;
    }

    private static Integer readVarIntOrEof(InputStream input) throws IOException {
        // Values are little-endian groups of 7 bits, with the high bit as a continuation flag, and
        // use at most five bytes (shifts 0 to 28); bytes 0xAC 0x02 decode to 44 + 2 * 128 = 300.
        int value = 0;
        int read = 0;
        boolean any = false;
        while (read < 32) {
            int current = input.read();
            if (current < 0) {
                // Returns null only when no byte of the value was read, which separates a clean
                // end from a truncated value.
                if (!any) {
                    return null;
                }
                throw new EOFException("Replay VarInt ended early");
            }
            any = true;
            value |= (current & 0x7F) << read;
            if ((current & 0x80) == 0) {
                return value;
            }
            read += 7;
        }
        throw new IOException("Replay VarInt is too large");
    }

    private static byte[] readExact(InputStream input, int length) throws IOException {
        // The interrupt flag is checked both before and after the possibly blocking read, so an
        // interrupt that arrives during the read is still reported.
        checkInterrupted();
        byte[] value = input.readNBytes(length);
        checkInterrupted();
        if (value.length != length) {
            throw new EOFException("Replay action ended early: " + value.length + "/" + length);
        }
        return value;
    }

    private static void skipExact(InputStream input, long length) throws IOException {
        long remaining = length;
        while (remaining > 0L) {
            checkInterrupted();
            // skip may return 0 before the end is reached, so one read decides whether bytes
            // remain or the stream is exhausted.
            long skipped = input.skip(remaining);
            if (skipped > 0L) {
                remaining -= skipped;
            } else if (input.read() >= 0) {
                remaining--;
            } else {
                throw new EOFException("Replay region ended " + remaining + " bytes early");
            }
        }
    }

    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Replay audio scan interrupted");
        }
    }

    @FunctionalInterface
    interface FrameVisitor {
        void visit(int tick, Identifier action, byte[] body) throws IOException;
    }

    /**
     * ticks equals the number of next-tick frames, so a chunk with none reports 0.
     */
    record ScanStats(int frames, int ticks) {
    }
}
