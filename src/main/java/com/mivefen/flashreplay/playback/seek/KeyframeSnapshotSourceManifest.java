/*
 * Serialises a set of snapshot sources as a version byte, a varint count and one varint id per
 * source. decode accepts only that exact layout and throws on any deviation.
 * isCompleteLiveWorldManifest turns any such failure into false. Because EnumSet iterates in
 * declaration order, equal sets always encode to identical bytes.
 */
package com.mivefen.flashreplay.playback.seek;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.EnumSet;

/**
 * Compact varint-encoded manifest of the state families captured at one
 * keyframe boundary, with its own format version byte.
 */
public final class KeyframeSnapshotSourceManifest {
    private static final int FORMAT_VERSION = 1;

    private KeyframeSnapshotSourceManifest() {}

    public static byte[] encode(Collection<KeyframeSnapshotSource> sources) {
        // EnumSet.copyOf throws on an empty non-EnumSet collection, hence the separate empty
        // branch. Duplicates collapse to one entry.
        EnumSet<KeyframeSnapshotSource> unique = sources == null || sources.isEmpty()
                ? EnumSet.noneOf(KeyframeSnapshotSource.class)
                : EnumSet.copyOf(sources);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // For example, {CHUNKS, LOGIN} encodes as bytes 1, 2, 2, 8: version, count 2, then LOGIN's
        // id and CHUNKS's id.
        output.write(FORMAT_VERSION);
        writeVarInt(output, unique.size());
        for (KeyframeSnapshotSource source : unique) {
            writeVarInt(output, source.id());
        }
        return output.toByteArray();
    }

    public static EnumSet<KeyframeSnapshotSource> decode(byte[] encoded) {
        if (encoded == null || encoded.length == 0) {
            throw new IllegalArgumentException("Keyframe snapshot source manifest is empty");
        }
        Cursor cursor = new Cursor(encoded);
        int version = cursor.readUnsignedByte();
        if (version != FORMAT_VERSION) {
            throw new IllegalArgumentException("Unsupported keyframe snapshot source manifest version: " + version);
        }
        int count = cursor.readVarInt();
        // The count is capped at the number of constants. Repeated ids within that count are
        // accepted and collapse in the set.
        if (count < 0 || count > KeyframeSnapshotSource.values().length) {
            throw new IllegalArgumentException("Invalid keyframe snapshot source count: " + count);
        }
        EnumSet<KeyframeSnapshotSource> sources = EnumSet.noneOf(KeyframeSnapshotSource.class);
        for (int i = 0; i < count; i++) {
            sources.add(KeyframeSnapshotSource.fromId(cursor.readVarInt()));
        }
        // Any bytes after the last id make the whole manifest invalid rather than being ignored.
        if (cursor.hasRemaining()) {
            throw new IllegalArgumentException("Trailing bytes in keyframe snapshot source manifest");
        }
        return sources;
    }

    public static boolean isCompleteLiveWorldManifest(byte[] encoded) {
        try {
            // RuntimeException covers null, empty, wrong version, bad count, unknown id,
            // truncation and trailing bytes, all of which yield false.
            return decode(encoded).containsAll(KeyframeSnapshotSource.requiredLiveWorldSources());
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static void writeVarInt(ByteArrayOutputStream output, int value) {
        // Emits 7 bits per byte, low bits first, with the high bit set on every byte but the last;
        // 300 becomes 0xAC 0x02. The unsigned shift makes negative values end after five bytes.
        while ((value & ~0x7F) != 0) {
            output.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        output.write(value);
    }

    private static final class Cursor {
        private final byte[] bytes;
        private int index;

        private Cursor(byte[] bytes) {
            this.bytes = bytes;
        }

        private boolean hasRemaining() {
            return index < bytes.length;
        }

        private int readUnsignedByte() {
            if (!hasRemaining()) {
                throw new IllegalArgumentException("Truncated keyframe snapshot source manifest");
            }
            return bytes[index++] & 0xff;
        }

        private int readVarInt() {
            int value = 0;
            // At most five bytes are read; a fifth byte that still has its continuation bit set is
            // rejected.
            for (int shift = 0; shift < 35; shift += 7) {
                int next = readUnsignedByte();
                value |= (next & 0x7f) << shift;
                if ((next & 0x80) == 0) {
                    return value;
                }
            }
            throw new IllegalArgumentException("Malformed keyframe snapshot source manifest varint");
        }
    }
}
