package com.mivefen.flashreplay.compat.ef;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.action.EpicFightAnimationAction;
import com.mivefen.flashreplay.io.ReplayWriter;
import com.mivefen.flashreplay.record.Recorder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.fml.ModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records which Epic Fight animation each entity is playing, as EpicFightAnimationAction entries
 * in the replay. Three paths feed it: a periodic sweep, explicit start and stop calls, and a
 * forced full snapshot. All three share EMITTED_BY_ID, so each change is written once, by
 * whichever path sees it first.
 */
public final class EpicFightAnimationRecorder {

    /**
     * At 20 client ticks per second this samples twice a second, so a change is recorded up to 10
     * ticks after it happens.
     */
    private static final int SWEEP_INTERVAL_TICKS = 10;
    public static final String MOD_ID = "epicfight";

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/epicfight-animation");

    // Last emitted animation id per entity network id.
    private static final ConcurrentHashMap<Integer, String> EMITTED_BY_ID = new ConcurrentHashMap<>();

    /**
     * Both fields are swappable through the test seams. Passing null there restores these
     * defaults, so neither field is ever null.
     */
    private static volatile Supplier<Recorder> recorderSupplier = () -> FlashReplay.RECORDER;
    private static volatile Consumer<Event> emitSink = EpicFightAnimationRecorder::submitToRecorder;

    // Reflective Epic Fight read-out (init-synchronized, cached + null-guarded).
    private static volatile boolean READOUT_INIT = false;
    private static volatile Method GET_ENTITY_PATCH = null;           // EpicFightCapabilities.getEntityPatch(Entity, Class)
    private static volatile Class<?> LIVING_ENTITY_PATCH = null;      // LivingEntityPatch.class (generic arg)
    private static volatile Method GET_ANIMATOR = null;               // LivingEntityPatch.getAnimator()
    private static volatile Class<?> CLIENT_ANIMATOR = null;          // ClientAnimator.class (instance gate)
    private static volatile Field BASE_LAYER_FIELD = null;            // ClientAnimator.baseLayer (Layer)
    private static volatile Field ANIMATION_PLAYER_FIELD = null;      // Layer.animationPlayer (AnimationPlayer)
    private static volatile Method PLAYER_IS_EMPTY = null;            // AnimationPlayer.isEmpty()
    private static volatile Method PLAYER_GET_ANIMATION = null;       // AnimationPlayer.getAnimation()
    private static volatile Method ASSET_IS_PRESENT = null;           // AssetAccessor.isPresent()
    private static volatile Method ASSET_REGISTRY_NAME = null;        // AssetAccessor.registryName()
    private static volatile boolean LOGGED_READOUT = false;           // one-shot readout failure warning
    private static volatile boolean LOGGED_FIRST_ID = false;          // one-shot first-resolved-id marker

    /**
     * Touched only by tick(). It is not volatile, so tick() must stay on one thread.
     */
    private static int tickCounter = 0;

    private EpicFightAnimationRecorder() {
    }

    public record Event(int entityNetworkId, String animationId, int tick) {
        public Event {
            // A null id is stored as "", which the rest of this class treats as a stop.
            animationId = animationId == null ? "" : animationId;
        }
    }

    // --- Detection ----------------------------------------------------------

    public static boolean isRecorderActive() {
        Recorder r = recorderSupplier.get();
        // A recorder that exists but is not ready to write counts as inactive.
        return r != null && r.readyToWrite();
    }

