/*
 * Reads and writes the STATEFUL "cpm:avatar-state" blob. captureSnapshot and fingerprintSnapshot
 * both encode the live avatar map from CpmRecorder with encode, so the fingerprint is a hash of
 * exactly the bytes a snapshot would hold. apply reverses that layout and caches each decoded
 * avatar in CpmAvatarStore. A blob whose schema version differs from SCHEMA_VERSION is ignored.
 */
package com.mivefen.flashreplay.compat.cpm;

import com.mivefen.flashreplay.compat.blob.BlobHandler;
import com.mivefen.flashreplay.playback.ReplayServer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Compact STATEFUL owned blob for CPM per-player avatar state. It is versioned and
 * shall never be treated as a journal delta.
 */
public final class CpmStateBlobHandler implements BlobHandler {

    public static final String STORE_KEY = "cpm:avatar-state";
    public static final int SCHEMA_VERSION = 1;
    /**
     * Upper bound on the declared entry count, so a corrupt count is rejected before any per-entry
     * reading starts.
     */
    private static final int MAX_ENTRIES = 4096;
    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/cpm-avatar-blob");

    @Override
    public String storeKey() {
        return STORE_KEY;
    }

    @Override
    public SnapshotContract snapshotContract() {
        return SnapshotContract.STATEFUL;
    }

    @Override
    public void apply(ReplayServer server, int blobSchemaVersion, RegistryFriendlyByteBuf data) {
        if (blobSchemaVersion != SCHEMA_VERSION) {
            return;
        }
        // The buffer reads here must mirror encode: a UUID as two big-endian longs, and a byte
        // array as a varint length followed by its bytes.
        int n = data.readVarInt();
        if (n < 0 || n > MAX_ENTRIES) {
            LOGGER.warn("CPM avatar blob declared implausible entry count {}; ignoring", n);
            return;
        }
        for (int i = 0; i < n; i++) {
            UUID uuid = data.readUUID();
            byte[] payload = data.readByteArray(CpmAvatarStateBlob.MAX_BYTES);
            // Only decoding is guarded. The payload has already been fully read, so skipping a bad
            // entry leaves the buffer aligned for the next one. A failure in the buffer reads
            // themselves is not caught here.
            try {
                CpmAvatarStateBlob blob = new CpmAvatarStateBlob(payload);
                CpmAvatarStore.cache(uuid, CpmAvatarStore.decodeAvatar(blob));
            } catch (RuntimeException malformed) {
                LOGGER.debug("Skipping malformed CPM avatar entry for {}: {}", uuid, malformed.toString());
            }
        }
    }

    @Override
    public void captureSnapshot(ReplayServer server, SnapshotSink sink) {
        Map<UUID, CpmAvatarStateBlob> live = CpmRecorder.snapshotAllLiveAvatars();
        sink.accept(STORE_KEY, SCHEMA_VERSION, encode(live));
    }

    @Override
    public void fingerprintSnapshot(ReplayServer server, SnapshotFingerprintSink sink) {
        Map<UUID, CpmAvatarStateBlob> live = CpmRecorder.snapshotAllLiveAvatars();
        sink.accept(STORE_KEY, fingerprint(encode(live)));
    }

    /** Wire layout: varint count, then per entry UUID (two longs), varint length and payload. */
    public static byte[] encode(Map<UUID, CpmAvatarStateBlob> avatars) {
        // Both passes iterate this one copy, so the sizing pass and the writing pass see entries
        // in the same order. A null map encodes as the single byte 0.
        Map<UUID, CpmAvatarStateBlob> ordered =
                avatars == null ? Map.of() : new LinkedHashMap<>(avatars);
        int size = varIntSize(ordered.size());
        for (Map.Entry<UUID, CpmAvatarStateBlob> e : ordered.entrySet()) {
            byte[] payload = e.getValue() == null ? new byte[0] : e.getValue().copyPayload();
            // Sixteen bytes hold the UUID. For example, one entry with a 200-byte payload gives 1
            // + 16 + 2 + 200 = 219 bytes in total.
            size += 16 + varIntSize(payload.length) + payload.length;
        }
        byte[] out = new byte[size];
        int p = writeVarInt(out, 0, ordered.size());
        for (Map.Entry<UUID, CpmAvatarStateBlob> e : ordered.entrySet()) {
            UUID id = e.getKey();
            p = writeLong(out, p, id.getMostSignificantBits());
            p = writeLong(out, p, id.getLeastSignificantBits());
            byte[] payload = e.getValue() == null ? new byte[0] : e.getValue().copyPayload();
            p = writeVarInt(out, p, payload.length);
            System.arraycopy(payload, 0, out, p, payload.length);
            p += payload.length;
        }
        return out;
    }

    // 64-bit FNV-1a hash, big-endian.
    private static byte[] fingerprint(byte[] payload) {
        // Starts from the FNV-1a 64-bit offset basis and multiplies by the FNV prime. Each byte is
        // masked to 0–255 before the xor.
        long h = 0xcbf29ce484222325L;
        for (byte b : payload) {
            h ^= b & 0xff;
            h *= 0x100000001b3L;
        }
        return new byte[] {
                (byte) (h >>> 56), (byte) (h >>> 48), (byte) (h >>> 40), (byte) (h >>> 32),
                (byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>> 8), (byte) h
        };
    }

    private static int varIntSize(int value) {
        int size = 1;
        int v = value;
        // Counts 7-bit groups. For example, 300 needs 2 bytes, and any negative value needs 5
        // because of the unsigned shift.
        while ((v & ~0x7f) != 0) {
            v >>>= 7;
            size++;
        }
        return size;
    }

    private static int writeVarInt(byte[] out, int pos, int value) {
        int v = value;
        int p = pos;
        while ((v & ~0x7f) != 0) {
            // Writes the low 7 bits with the continuation bit set. For example, 300 is written as
            // 0xAC 0x02.
            out[p++] = (byte) ((v & 0x7f) | 0x80);
            v >>>= 7;
        }
        out[p++] = (byte) v;
        return p;
    }

    private static int writeLong(byte[] out, int pos, long value) {
        int p = pos;
        // Writes the most significant byte first.
        for (int shift = 56; shift >= 0; shift -= 8) {
            out[p++] = (byte) (value >>> shift);
        }
        return p;
    }
}
