package com.mivefen.flashreplay.compat.cpm;

import java.util.Arrays;

/**
 * In-memory holder of the bytes behind the {@code cpm:avatar-state} blob record
 * type. This class holds nothing but the already-serialized payload bytes.
 *
 * <p>The payload is capped at {@link #MAX_BYTES} so a pathological avatar can
 * never produce an unbounded chunk.</p>
 *
 * @param payload the opaque {@code cpm:avatar-state} chunk bytes
 */
public record CpmAvatarStateBlob(byte[] payload) {

    /** Maximum payload size in bytes: 64 KiB. */
    public static final int MAX_BYTES = 64 * 1024;

    public CpmAvatarStateBlob {
        // Null becomes empty before the cap check, so a null payload always yields an empty blob
        // rather than an exception.
        if (payload == null) {
            payload = new byte[0];
        }
        // The cap check runs before the copy, so an over-cap array is rejected without being
        // cloned. Exactly 65536 bytes is still accepted.
        if (payload.length > MAX_BYTES) {
            throw new IllegalArgumentException(
                    "CPM avatar state exceeds the " + MAX_BYTES + "-byte cap: " + payload.length);
        }
        // Defensive copy so callers cannot mutate the recorded bytes in place.
        payload = payload.clone();
    }

    /** True when the payload is empty (no CPM state). */
    public boolean isEmpty() {
        return payload.length == 0;
    }

    /**
     * Whether a size fits within the {@link #MAX_BYTES} safety bound.
     *
     * @return {@code true} when {@code 0 <= sizeBytes <= MAX_BYTES}
     */
    public static boolean withinCap(int sizeBytes) {
        return sizeBytes >= 0 && sizeBytes <= MAX_BYTES;
    }

    /** Content fingerprint used for dedupe comparisons. */
    public int fingerprint() {
        // Equal payloads always share a fingerprint, but a shared fingerprint does not prove equal
        // content. sameContentAs compares the bytes.
        return Arrays.hashCode(payload);
    }

    /** Byte-for-byte content equality. */
    public boolean sameContentAs(CpmAvatarStateBlob other) {
        // A null argument is simply unequal rather than an error.
        return other != null && Arrays.equals(payload, other.payload);
    }

    /** A defensive copy of the payload. */
    public byte[] copyPayload() {
        return payload.clone();
    }
}