    public static boolean isEpicFightLoaded() {
        try {
            return ModList.get() != null
                && ModList.get().isLoaded(MOD_ID);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // --- Recorder-driven sweep ----------------------------------------------

    /** Client tick entry; sweeps the level every {@code SWEEP_INTERVAL_TICKS} ticks. */
    public static void tick() {
        tickCounter++;
        if (tickCounter < SWEEP_INTERVAL_TICKS) {
            return;
        }
        // The counter resets before the gate checks, so an inactive recorder is only rechecked
        // once per interval.
        tickCounter = 0;
        if (!isRecorderActive() || !isEpicFightLoaded()) {
            return;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null) {
                return;
            }
            ClientLevel level = mc.level;
            if (level == null) {
                return;
            }
            // Read each rendered entity's current Epic Fight animation and emit changes.
            for (Entity e : level.entitiesForRendering()) {
                if (e == null) {
                    continue;
                }
                // A null read-out is normalised to "" in snapshotLiveAndEmit, so an entity that
                // stops animating produces one stop event.
                String current = currentAnimationId(e);
                snapshotLiveAndEmit(e, current, /* force = */ false);
            }
        } catch (Throwable t) {
            // Logged on every failed sweep, not just once; the next interval retries.
            LOG.warn("[Flash Replay] Epic Fight animation sweep failed: {}", t.toString());
        }
    }

    // --- Event capture path -------------------------------------------------

    /**
     * Records that {@code entity} started playing {@code animationId}. Ignored when no
     * recording is active or the same id was already emitted for this entity.
     */
    public static void captureAnimationStart(Entity entity, String animationId) {
        // Blank ids are ignored here; stops go through captureAnimationStop instead.
        if (entity == null || animationId == null || animationId.isBlank()) {
            return;
        }
        if (!isRecorderActive()) {
            return;
        }
        int id = entity.getId();
        // Do not re-emit the animation already recorded for this entity.
        if (animationId.equals(EMITTED_BY_ID.get(id))) {
            return;
        }
        // The ledger is updated before emitting, so a repeated start with the same id is dropped
        // whether or not the sink wrote anything.
        EMITTED_BY_ID.put(id, animationId);
        emit(new Event(id, animationId, currentRecTick()));
    }

    /**
     * Records that {@code entity}'s animation stopped by emitting an empty ({@code ""})
     * {@link Event}. A stop with nothing tracked (nothing emitted yet, or already cleared)
     * is a silent no-op, so repeated stop calls emit only once.
     */
    public static void captureAnimationStop(Entity entity) {
        if (entity == null) {
            return;
        }
        if (!isRecorderActive()) {
            return;
        }
        int id = entity.getId();
        // Example: start "a", stop, stop emits "a" and then a single "". A stop before any start
        // emits nothing.
        String prev = EMITTED_BY_ID.get(id);
        // Emit exactly once on active->empty; suppress every subsequent stop.
        if (prev == null || prev.isEmpty()) {
            return;
        }
        EMITTED_BY_ID.put(id, "");
        emit(new Event(id, "", currentRecTick()));
    }

    // --- Enumerate-the-set capture path -------------------------------------

    /**
     * Emit one event per entity currently playing an Epic Fight animation, even if the same
     * id was emitted before. Gated on Epic Fight being loaded and a recording being active.
     */
    public static void snapshotAllLiveIntoSnapshot() {
        // force=true re-emits ids even when they are unchanged. Entities with no animation are
        // absent from the map, so this path never produces stop events.
        if (!isEpicFightLoaded() || !isRecorderActive()) {
            return;
        }
        snapshotAllLiveAnimations()
            .forEach((id, animationId) -> snapshotLiveAndEmit(id, animationId, /* force = */ true));
    }

    /**
     * Walk the client level's entities and collect every entity whose currently playing
     * Epic Fight animation id is non-empty, keyed by network id. Emits nothing. Returns an
     * empty map when Epic Fight is absent or no level is loaded.
     */
    public static Map<Integer, String> snapshotAllLiveAnimations() {
        // LinkedHashMap keeps the level's iteration order. This method is not gated on the
        // recorder, so it can be queried without an active recording.
        Map<Integer, String> out = new LinkedHashMap<>();
        if (!isEpicFightLoaded()) {
            return out;
        }
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.level == null) {
                return out;
            }
            for (Entity e : mc.level.entitiesForRendering()) {
                if (e == null) {
                    continue;
                }
                String current = currentAnimationId(e);
                if (current == null || current.isBlank()) {
                    continue;
                }
                out.put(e.getId(), current);
            }
        } catch (Throwable t) {
            LOG.warn("[Flash Replay] Epic Fight animation snapshot collection failed: {}", t.toString());
        }
        return out;
    }

    /** Clear the per-entity emit ledger so the next capture re-emits the current animation. */
    public static void resetRecordingDedupe() {
        // Entries are removed only here, so ids of entities that are no longer rendered stay in
        // the ledger until this runs.
        EMITTED_BY_ID.clear();
    }

    /** Entity overload: delegates to the id-keyed core. */
    private static void snapshotLiveAndEmit(Entity e, String current, boolean force) {
        snapshotLiveAndEmit(e.getId(), current, force);
    }

    /** Current written tick, clamped to {@code >= 0}; {@code 0} when there is no recorder. */
    private static int currentRecTick() {
        Recorder r = recorderSupplier.get();
        // A negative written-tick count is recorded as 0; for example, -1 becomes 0.
        return r == null ? 0 : Math.max(0, r.getWrittenTicks());
    }

    /** Hand the event to the current sink, if any. */
    private static void emit(Event event) {
        // Read once, so the null check and the call use the same sink.
        Consumer<Event> sink = emitSink;
        if (sink != null) {
            sink.accept(event);
        }
    }

    /** Production sink: submit the event to the recorder if it is ready to write. */
    private static void submitToRecorder(Event event) {
        Recorder recorder = recorderSupplier.get();
        // Readiness is checked again because the recording may have stopped since the caller
        // checked.
        if (recorder == null || !recorder.readyToWrite()) {
            // No active recording: drop.
            return;
        }
        // Encoding happens inside the submitted task, using the writer the recorder supplies.
        recorder.submitCustomTask(writer -> encode(writer, event));
    }

    /** Encode one {@link Event} as one {@link EpicFightAnimationAction} via the {@link ReplayWriter}. */
    private static void encode(ReplayWriter writer, Event event) {
        writer.startAction(EpicFightAnimationAction.INSTANCE);
        // finally keeps startAction and finishAction paired even if encoding throws.
        try {
            EpicFightAnimationAction.encode(writer.friendlyByteBuf(), event.entityNetworkId(), event.animationId(), event.tick());
        } finally {
            writer.finishAction(EpicFightAnimationAction.INSTANCE);
        }
    }

    // --- Animation read-out -------------------------------------------------

    /**
     * Read the id of the animation currently playing on {@code entity} from Epic Fight's
     * client-side state via reflection:
     * {@code EpicFightCapabilities.getEntityPatch(entity, LivingEntityPatch.class)}
     * → {@code getAnimator()} (must be a {@code ClientAnimator}) → {@code baseLayer}
     * → {@code animationPlayer} → {@code getAnimation()} → {@code registryName().toString()}.
     * Returns {@code null} on any absent or unresolved step.
     */
    private static String currentAnimationId(Entity entity) {
        if (entity == null) {
            return null;
        }
        if (!ensureReadout()) {
            return null;
        }
        try {
            Object patch = GET_ENTITY_PATCH.invoke(null, entity, LIVING_ENTITY_PATCH);
            if (patch == null) {
                return null;
            }
            Object animator = GET_ANIMATOR.invoke(patch);
            // baseLayer exists only on ClientAnimator, so other animator types yield no id.
            if (animator == null || !CLIENT_ANIMATOR.isInstance(animator)) {
                // Not a client animator: nothing to read.
                return null;
            }
            Object baseLayer = BASE_LAYER_FIELD.get(animator);
            if (baseLayer == null) {
                return null;
            }
            Object player = ANIMATION_PLAYER_FIELD.get(baseLayer);
            // Boolean.TRUE.equals treats a null result as false: a null isEmpty counts as not
            // empty, and a null isPresent counts as absent.
            if (player == null || Boolean.TRUE.equals(PLAYER_IS_EMPTY.invoke(player))) {
                return null;
            }
            Object accessor = PLAYER_GET_ANIMATION.invoke(player);
            if (accessor == null || !Boolean.TRUE.equals(ASSET_IS_PRESENT.invoke(accessor))) {
                return null;
            }
            Object registryName = ASSET_REGISTRY_NAME.invoke(accessor);
            if (registryName == null) {
                return null;
            }
            String id = registryName.toString();
            if (id.isBlank()) {
                return null;
            }
            noteFirstResolvedOnce(entity, id);
            return id;
        } catch (Throwable t) {
            warnReadoutOnce("currentAnimationId failed: " + t);
            return null;
        }
    }

    private static void noteFirstResolvedOnce(Entity entity, String id) {
        if (!LOGGED_FIRST_ID) {
            LOGGED_FIRST_ID = true;
            LOG.info("[Flash Replay] Epic Fight animation read-out resolved a live id '{}' (entity {})",
                id, entity.getType());
        }
    }

    private static boolean ensureReadout() {
        // Once READOUT_INIT is set the outcome is fixed. Without Epic Fight, or after a failed
        // lookup, the read-out stays unavailable until resetForTest-free restart of the game.
        if (READOUT_INIT) {
            return readoutResolved();
        }
        synchronized (EpicFightAnimationRecorder.class) {
            if (READOUT_INIT) {
                return readoutResolved();
            }
            try {
                // When Epic Fight is not loaded, nothing is assigned and readoutResolved() returns
                // false.
                if (isEpicFightLoaded()) {
                    ClassLoader cl = EpicFightAnimationRecorder.class.getClassLoader();
                    Class<?> capabilities = Class.forName(
                        "yesman.epicfight.world.capabilities.EpicFightCapabilities", false, cl);
                    LIVING_ENTITY_PATCH = Class.forName(
                        "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", false, cl);
                    GET_ENTITY_PATCH = capabilities.getMethod(
                        "getEntityPatch", Entity.class, Class.class);
                    GET_ANIMATOR = LIVING_ENTITY_PATCH.getMethod("getAnimator");

                    CLIENT_ANIMATOR = Class.forName(
                        "yesman.epicfight.api.client.animation.ClientAnimator", false, cl);
                    Class<?> layer = Class.forName(
                        "yesman.epicfight.api.client.animation.Layer", false, cl);
                    Class<?> animationPlayer = Class.forName(
                        "yesman.epicfight.api.animation.AnimationPlayer", false, cl);
                    Class<?> assetAccessor = Class.forName(
                        "yesman.epicfight.api.asset.AssetAccessor", false, cl);

                    // getField finds only public fields. A non-public baseLayer or animationPlayer
                    // throws, which clears all the handles.
                    BASE_LAYER_FIELD = CLIENT_ANIMATOR.getField("baseLayer");
                    ANIMATION_PLAYER_FIELD = layer.getField("animationPlayer");
                    PLAYER_IS_EMPTY = animationPlayer.getMethod("isEmpty");
                    PLAYER_GET_ANIMATION = animationPlayer.getMethod("getAnimation");
                    ASSET_IS_PRESENT = assetAccessor.getMethod("isPresent");
                    ASSET_REGISTRY_NAME = assetAccessor.getMethod("registryName");
                }
            } catch (Throwable t) {
                warnReadoutOnce("read-out resolution failed: " + t);
                // Clearing after a partial lookup makes readoutResolved() false instead of leaving
                // a half-resolved set.
                clearReadoutHandles();
            }
            READOUT_INIT = true;
            return readoutResolved();
        }
    }

    private static boolean readoutResolved() {
        // All nine checked handles must be non-null before any read-out is attempted.
        return GET_ENTITY_PATCH != null && GET_ANIMATOR != null && CLIENT_ANIMATOR != null
            && BASE_LAYER_FIELD != null && ANIMATION_PLAYER_FIELD != null
            && PLAYER_IS_EMPTY != null && PLAYER_GET_ANIMATION != null
            && ASSET_IS_PRESENT != null && ASSET_REGISTRY_NAME != null;
    }

    private static void clearReadoutHandles() {
        GET_ENTITY_PATCH = null;
        GET_ANIMATOR = null;
        CLIENT_ANIMATOR = null;
        BASE_LAYER_FIELD = null;
        ANIMATION_PLAYER_FIELD = null;
        PLAYER_IS_EMPTY = null;
        PLAYER_GET_ANIMATION = null;
        ASSET_IS_PRESENT = null;
        ASSET_REGISTRY_NAME = null;
    }

    private static void warnReadoutOnce(String msg) {
        if (!LOGGED_READOUT) {
            LOG.info("[Flash Replay] Epic Fight animation read-out: {}", msg);
            LOGGED_READOUT = true;
        }
    }

    // --- Test seams ----------------------------------------------------------

    static void setRecorderSupplierForTest(Supplier<Recorder> supplier) {
        // A null supplier restores the default, so recorderSupplier is never null.
        recorderSupplier = supplier != null ? supplier : () -> FlashReplay.RECORDER;
    }

    static void setEmitSinkForTest(Consumer<Event> sink) {
        emitSink = sink != null ? sink : EpicFightAnimationRecorder::submitToRecorder;
    }

    /** Drive the per-entity emit path with a given network id and animation id. */
    static void emitForTest(int entityNetworkId, String animationId, boolean force) {
        // Takes the same path as the sweep and the snapshot, including the ledger update.
        snapshotLiveAndEmit(entityNetworkId, animationId, force);
    }

    /**
     * Core of the sweep, snapshot and test paths. EMITTED_BY_ID holds the last id emitted for each
     * network id: "" means the last event was a stop, and absence means nothing has been emitted
     * yet.
     */
    private static void snapshotLiveAndEmit(int entityNetworkId, String current,
                                            boolean force) {
        String normalized = current == null ? "" : current;
        String prev = EMITTED_BY_ID.get(entityNetworkId);
        // Examples: prev "a" and current "a" is skipped unless forced; prev "a" and current null
        // emits "" once; prev absent and current "" emits nothing, even when forced.
        if (!force && normalized.equals(prev == null ? "" : prev)) {
            return;
        }
        // Never emit an empty id when nothing non-empty was emitted before.
        if (normalized.isEmpty() && (prev == null || prev.isEmpty())) {
            return;
        }
        EMITTED_BY_ID.put(entityNetworkId, normalized);
        emit(new Event(entityNetworkId, normalized, currentRecTick()));
    }
}
