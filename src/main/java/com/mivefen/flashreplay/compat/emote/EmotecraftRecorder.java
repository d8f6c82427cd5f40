package com.mivefen.flashreplay.compat.emote;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.io.ReplayWriter;
import com.mivefen.flashreplay.record.Recorder;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side recorder for Emotecraft emote events.
 *
 * <p>Two capture paths share one {@link ReplayEmoteEvent} wire shape:</p>
 * <ol>
 *   <li>A periodic sweep ({@link #tick}) querying {@link EmotecraftApi#currentEmoteId(Entity)} for each
 *       rendered entity and emitting an event when the id changes.</li>
 *   <li>Direct captures via {@link #captureEmote} / {@link #captureEmoteStop}.</li>
 * </ol>
 *
 * <p>All paths dedupe through {@link #EMITTED_BY_UUID} and write through the recorder's task system via
 * {@link #submit}. Nothing is recorded unless the recorder is present and ready to write.</p>
 */
public final class EmotecraftRecorder {

    /** Sweep interval in ticks. */
    private static final int SWEEP_INTERVAL_TICKS = 10;

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/emotecraft");

    /**
     * Most-recent emote id emitted for each entity, used to dedupe. Values are the emote id string
     * (empty = idle). Cleared via {@link #resetRecordingDedupe()}.
     */
    private static final ConcurrentHashMap<UUID, String> EMITTED_BY_UUID = new ConcurrentHashMap<>();

    /** Per-tick counter; only sweep every Nth tick. */
    private static int tickCounter = 0;

    /**
     * Recorder lookup; defaults to the global {@code FlashReplay.RECORDER}. Tests swap it via
     * {@link #setRecorderSupplierForTest(Supplier)}.
     */
    private static volatile Supplier<Recorder> recorderSupplier = () -> FlashReplay.RECORDER;

    private EmotecraftRecorder() {
    }

    /** {@code true} when the Flash Replay recorder is present and ready to write events. */
    public static boolean isRecorderActive() {
        Recorder recorder = recorderSupplier.get();
        return recorder != null && recorder.readyToWrite();
    }

    /**
     * Sweep (every {@value #SWEEP_INTERVAL_TICKS} calls) over rendered entities. For each, read
     * {@link EmotecraftApi#currentEmoteId(Entity)} and emit a new {@link ReplayEmoteEvent} if it differs
     * from what was last emitted.
     */
    public static void tick() {
        // The counter advances even while the recorder is inactive. A sweep runs on every 10th
        // call, for example calls 10, 20 and 30.
        tickCounter++;
        if (tickCounter < SWEEP_INTERVAL_TICKS) {
            return;
        }
        tickCounter = 0;
        // This check comes after the counter reset, so an inactive recorder or API costs one check
        // per interval, not one per tick.
        if (!isRecorderActive() || !EmotecraftApi.isAvailable()) {
            return;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return;
            ClientLevel level = mc.level;
            if (level == null) return;
            // Only rendered entities are swept. An entity that stops rendering emits nothing, and
            // its last emitted id stays in the map.
            for (Entity entity : level.entitiesForRendering()) {
                if (entity == null) continue;
                String current = EmotecraftApi.currentEmoteId(entity);
                // A null id from the API is treated as idle. A stop is emitted only if something
                // was previously announced for the entity.
                snapshotLiveAndEmit(entity, current, false);
            }
        } catch (Throwable t) {
            LOG.warn("[Flash Replay] Emotecraft emote sweep failed: {}", t.toString());
        }
    }

    /**
     * Direct emote-start capture.
     */
    public static void captureEmote(Entity entity, String emoteId, int fadeTicks, boolean loop) {
        if (entity == null || emoteId == null || emoteId.isBlank()) return;
        UUID uuid = entity.getUUID();
        if (uuid == null) return;
        if (!isRecorderActive()) return;
        // The map is shared with the sweep, so a later sweep that sees this same id emits nothing.
        // A repeat start with the same id but a different fade or loop is dropped.
        if (emoteId.equals(EMITTED_BY_UUID.get(uuid))) return; // dedupe — already announced
        EMITTED_BY_UUID.put(uuid, emoteId);
        // Negative fades are clamped to 0, because the ReplayEmoteEvent constructor throws on
        // them.
        submit(new ReplayEmoteEvent(uuid.toString(), emoteId, currentRecTick(), Math.max(0, fadeTicks), loop));
    }

    /**
     * Emote-stop capture; emits an empty emote id.
     */
    public static void captureEmoteStop(Entity entity) {
        if (entity == null) return;
        UUID uuid = entity.getUUID();
        if (uuid == null) return;
        if (!isRecorderActive()) return;
        String prev = EMITTED_BY_UUID.get(uuid);
        if (prev == null || prev.isEmpty()) return; // nothing was playing — nothing to stop
        // "" marks the entity idle, so the next start is emitted even if it has the same id.
        EMITTED_BY_UUID.put(uuid, "");
        submit(new ReplayEmoteEvent(uuid.toString(), "", currentRecTick(), 0, false));
    }

    /**
     * Emit the current emote of every rendered entity that is playing one, even if it was already
     * announced, so emotes that started before a snapshot are represented in it. No-op when the recorder
     * is inactive or Emotecraft is unavailable.
     */
    public static void snapshotAllLiveIntoSnapshot() {
        if (!isRecorderActive() || !EmotecraftApi.isAvailable()) {
            return;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) return;
            ClientLevel level = mc.level;
            if (level == null) return;
            for (Entity entity : level.entitiesForRendering()) {
                if (entity == null) continue;
                String current = EmotecraftApi.currentEmoteId(entity);
                // Idle entities are skipped here. With force set, they would otherwise emit stop
                // events.
                if (current != null && !current.isBlank()) {
                    snapshotLiveAndEmit(entity, current, true);
                }
            }
        } catch (Throwable t) {
            LOG.warn("[Flash Replay] Emotecraft emote snapshot-anchor sweep failed: {}", t.toString());
        }
    }

    /**
     * Clear the per-entity dedupe map.
     */
    public static void resetRecordingDedupe() {
        EMITTED_BY_UUID.clear();
    }

    /**
     * Latch the live emote state and emit an event for it. An unchanged state is skipped unless
     * {@code force} is true; an idle state with nothing previously playing is always skipped.
     */
    private static void snapshotLiveAndEmit(Entity entity, String emoteId, boolean force) {
        UUID uuid = entity.getUUID();
        if (uuid == null) return;
        String normalized = emoteId == null ? "" : emoteId;
        String prev = EMITTED_BY_UUID.get(uuid);
        // Example: prev "A" and current "A" is skipped unless forced. A null prev and a null
        // current both become "" and are skipped.
        if (!force && normalized.equals(prev == null ? "" : prev)) return; // no change
        // This applies even with force, so a forced call never emits a stop for an entity that was
        // not announced.
        if (normalized.isEmpty() && (prev == null || prev.isEmpty())) return; // idle-with-nothing-to-stop
        EMITTED_BY_UUID.put(uuid, normalized);
        // Events from the sweep carry fade 0 and loop false, because the API exposes only the
        // current id.
        submit(new ReplayEmoteEvent(uuid.toString(), normalized, currentRecTick(), 0, false));
    }

    /** The recorder's written tick count, clamped to non-negative (0 without a recorder). */
    private static int currentRecTick() {
        Recorder recorder = recorderSupplier.get();
        return recorder == null ? 0 : Math.max(0, recorder.getWrittenTicks());
    }

    /**
     * Queue the action on the recorder's task system, if the recorder is ready to write.
     */
    private static void submit(ReplayEmoteEvent event) {
        Recorder recorder = recorderSupplier.get();
        // Readiness is checked again here because it may have changed since the caller's own
        // check. Events are dropped while not ready.
        if (recorder == null || !recorder.readyToWrite()) return;
        // The lambda runs later, on the recorder's task system. The captured event is an immutable
        // record.
        recorder.submitCustomTask(writer -> encode(writer, event));
    }

    /* package */
    static void setRecorderSupplierForTest(Supplier<Recorder> supplier) {
        recorderSupplier = (supplier != null) ? supplier : () -> FlashReplay.RECORDER;
    }

    private static void encode(ReplayWriter writer, ReplayEmoteEvent event) {
        // finishAction runs in finally, so the action framing is closed even if encoding throws.
        writer.startAction(ActionEmotecraftEmote.INSTANCE);
        try {
            ActionEmotecraftEmote.encode(writer.friendlyByteBuf(), event);
        } finally {
            writer.finishAction(ActionEmotecraftEmote.INSTANCE);
        }
    }

}
