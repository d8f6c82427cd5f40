package com.mivefen.flashreplay.compat.cpm;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client-side, per-player store of the opaque CPM avatar state. It owns the
 * wire codec that bundles the model-state bytes and the gesture-state bytes
 * into a single chunk, plus a per-UUID cache so the replay applier can
 * re-apply a recorded player's avatar each frame.
 *
 * <p>Pure data + caches: no CPM API is reached from this class.</p>
 *
 * <p>Thread-safe: the caches are {@link ConcurrentHashMap}s so different
 * threads may touch them.</p>
 */
public final class CpmAvatarStore {

    /**
     * The cap applied to EACH model/gesture sub-payload at encode and decode
     * time (= {@link CpmAvatarStateBlob#MAX_BYTES}). An oversized sub-payload is
     * dropped to an empty section (see {@link #clampSub}).
     */
    private static final int MAX_SUB_PAYLOAD = CpmAvatarStateBlob.MAX_BYTES;

    /** Last-known model-state bytes per player UUID (for playback re-apply). */
    private static final Map<UUID, byte[]> MODEL_BY_UUID = new ConcurrentHashMap<>();
    /** Last-known gesture-state bytes per player UUID (for playback re-apply). */
    private static final Map<UUID, byte[]> GESTURE_BY_UUID = new ConcurrentHashMap<>();
    /**
     * Per-UUID fingerprint of the last emitted avatar blob. Snapshot dedupe
     * compares a freshly captured blob's fingerprint against this and skips the
     * emit when unchanged.
     */
    private static final Map<UUID, Integer> EMIT_FINGERPRINT = new ConcurrentHashMap<>();

    private CpmAvatarStore() {}

    // --------------------------------------------------------------------
    // Encode/decode of the opaque model+gesture bundle.
    // --------------------------------------------------------------------

    /**
     * Bundle the model-state bytes and the gesture-state bytes into a single
     * opaque {@code cpm:avatar-state} chunk payload. Each sub-payload is
     * independently clamped ({@link #clampSub}): an oversized sub-payload is
     * dropped to an empty section.
     *
     * <p>Wire layout: {@code VarInt modelLength + model[] + VarInt gestureLength +
     * gesture[]}. A zero length means an empty/absent section.</p>
     *
     * @param modelBytes   opaque model-state bytes (may be null or empty)
     * @param gestureBytes opaque gesture-state bytes (may be null or empty)
     * @return the encoded chunk payload (never null)
     */
    public static CpmAvatarStateBlob encodeAvatar(byte[] modelBytes, byte[] gestureBytes) {
        // Clamping comes first so the size sum below sees the final section lengths. An oversized
        // section becomes length zero, not an error.
        byte[] model = clampSub(modelBytes);
        byte[] gesture = clampSub(gestureBytes);
        // This is the exact output size: a 300-byte model with no gesture needs 2 + 300 + 1 + 0 =
        // 303 bytes. One full 64 KiB section plus its prefixes (3 + 65536 + 1) already exceeds
        // MAX_BYTES, and the blob constructor then throws.
        int needed = varIntSize(model.length) + model.length
                + varIntSize(gesture.length) + gesture.length;
        byte[] out = new byte[needed];
        int p = 0;
        // writeVarInt returns the next free index, so p threads through each write.
        p = writeVarInt(out, p, model.length);
        System.arraycopy(model, 0, out, p, model.length);
        p += model.length;
        p = writeVarInt(out, p, gesture.length);
        System.arraycopy(gesture, 0, out, p, gesture.length);
        return new CpmAvatarStateBlob(out);
    }

    /**
     * Decoded form of the opaque bundle: the model-state bytes and the
     * gesture-state bytes (either may be zero-length when absent).
     *
     * @param modelBytes   opaque model-state bytes (possibly empty)
     * @param gestureBytes opaque gesture-state bytes (possibly empty)
     */
    public record DecodedAvatar(byte[] modelBytes, byte[] gestureBytes) {
        public DecodedAvatar {
            // Copying on the way in, and in the accessors below, keeps the record's arrays
            // unshared.
            modelBytes = modelBytes == null ? new byte[0] : modelBytes.clone();
            gestureBytes = gestureBytes == null ? new byte[0] : gestureBytes.clone();
        }

        public byte[] modelBytes() {
            return modelBytes.clone();
        }

        public byte[] gestureBytes() {
            return gestureBytes.clone();
        }

        public boolean hasModel() {
            return modelBytes.length > 0;
        }

        public boolean hasGesture() {
            return gestureBytes.length > 0;
        }
    }

    /**
     * Decode a {@code cpm:avatar-state} payload produced by {@link #encodeAvatar}.
     * A null/empty blob yields an empty {@link DecodedAvatar}; a malformed
     * payload also yields an empty one (never throws).
     *
     * @param blob the blob (may be null/empty)
     * @return the decoded sections (never null)
     */
    public static DecodedAvatar decodeAvatar(CpmAvatarStateBlob blob) {
        if (blob == null || blob.isEmpty()) {
            return new DecodedAvatar(new byte[0], new byte[0]);
        }
        // The decoder walks a copy, so the cursor never reads from the blob's own array.
        byte[] in = blob.copyPayload();
        try {
            // A one-element array serves as the mutable cursor shared by readSub and readVarInt.
            // Bytes after the gesture section are ignored.
            int[] cursor = {0};
            byte[] model = readSub(in, cursor);
            byte[] gesture = readSub(in, cursor);
            return new DecodedAvatar(model, gesture);
        } catch (RuntimeException malformed) {
            return new DecodedAvatar(new byte[0], new byte[0]);
        }
    }

    // --------------------------------------------------------------------
    // Per-UUID cache (the playback applier reads from here each frame).
    // --------------------------------------------------------------------

