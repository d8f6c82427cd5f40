package com.mivefen.flashreplay.compat.pehkui;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.blob.BlobStore;
import com.mivefen.flashreplay.record.Recorder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * CLIENT-ONLY entrypoint for Pehkui scale capture.
 *
 * <p>Periodically walks every rendered entity via
 * {@link PehkuiScaleSync#snapshotLiveAndEmit(Entity)}.
 *
 * <h2>Tick frequency</h2>
 * Sweep cost is O(rendered_entities) per sweep. We throttle to
 * once every {@link #SWEEP_INTERVAL_TICKS} client ticks (≈500ms).
 */
public final class PehkuiRecorder {

    /**
     * At 20 client ticks per second, 10 ticks is one sweep per 0.5 s.
     */
    private static final int SWEEP_INTERVAL_TICKS = 10;

    private PehkuiRecorder() {}

    /**
     * True when a recorder exists and is ready to write.
     */
    public static boolean isRecorderActive() {
        Recorder r = FlashReplay.RECORDER;
        return r != null && r.readyToWrite();
    }

    /** Accumulator to throttle the tick-driven sweep. */
    private static int tickCounter = 0;

    /**
     * Called every client tick. Every {@link #SWEEP_INTERVAL_TICKS} ticks,
     * while recording, walks rendered entities and hands each to
     * {@link PehkuiScaleSync#snapshotLiveAndEmit(Entity)}.
     */
    public static void tick() {
        // The counter advances and resets even while not recording, so a sweep starts at most
        // every 10th call.
        if (++tickCounter < SWEEP_INTERVAL_TICKS) return;
        tickCounter = 0;
        if (!isRecorderActive()) return;

        // One failing entity aborts the rest of this sweep. The next sweep starts afresh.
        try {
            final Minecraft mc = Minecraft.getInstance();
            if (mc == null) return;
            final ClientLevel level = mc.level;
            if (level == null) return;
            for (final Entity entity : level.entitiesForRendering()) {
                if (entity == null) continue;
                PehkuiScaleSync.snapshotLiveAndEmit(entity);
            }
        } catch (Throwable t) {
            FlashReplay.LOGGER.warn(
                    "[Flash Replay] Pehkui scale sweep failed: {}", t.toString());
        }
    }

    /**
     * Capture the cached scales of all currently rendered client entities
     * and emit them as one timeline blob sample.
     */
    public static void snapshotAllLiveIntoSnapshot() {
        // An empty capture still emits a blob with zero entities, which playback reads as nothing
        // to cache.
        if (!isRecorderActive()) return;
        final Map<UUID, PehkuiBlobHandler.ScaleEntry> scales = captureAllLiveScales();
        // Encoded eagerly: the lambda writes these fixed bytes, unaffected by later cache changes.
        byte[] payload = PehkuiBlobHandler.encode(scales);
        BlobStore.emitTimeline(
                PehkuiBlobHandler.STORE_KEY,
                PehkuiBlobHandler.SCHEMA_VERSION,
                buf -> buf.writeBytes(payload));
    }

    /**
     * Collect copies of the cached scales for every entity in
     * {@link ClientLevel#entitiesForRendering()}, skipping the replay
     * viewer entity and entities without cached scales.
     */
    public static Map<UUID, PehkuiBlobHandler.ScaleEntry> captureAllLiveScales() {
        Map<UUID, PehkuiBlobHandler.ScaleEntry> out = new LinkedHashMap<>();
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return out;
            ClientLevel level = mc.level;
            if (level == null) return out;
            for (Entity entity : level.entitiesForRendering()) {
                if (entity == null) continue;
                // The replay viewer's own entity is never recorded.
                if (PehkuiScaleSync.isReplayViewerEntity(entity)) continue;
                final UUID uuid = entity.getUUID();
                // Duplicate UUIDs keep the first occurrence.
                if (uuid == null || out.containsKey(uuid)) continue;
                final Map<String, CompoundTag> perType = PehkuiScaleSync.cachedScales(uuid);
                if (perType == null || perType.isEmpty()) continue;
                Map<String, CompoundTag> copy = new LinkedHashMap<>();
                for (Map.Entry<String, CompoundTag> cacheEntry : perType.entrySet()) {
                    // Null keys and values are dropped because ScaleEntry's Map.copyOf rejects
                    // them. Tags are copied so later cache edits don't alter this snapshot.
                    if (cacheEntry.getKey() == null || cacheEntry.getValue() == null) continue;
                    copy.put(cacheEntry.getKey(), cacheEntry.getValue().copy());
                }
                if (copy.isEmpty()) continue;
                String name = entity.getName().getString();
                out.put(uuid, new PehkuiBlobHandler.ScaleEntry(name, copy));
            }
        } catch (Throwable t) {
            FlashReplay.LOGGER.warn(
                    "[Flash Replay] Pehkui scale snapshot sweep failed: {}", t.toString());
        }
        return out;
    }

    /**
     * Record a single entity's scale map as a timeline event into the
     * {@link BlobStore}, if a recorder is ready to write.
     */
    public static void submitScales(UUID uuid, String displayName, Map<String, CompoundTag> perType) {
        if (uuid == null || perType == null || perType.isEmpty()) return;
        Recorder r = FlashReplay.RECORDER;
        // Same check as isRecorderActive.
        if (r == null || !r.readyToWrite()) return;
        String name = displayName == null ? "" : displayName;
        final Map<String, CompoundTag> snapshot = new LinkedHashMap<>();
        for (Map.Entry<String, CompoundTag> cacheEntry : perType.entrySet()) {
            if (cacheEntry.getKey() == null || cacheEntry.getValue() == null) continue;
            snapshot.put(cacheEntry.getKey(), cacheEntry.getValue().copy());
        }
        if (snapshot.isEmpty()) return;
        // A one-entity blob uses the full snapshot format, so apply handles single updates and
        // snapshots alike.
        final Map<UUID, PehkuiBlobHandler.ScaleEntry> single = new LinkedHashMap<>();
        single.put(uuid, new PehkuiBlobHandler.ScaleEntry(name, snapshot));
        byte[] payload = PehkuiBlobHandler.encode(single);
        BlobStore.emitTimeline(
                PehkuiBlobHandler.STORE_KEY,
                PehkuiBlobHandler.SCHEMA_VERSION,
                buf -> buf.writeBytes(payload));
    }

}
