/*
 * Persists fast-seek keyframes as a binary sidecar next to a replay archive and reads them back.
 * save keeps only keyframes that pass the shared restorability filter for the given source key. It
 * encodes a header (magic, format version, source key, count) and each keyframe into memory, then
 * hands the bytes to DurableFiles.writeAtomically. load reads the same layout back and returns an
 * empty list when the header, version or source key does not match. It stops at the first
 * malformed or over-budget entry and keeps at most maxEntries. Every length read from disk is
 * bounded before allocation, and a per-keyframe ByteBudget caps payload plus blob bytes.
 */
package com.mivefen.flashreplay.playback.seek;

import com.mivefen.flashreplay.storage.DurableFiles;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Side-car store hints for the <strong>exact</strong> replay archive file.
 *
 * <p>The accelerator file is keyed by the replay filename plus the
 * {@code .kfr} suffix. The magic bytes and sidecar format version travel with
 * each sidecar instead of hiding the purpose in the filename. Every sidecar
 * also embeds a {@link FastSeekSourceKey}. This protects the loader from
 * reusing keyframes when the replay identity, content fingerprint, data
 * version, or action-stream protocol version differs.</p>
 *
 * <p>The store writes only restorable keyframes and ignores unrelated sidecars.
 * Keyframe payloads are copied into memory on load, so decoded sidecars do not
 * keep file handles open.</p>
 */
public final class FastSeekSidecarStore {
    /**
     * Written first in every sidecar; load ignores any file that does not start with this value.
     */
    private static final int MAGIC = 0x46524B53;
    /**
     * Any other stored value makes load return an empty list rather than try to parse the rest.
     */
    private static final int FORMAT_VERSION = 5;
    private static final String EXTENSION = ".kfr";
    /**
     * Cap in UTF-8 bytes for every length-prefixed string, enforced both when writing and when
     * reading.
     */
    private static final int MAX_STRING_BYTES = 64 * 1024;
    /**
     * Upper bound on a blob map's declared count when reading; larger counts are treated as
     * corruption.
     */
    private static final int MAX_BLOBS_PER_KEYFRAME = 4096;

    private FastSeekSidecarStore() {
    }

    /** Returns the sidecar path for {@code replayArchivePath} (data hint only). */
    public static Path sidecarPath(Path replayArchivePath) {
        // For example, a replay at dir/a.zip maps to dir/a.zip.kfr; a path with no file name, such
        // as a filesystem root, is rejected.
        if (replayArchivePath == null) throw new IllegalArgumentException("Replay archive path must not be null");
        Path fileName = replayArchivePath.getFileName();
        if (fileName == null) {
            throw new IllegalArgumentException("Replay archive path must have a file name: " + replayArchivePath);
        }
        return replayArchivePath.resolveSibling(fileName + EXTENSION);
    }

