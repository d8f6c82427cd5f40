/*
 * Holds one keyframe: a tick, an action-log cursor offset, a schema version, a non-empty payload,
 * and optional named blob and blob-fingerprint byte maps, plus optional fast-seek source and chunk
 * keys and a restorable flag. The compact constructor validates every input and then deep-copies
 * each byte array, so changing the caller's arrays afterwards cannot alter a stored keyframe.
 * Public accessors for the payload and maps return fresh copies. The package-private raw accessors
 * and the restore helpers expose the stored data without copying, so code using them must only
 * read it.
 */
package com.mivefen.flashreplay.playback.seek;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * World-state snapshot taken at a given tick.
 */
public record Keyframe(
        int tick,
        long actionCursorOffset,
        int schemaVersion,
        byte[] payload,
        @Nullable Map<String, byte[]> blobs,
        @Nullable FastSeekSourceKey sourceKey,
        @Nullable FastSeekChunkKey chunkKey,
        boolean restorable,
        @Nullable Map<String, byte[]> blobFingerprints
) {
    /**
     * Shortest form: no seek keys, not restorable, and no blob fingerprints.
     */
    public Keyframe(int tick, long actionCursorOffset, int schemaVersion, byte[] payload,
                    @Nullable Map<String, byte[]> blobs) {
        this(tick, actionCursorOffset, schemaVersion, payload, blobs, null, null, false, null);
    }

    /**
     * Adds the fast-seek source and chunk keys; restorable stays false and fingerprints stay null.
     */
    public Keyframe(int tick, long actionCursorOffset, int schemaVersion, byte[] payload,
                    @Nullable Map<String, byte[]> blobs,
                    @Nullable FastSeekSourceKey sourceKey,
                    @Nullable FastSeekChunkKey chunkKey) {
        this(tick, actionCursorOffset, schemaVersion, payload, blobs, sourceKey, chunkKey, false, null);
    }

    /**
     * Sets everything except blob fingerprints, which stay null.
     */
    public Keyframe(int tick, long actionCursorOffset, int schemaVersion, byte[] payload,
                    @Nullable Map<String, byte[]> blobs,
                    @Nullable FastSeekSourceKey sourceKey,
                    @Nullable FastSeekChunkKey chunkKey,
                    boolean restorable) {
        this(tick, actionCursorOffset, schemaVersion, payload, blobs, sourceKey, chunkKey, restorable, null);
    }

    /**
     * All checks run before any copying. A null or empty payload, a negative tick, offset or
     * version, or a null key or value in either map throws IllegalArgumentException.
     */
    public Keyframe {
        if (payload == null) {
            throw new IllegalArgumentException("Keyframe payload must not be null");
        }
        if (payload.length == 0) {
            throw new IllegalArgumentException("Keyframe payload must not be empty (writer bug indicator)");
        }
        if (tick < 0) {
            throw new IllegalArgumentException(
                    "Keyframe tick must be non-negative, got " + tick);
        }
        if (actionCursorOffset < 0) {
            throw new IllegalArgumentException(
                    "Keyframe actionCursorOffset must be non-negative, got " + actionCursorOffset);
        }
        if (schemaVersion < 0) {
            throw new IllegalArgumentException(
                    "Keyframe schemaVersion must be non-negative, got " + schemaVersion);
        }
        validateByteArrayMap(blobs, "blob");
        validateByteArrayMap(blobFingerprints, "blob fingerprint");
        // Reassigning the parameters makes the record fields hold the defensive copies rather than
        // the caller's array and maps.
        payload = payload.clone();
        blobs = copyByteArrayMap(blobs);
        blobFingerprints = copyByteArrayMap(blobFingerprints);
    }

    /**
     * Allocates a copy on every call; package code can use payloadRaw to avoid that.
     */
    public byte[] payload() {
        return payload.clone();
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    byte[] payloadRaw() {
        return payload;
    }

    /**
     * Decodes straight from the stored array, skipping the copy that payload() would make.
     */
    public KeyframePayloadV1 decodePayloadForRestore() {
        return KeyframePayloadCodec.decode(payload);
    }

    /**
     * Copies the map and each value array; a null map stays null.
     */
    @Nullable
    public Map<String, byte[]> blobs() {
        return copyByteArrayMap(blobs);
    }

    @Nullable
    Map<String, byte[]> blobsRaw() {
        return blobs;
    }

    /**
     * Passes the stored unmodifiable map without copying. Its byte arrays are still writable, so
     * the reader must only read them.
     */
    public void readBlobSnapshotsForRestore(Consumer<@Nullable Map<String, byte[]>> reader) {
        reader.accept(blobs);
    }

    @Nullable
    public Map<String, byte[]> blobFingerprints() {
        return copyByteArrayMap(blobFingerprints);
    }

    @Nullable
    Map<String, byte[]> blobFingerprintsRaw() {
        return blobFingerprints;
    }

    /**
     * Gives a rough heap estimate: a fixed 48 bytes, plus the payload length, plus for each map
     * entry 24 bytes, two bytes per key character and the value length. For example, a 100-byte
     * payload and one blob "ab" of 10 bytes gives 48 + 100 + 24 + 4 + 10 = 186.
     */
    public long estimatedFootprintBytes() {
        long bytes = 48L;
        bytes += payload.length;
        if (blobs != null) {
            for (Map.Entry<String, byte[]> e : blobs.entrySet()) {
                bytes += 24L;
                bytes += (long) e.getKey().length() * 2L;
                bytes += e.getValue().length;
            }
        }
        if (blobFingerprints != null) {
            for (Map.Entry<String, byte[]> e : blobFingerprints.entrySet()) {
                bytes += 24L;
                bytes += (long) e.getKey().length() * 2L;
                bytes += e.getValue().length;
            }
        }
        return bytes;
    }

    /**
     * A null map is allowed and skips the checks. A null key or value is reported with the label,
     * so the message says which map was at fault.
     */
    private static void validateByteArrayMap(@Nullable Map<String, byte[]> values, String label) {
        if (values == null) {
            return;
        }
        for (Map.Entry<String, byte[]> entry : values.entrySet()) {
            if (entry.getKey() == null) {
                throw new IllegalArgumentException("Keyframe " + label + " key must not be null");
            }
            if (entry.getValue() == null) {
                throw new IllegalArgumentException("Keyframe " + label + " value must not be null (key="
                        + entry.getKey() + ")");
            }
        }
    }

    /**
     * Without the earlier validation, a null value would fail here with a NullPointerException at
     * clone, and a null key would fail at Map.copyOf. The result is unmodifiable.
     */
    @Nullable
    private static Map<String, byte[]> copyByteArrayMap(@Nullable Map<String, byte[]> values) {
        if (values == null) {
            return null;
        }
        Map<String, byte[]> copy = new HashMap<>(values.size());
        for (Map.Entry<String, byte[]> entry : values.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().clone());
        }
        return Map.copyOf(copy);
    }

    @Nullable
    public FastSeekSourceKey sourceKey() {
        return sourceKey;
    }

    @Nullable
    public FastSeekChunkKey chunkKey() {
        return chunkKey;
    }
}