    /**
     * Cache a decoded avatar for {@code uuid}, replacing prior values per field
     * so a later avatar with only one of model/gesture does not wipe the other.
     *
     * @param uuid    the recorded player's UUID
     * @param avatar  the decoded model+gesture bytes
     */
    public static void cache(UUID uuid, DecodedAvatar avatar) {
        if (uuid == null || avatar == null) {
            return;
        }
        // Empty sections are skipped, not stored, so an earlier non-empty value for that field
        // survives.
        if (avatar.hasModel()) {
            MODEL_BY_UUID.put(uuid, avatar.modelBytes());
        }
        if (avatar.hasGesture()) {
            GESTURE_BY_UUID.put(uuid, avatar.gestureBytes());
        }
    }

    /** The cached model-state bytes for {@code uuid}, or {@code null}. */
    public static byte[] cachedModel(UUID uuid) {
        byte[] v = uuid == null ? null : MODEL_BY_UUID.get(uuid);
        // A copy is returned so callers cannot alter the cached bytes.
        return v == null ? null : v.clone();
    }

    /** The cached gesture-state bytes for {@code uuid}, or {@code null}. */
    public static byte[] cachedGesture(UUID uuid) {
        byte[] v = uuid == null ? null : GESTURE_BY_UUID.get(uuid);
        return v == null ? null : v.clone();
    }

    /** Whether any CPM avatar bytes are cached for {@code uuid}. */
    public static boolean hasCachedAvatar(UUID uuid) {
        return uuid != null
                && (MODEL_BY_UUID.containsKey(uuid) || GESTURE_BY_UUID.containsKey(uuid));
    }

    /** Drop all cached and fingerprint state. */
    public static void clear() {
        // Fingerprints are cleared too, so the next emit for every UUID counts as first and is not
        // deduped.
        MODEL_BY_UUID.clear();
        GESTURE_BY_UUID.clear();
        EMIT_FINGERPRINT.clear();
    }

    // --------------------------------------------------------------------
    // Snapshot dedupe — fingerprint decision.
    // --------------------------------------------------------------------

    /**
     * Decide whether a freshly captured avatar blob should be emitted, comparing
     * its fingerprint to the last emitted one for {@code uuid}. Forced snapshots
     * always emit; ordinary ones emit only when the fingerprint changed or no
     * prior emit exists. Empty blobs never emit.
     *
     * @param uuid    the live player's UUID
     * @param blob    the freshly captured avatar blob (may be null/empty)
     * @param forced  true to always emit
     * @return true when the blob should be emitted
     */
    public static boolean shouldEmit(UUID uuid, CpmAvatarStateBlob blob, boolean forced) {
        if (uuid == null || blob == null || blob.isEmpty()) {
            return false;
        }
        int fp = blob.fingerprint();
        // Forced emits still record the fingerprint, so an unchanged avatar on the next ordinary
        // sweep is skipped.
        if (forced) {
            EMIT_FINGERPRINT.put(uuid, fp);
            return true;
        }
        // put stores the new fingerprint and returns the old one in a single map call. prev is
        // unboxed for a value comparison.
        Integer prev = EMIT_FINGERPRINT.put(uuid, fp);
        return prev == null || prev != fp;
    }

    // --------------------------------------------------------------------
    // Internal length-prefixed codec helpers.
    // --------------------------------------------------------------------

    /**
     * Clamp one opaque sub-payload: a null/oversized sub-payload becomes an
     * empty section. Empty stays empty.
     */
    private static byte[] clampSub(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return new byte[0];
        }
        // An oversized section is dropped whole, not truncated, so each section is either complete
        // or empty.
        if (bytes.length > MAX_SUB_PAYLOAD) {
            return new byte[0];
        }
        // The array is returned uncopied; encodeAvatar only reads from it.
        return bytes;
    }

    /**
     * Size of the 7-bits-per-byte varint: 0 to 127 take 1 byte, 128 to 16383 take 2, and 65536
     * takes 3. Because of the unsigned shift, negative values take 5.
     */
    private static int varIntSize(int value) {
        int size = 1;
        int v = value;
        while ((v & ~0x7F) != 0) {
            v >>>= 7;
            size++;
        }
        return size;
    }

    private static int writeVarInt(byte[] out, int pos, int value) {
        int v = value;
        int p = pos;
        // The low 7 bits go first, with continuation bit 0x80 on every byte but the last. For
        // example, 300 is written as 0xAC 0x02.
        while ((v & ~0x7F) != 0) {
            out[p++] = (byte) ((v & 0x7F) | 0x80);
            v >>>= 7;
        }
        out[p++] = (byte) v;
        return p;
    }

    private static byte[] readSub(byte[] in, int[] cursor) {
        int len = readVarInt(in, cursor);
        // len < 0 catches a varint whose high bits wrapped the int. Both terms of the sum are at
        // most 64 KiB, so the sum cannot overflow.
        if (len < 0 || len > MAX_SUB_PAYLOAD || cursor[0] + len > in.length) {
            throw new IllegalArgumentException("malformed CPM avatar sub-payload");
        }
        byte[] sub = new byte[len];
        System.arraycopy(in, cursor[0], sub, 0, len);
        cursor[0] += len;
        return sub;
    }

    private static int readVarInt(byte[] in, int[] cursor) {
        int value = 0;
        int shift = 0;
        while (true) {
            // Running out of input before a byte without the continuation bit means a truncated
            // varint.
            if (cursor[0] >= in.length || shift > 35) {
                throw new IllegalArgumentException("malformed varint in CPM avatar payload");
            }
            byte b = in[cursor[0]++];
            // Little-endian 7-bit groups are reassembled, mirroring writeVarInt.
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
            shift += 7;
        }
        return value;
    }
}
