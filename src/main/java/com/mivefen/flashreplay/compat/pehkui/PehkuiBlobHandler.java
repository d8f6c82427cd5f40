/*
 * Encodes and decodes snapshots of Pehkui entity scales as blobs stored under pehkui:scales. On
 * the recording side, captureSnapshot and fingerprintSnapshot both take
 * PehkuiRecorder.captureAllLiveScales and run it through encode. fingerprintSnapshot then hashes
 * those bytes with FNV-1a, so an identical byte layout gives an identical eight-byte fingerprint.
 * On playback, apply reads the same layout and caches each entity's scale map in PehkuiScaleSync,
 * ignoring payloads whose schema version is not 1. Counts are capped on both sides at 16384
 * entities and 256 scale types per entity.
 */
package com.mivefen.flashreplay.compat.pehkui;

import com.mivefen.flashreplay.compat.blob.BlobHandler;
import com.mivefen.flashreplay.io.ReplayByteBufs;
import com.mivefen.flashreplay.playback.ReplayServer;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Timeline blob handler for Pehkui entity scales.
 *
 * <p>Stateful map: on playback each decoded entry is put into the
 * {@link PehkuiScaleSync} cache, keyed by entity UUID.
 *
 * <h2>Wire format (schema v1)</h2>
 * <pre>
 *   varInt  numEntities
 *   per entity:
 *     UUID       entityUuid
 *     utf        displayName
 *     varInt     numScales
 *     per scale:
 *       utf      scaleTypeId
 *       NbtCompound scaleTag
 * </pre>
 */
public final class PehkuiBlobHandler implements BlobHandler {

    public static final String STORE_KEY = "pehkui:scales";
    public static final int SCHEMA_VERSION = 1;

    private static final Logger LOGGER = LoggerFactory.getLogger("flashreplay/pehkui-scale-blob");

    /** Caps defend against a malformed payload declaring huge counts. */
    private static final int MAX_ENTITIES = 16384;
    /**
     * Also bounds the per-entity type count that encode writes, so a count produced by encode is
     * never above readScales' limit.
     */
    static final int MAX_SCALE_TYPES = 256;

    /** Per-entity scale snapshot, keyed by scale type id. */
    public record ScaleEntry(String displayName, Map<String, CompoundTag> perType) {
        /**
         * Map.copyOf makes an unmodifiable shallow copy: later changes to the caller's map do not
         * show, the tags themselves are shared, and null keys or values throw
         * NullPointerException.
         */
        public ScaleEntry {
            displayName = displayName == null ? "" : displayName;
            perType     = perType == null ? Map.of() : Map.copyOf(perType);
        }
    }

    public PehkuiBlobHandler() {}

    @Override public String storeKey() { return STORE_KEY; }

    @Override public BlobHandler.SnapshotContract snapshotContract() {
        // Map-of-states whose last-observed value is the true value.
        return BlobHandler.SnapshotContract.STATEFUL;
    }

    // ------------------------------------------------------------------------
    // Playback
    // ------------------------------------------------------------------------

    @Override
    public void apply(ReplayServer server, int schemaVersion, RegistryFriendlyByteBuf data) {
        // Payloads with any other schema version are skipped without reading from the buffer.
        if (schemaVersion != SCHEMA_VERSION) {
            return;
        }
        int nEntities = data.readVarInt();
        // Unlike readScales, a count of zero is accepted here and simply runs no iterations.
        if (nEntities < 0 || nEntities > MAX_ENTITIES) {
            LOGGER.warn("Pehkui scale blob declared implausible entity count {}; ignoring", nEntities);
            return;
        }
        for (int i = 0; i < nEntities; i++) {
            UUID uuid = data.readUUID();
            String displayName = data.readUtf();
            Map<String, CompoundTag> perType = readScales(data);
            // Only the cache call below is wrapped in try; an exception from the reads above
            // leaves apply and goes to its caller.
            if (uuid == null || perType.isEmpty()) continue;
            try {
                PehkuiScaleSync.cacheEntityScales(uuid, perType, displayName);
            } catch (RuntimeException malformed) {
                LOGGER.debug("Skipping malformed Pehkui scale entry for {}: {}",
                        uuid, malformed.toString());
            }
        }
    }