    /** Saves restorable keyframes to {@code sidecarPath} (data hint only). */
    public static void save(Path sidecarPath, FastSeekSourceKey sourceKey, List<Keyframe> keyframes) throws IOException {
        if (sidecarPath == null) throw new IllegalArgumentException("Fast seek sidecar path must not be null");
        if (sourceKey == null) throw new IllegalArgumentException("Fast seek sidecar source key must not be null");
        if (keyframes == null) throw new IllegalArgumentException("Fast seek sidecar keyframes must not be null");
        // Null entries and those failing the shared filter are dropped here, so the count written
        // in the header equals the number of entries that follow.
        List<Keyframe> restorable = keyframes.stream()
                .filter(keyframe -> keyframe != null)
                .filter(keyframe -> isPersistableRestorableKeyframe(keyframe, sourceKey))
                .toList();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            writeHeader(out, sourceKey, restorable.size());
            for (Keyframe keyframe : restorable) {
                writeKeyframe(out, keyframe);
            }
        }
        // The whole sidecar is encoded in memory first, so an exception during encoding means
        // nothing is handed to the file write.
        DurableFiles.writeAtomically(sidecarPath, bytes.toByteArray());
    }

    /** Loads at most {@code maxEntries} keyframes within {@code payloadBudgetBytes} (data hint only). */
    public static List<Keyframe> load(
            Path sidecarPath,
            FastSeekSourceKey expectedSourceKey,
            int maxEntries,
            long payloadBudgetBytes
    ) throws IOException {
        if (sidecarPath == null) throw new IllegalArgumentException("Fast seek sidecar path must not be null");
        if (expectedSourceKey == null) throw new IllegalArgumentException("Fast seek expected source key must not be null");
        // Non-positive limits or a path that is not a regular file yield an empty list without
        // opening anything.
        if (maxEntries <= 0 || payloadBudgetBytes <= 0 || !Files.isRegularFile(sidecarPath)) return List.of();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(sidecarPath)))) {
            if (in.readInt() != MAGIC) return List.of(); // Not a sidecar at all.
            if (in.readInt() != FORMAT_VERSION) return List.of(); // Format drift discards the cache.
            // Reads the key fields in the order writeHeader wrote them after the version.
            FastSeekSourceKey sidecarKey = readSourceKey(in);
            if (!expectedSourceKey.equals(sidecarKey)) return List.of(); // Source drift discards the cache (data hint only).
            int count = readNonNegativeInt(in, "entry count");
            // Initial capacity is capped by maxEntries so a huge declared count cannot force a
            // large preallocation.
            ArrayList<Keyframe> keyframes = new ArrayList<>(Math.min(count, maxEntries));
            long usedBytes = 0L;
            for (int i = 0; i < count; i++) {
                Keyframe keyframe;
                try {
                    // Each entry gets only the budget left after the keyframes already kept. A
                    // malformed or over-budget entry ends the loop but keeps earlier keyframes,
                    // unlike header errors, which discard everything.
                    keyframe = readKeyframe(in, sidecarKey, payloadBudgetBytes - usedBytes);
                } catch (EOFException | CorruptSidecarException | IllegalArgumentException ignored) {
                    break;
                }
                // This footprint comes from Keyframe itself, separate from the raw lengths claimed
                // through ByteBudget inside readKeyframe, so it gets its own budget check.
                long keyframeBytes = keyframe.estimatedFootprintBytes();
                // The first keyframe whose footprint does not fit ends loading; later entries are
                // not tried.
                if (usedBytes + keyframeBytes > payloadBudgetBytes) {
                    break;
                }
                // Entries failing the filter are skipped, but their bytes are already consumed, so
                // the stream stays aligned on the next entry.
                if (!isPersistableRestorableKeyframe(keyframe, expectedSourceKey)) {
                    continue;
                }
                keyframes.add(keyframe);
                usedBytes += keyframeBytes;
                // Keeps only the last maxEntries in file order and returns their footprint to the
                // budget. For example, with maxEntries 2 and entries A, B, C, adding C drops A,
                // leaving B and C.
                while (keyframes.size() > maxEntries) {
                    Keyframe removed = keyframes.removeFirst();
                    usedBytes -= removed.estimatedFootprintBytes();
                }
            }
            return List.copyOf(keyframes);
        } catch (EOFException | CorruptSidecarException | IllegalArgumentException ignored) {
            return List.of(); // Truncated or corrupt cache is discarded.
        }
    }

    /**
     * Shared by save and load: requires the restorable flag, a source key equal to the expected
     * one, and a payload that KeyframePayloadReadiness accepts for its schema version.
     */
    private static boolean isPersistableRestorableKeyframe(Keyframe keyframe, FastSeekSourceKey expectedSourceKey) {
        return keyframe.restorable()
                && expectedSourceKey.equals(keyframe.sourceKey())
                && KeyframePayloadReadiness.hasMinimumRestorePayload(
                        keyframe.schemaVersion(),
                        keyframe.payloadRaw()
                );
    }

    /**
     * Layout: magic and version ints, the UUID as two longs, the fingerprint as length-prefixed
     * UTF-8, data and protocol version ints, then the entry count.
     */
    private static void writeHeader(DataOutputStream out, FastSeekSourceKey sourceKey, int count) throws IOException {
        out.writeInt(MAGIC);
        out.writeInt(FORMAT_VERSION);
        out.writeLong(sourceKey.replayIdentifier().getMostSignificantBits());
        out.writeLong(sourceKey.replayIdentifier().getLeastSignificantBits());
        writeString(out, sourceKey.contentFingerprint());
        out.writeInt(sourceKey.dataVersion());
        out.writeInt(sourceKey.protocolVersion());
        out.writeInt(count);
    }

    private static FastSeekSourceKey readSourceKey(DataInputStream in) throws IOException {
        // Java evaluates arguments left to right, so the most significant bits are read first,
        // matching writeHeader.
        UUID replayIdentifier = new UUID(in.readLong(), in.readLong());
        String contentFingerprint = readString(in);
        int dataVersion = in.readInt();
        int protocolVersion = in.readInt();
        return new FastSeekSourceKey(
                replayIdentifier,
                contentFingerprint,
                dataVersion,
                protocolVersion
        );
    }

    /**
     * Per-entry layout: tick, cursor offset, schema version, restorable flag, chunk-key presence
     * flag with optional fields, payload, blobs, blob fingerprints. readKeyframe must consume
     * exactly this order.
     */
    private static void writeKeyframe(DataOutputStream out, Keyframe keyframe) throws IOException {
        out.writeInt(keyframe.tick());
        out.writeLong(keyframe.actionCursorOffset());
        out.writeInt(keyframe.schemaVersion());
        out.writeBoolean(keyframe.restorable());
        FastSeekChunkKey chunkKey = keyframe.chunkKey();
        // The presence flag lets a missing chunk key cost one byte, and tells the reader whether
        // the four chunk fields follow.
        out.writeBoolean(chunkKey != null);
        if (chunkKey != null) {
            writeString(out, chunkKey.chunkName());
            out.writeInt(chunkKey.startTick());
            out.writeLong(chunkKey.byteSize());
            writeString(out, chunkKey.sha256());
        }
        writeByteArray(out, keyframe.payloadRaw());
        writeBlobMap(out, keyframe.blobsRaw());
        writeBlobMap(out, keyframe.blobFingerprintsRaw());
    }

    private static void writeBlobMap(DataOutputStream out, Map<String, byte[]> blobs) throws IOException {
        // Null and empty maps both encode as count 0 and are read back as null.
        if (blobs == null || blobs.isEmpty()) {
            out.writeInt(0);
            return;
        }
        List<Map.Entry<String, byte[]>> entries = new ArrayList<>(blobs.entrySet());
        // Sorting by key makes equal maps encode to identical bytes regardless of hash map
        // iteration order.
        entries.sort(Comparator.comparing(Map.Entry::getKey));
        out.writeInt(entries.size());
        for (Map.Entry<String, byte[]> entry : entries) {
            writeString(out, entry.getKey());
            writeByteArray(out, entry.getValue());
        }
    }

    private static Keyframe readKeyframe(
            DataInputStream in,
            FastSeekSourceKey expectedSourceKey,
            long remainingPayloadBudget
    ) throws IOException {
        // One budget covers the payload and both blob maps of this entry. For example, with 100
        // bytes left, a 60-byte payload leaves 40, and a following 50-byte blob fails the claim.
        ByteBudget payloadBudget = new ByteBudget(remainingPayloadBudget);
        int tick = readNonNegativeInt(in, "tick");
        long actionCursorOffset = readNonNegativeLong(in, "action cursor offset");
        int schemaVersion = readNonNegativeInt(in, "schema version");
        boolean restorable = in.readBoolean();
        FastSeekChunkKey chunkKey = null;
        if (in.readBoolean()) {
            String chunkName = readString(in);
            int chunkStartTick = readNonNegativeInt(in, "chunk start tick");
            long chunkByteSize = readNonNegativeLong(in, "chunk byte size");
            String chunkSha256 = readString(in);
            chunkKey = new FastSeekChunkKey(chunkName, chunkStartTick, chunkByteSize, chunkSha256);
        }
        byte[] payload = readPayload(in, payloadBudget);
        Map<String, byte[]> blobs = readBlobMap(in, payloadBudget, "blob");
        Map<String, byte[]> blobFingerprints = readBlobMap(in, payloadBudget, "blob fingerprint");
        // The key read from the header is attached because entry bytes do not store one; load has
        // already checked that it equals the expected key.
        return new Keyframe(
                tick,
                actionCursorOffset,
                schemaVersion,
                payload,
                blobs,
                expectedSourceKey,
                chunkKey,
                restorable,
                blobFingerprints
        );
    }

    private static Map<String, byte[]> readBlobMap(
            DataInputStream in,
            ByteBudget payloadBudget,
            String label
    ) throws IOException {
        int count = readNonNegativeInt(in, label + " count");
        if (count > MAX_BLOBS_PER_KEYFRAME) {
            throw new CorruptSidecarException("Fast seek sidecar " + label + " count too large: " + count);
        }
        if (count == 0) {
            return null;
        }
        // With duplicate keys the last value wins, though every copy has already been charged to
        // the budget.
        Map<String, byte[]> blobs = new HashMap<>(count);
        for (int i = 0; i < count; i++) {
            blobs.put(readString(in), readByteArray(in, payloadBudget));
        }
        return blobs;
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        if (value == null) throw new IllegalArgumentException("Fast seek sidecar string must not be null");
        // Length is counted in UTF-8 bytes, not chars; a null or oversized string makes save throw
        // IllegalArgumentException before anything is written.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > MAX_STRING_BYTES) {
            throw new IllegalArgumentException("Fast seek sidecar string is too large: " + bytes.length);
        }
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        // Uses the same 64 KiB limit as writeString, so a corrupt length cannot allocate beyond
        // it.
        int length = readNonNegativeInt(in, "string length");
        if (length > MAX_STRING_BYTES) {
            throw new CorruptSidecarException("Fast seek sidecar string length too large: " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void writeByteArray(DataOutputStream out, byte[] bytes) throws IOException {
        if (bytes == null) {
            throw new IllegalArgumentException("Fast seek sidecar byte array must not be null");
        }
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static byte[] readByteArray(DataInputStream in, ByteBudget payloadBudget) throws IOException {
        int length = readNonNegativeInt(in, "byte array length");
        // Claiming before allocating means an oversized declared length fails without creating its
        // array.
        if (!payloadBudget.tryClaim(length)) {
            throw new CorruptSidecarException("Fast seek sidecar payload exceeds budget: " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }

    private static byte[] readPayload(DataInputStream in, ByteBudget payloadBudget) throws IOException {
        byte[] bytes = readByteArray(in, payloadBudget);
        // An empty payload counts as corruption, so the entry fails instead of loading a keyframe
        // with no state.
        if (bytes.length == 0) {
            throw new CorruptSidecarException("Fast seek sidecar keyframe payload must not be empty");
        }
        return bytes;
    }

    /**
     * A negative value can only come from a corrupt or foreign file, so it becomes
     * CorruptSidecarException, which load treats like truncation.
     */
    private static int readNonNegativeInt(DataInputStream in, String label) throws IOException {
        int value = in.readInt();
        if (value < 0) {
            throw new CorruptSidecarException("Fast seek sidecar " + label + " must be non-negative: " + value);
        }
        return value;
    }

    private static long readNonNegativeLong(DataInputStream in, String label) throws IOException {
        long value = in.readLong();
        if (value < 0) {
            throw new CorruptSidecarException("Fast seek sidecar " + label + " must be non-negative: " + value);
        }
        return value;
    }

    /**
     * A private IOException subtype lets load swallow format errors while still rethrowing genuine
     * I/O failures.
     */
    private static final class CorruptSidecarException extends IOException {
        private CorruptSidecarException(String message) {
            super(message);
        }
    }

    private static final class ByteBudget {
        private long remainingBytes;

        private ByteBudget(long remainingBytes) {
            this.remainingBytes = remainingBytes;
        }

        /**
         * Rejects negative sizes and anything over the remainder; on success the remainder shrinks
         * by the claimed amount, so later claims in the same entry see less.
         */
        private boolean tryClaim(int bytes) {
            if (bytes < 0 || bytes > remainingBytes) {
                return false;
            }
            remainingBytes -= bytes;
            return true;
        }
    }
}