    private static Map<String, CompoundTag> readScales(RegistryFriendlyByteBuf buf) {
        final int n = buf.readVarInt();
        if (n <= 0 || n > MAX_SCALE_TYPES) return Map.of();
        Map<String, CompoundTag> map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            String typeId = buf.readUtf();
            CompoundTag tag = buf.readNbt();
            if (typeId == null || typeId.isEmpty() || tag == null) continue;
            map.put(typeId, tag);
        }
        return map;
    }

    // ------------------------------------------------------------------------
    // Recorder-side
    // ------------------------------------------------------------------------

    /**
     * Snapshot the cached scales of every currently rendered entity.
     */
    @Override
    public void captureSnapshot(ReplayServer server, BlobHandler.SnapshotSink sink) {
        // The full current map is written even when it is empty, which encodes as a lone zero
        // count.
        final Map<UUID, ScaleEntry> scales = PehkuiRecorder.captureAllLiveScales();
        sink.accept(STORE_KEY, SCHEMA_VERSION, encode(scales));
    }

    @Override
    public void fingerprintSnapshot(ReplayServer server, BlobHandler.SnapshotFingerprintSink sink) {
        // Produces the same bytes captureSnapshot would write and hashes them instead. Iteration
        // order of entities and types shapes those bytes, so the same scales in a different order
        // hash differently.
        final Map<UUID, ScaleEntry> scales = PehkuiRecorder.captureAllLiveScales();
        sink.accept(STORE_KEY, fingerprint(encode(scales)));
    }

    // ------------------------------------------------------------------------
    // Wire encoding shared between snapshot + timeline writes
    // ------------------------------------------------------------------------

    public static byte[] encode(Map<UUID, ScaleEntry> scales) {
        // Copying into a LinkedHashMap fixes one view, so the count written and the entries
        // iterated come from the same map. A null input becomes an empty map.
        final Map<UUID, ScaleEntry> ordered = scales == null ? Map.of() : new LinkedHashMap<>(scales);
        final RegistryFriendlyByteBuf buf = ReplayByteBufs.create(
                Unpooled.buffer(), new RegistryAccess.ImmutableRegistryAccess(List.of()));
        try {
            // Counts are clamped before being written, and the loops stop once that many entries
            // are out. For example, 20000 entities yield a count of 16384 and only the first 16384
            // in iteration order.
            final int entityCount = Math.min(ordered.size(), MAX_ENTITIES);
            buf.writeVarInt(entityCount);
            int writtenEntities = 0;
            for (Map.Entry<UUID, ScaleEntry> e : ordered.entrySet()) {
                if (writtenEntities++ >= entityCount) break;
                final UUID uuid = e.getKey();
                final ScaleEntry entry = e.getValue();
                // A null key or a null entry is still written with fallback values, so the entries
                // keep matching the declared count.
                buf.writeUUID(uuid != null ? uuid : new UUID(0L, 0L));
                buf.writeUtf(entry == null || entry.displayName() == null ? "" : entry.displayName());
                final Map<String, CompoundTag> perType = entry == null ? Map.of() : entry.perType();
                final int typeCount = Math.min(perType.size(), MAX_SCALE_TYPES);
                buf.writeVarInt(typeCount);
                int writtenTypes = 0;
                for (Map.Entry<String, CompoundTag> t : perType.entrySet()) {
                    if (writtenTypes++ >= typeCount) break;
                    buf.writeUtf(t.getKey());
                    buf.writeNbt(t.getValue());
                }
            }
            // The written bytes are copied into a new array before finally releases the buffer, so
            // the returned array stays usable after release.
            return ByteBufUtil.getBytes(buf, 0, buf.writerIndex(), false);
        } finally {
            buf.release();
        }
    }

    /** 64-bit FNV-1a hash of the payload, big-endian. */
    private static byte[] fingerprint(byte[] payload) {
        // 64-bit FNV-1a offset basis and prime. Each byte is masked to its unsigned value before
        // the xor, and an empty payload returns the offset basis unchanged.
        long h = 0xcbf29ce484222325L;
        for (byte b : payload) {
            h ^= (b & 0xFF);
            h *= 0x100000001b3L;
        }
        // Most significant byte first.
        return new byte[] {
                (byte) (h >>> 56), (byte) (h >>> 48), (byte) (h >>> 40), (byte) (h >>> 32),
                (byte) (h >>> 24), (byte) (h >>> 16), (byte) (h >>>  8), (byte)  h,
        };
    }
}
