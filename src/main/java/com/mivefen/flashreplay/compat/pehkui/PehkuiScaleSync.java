package com.mivefen.flashreplay.compat.pehkui;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.ReplayContext;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Pehkui entity-scale caching + replay-side apply.
 *
 * <p><b>All Pehkui API access is reflective</b>: {@code virtuoel.pehkui.*} is only on
 * the classpath when the optional Pehkui mod is installed, so we resolve the classes /
 * methods lazily on {@link #ensureReflective()} and silently no-op everywhere if anything
 * is missing. This keeps the mod loadable when Pehkui is absent.
 *
 * <p><b>Two data sources feed the same cache</b>:
 * <ul>
 *   <li><b>Path A — live client</b> ({@link #snapshotLiveAndEmit}): reads scales off the
 *       live entity. Types at vanilla defaults for base, scale and target are skipped;
 *       entity-wide dedupe emits only on change.</li>
 *   <li><b>Path B — server response</b> ({@link #cacheActorScales}): caches per-type float
 *       scales keyed by actor UUID.</li>
 * </ul>
 * Either path populates {@code SCALES_BY_UUID}, which is what {@link #applyCachedScales}
 * resolves from. A single effective scale is stored as {@code base = scale = target = value}.
 */
public final class PehkuiScaleSync {

    /** UUID -> ScaleType id -> serialized ScaleData CompoundTag. */
    private static final Map<UUID, Map<String, CompoundTag>> SCALES_BY_UUID = new ConcurrentHashMap<>();
    /** UUID -> entity display name. */
    private static final Map<UUID, String> NAME_BY_UUID = new ConcurrentHashMap<>();
    /** UUID -> last fingerprint emitted into the recording (Path A dedupe). */
    private static final Map<UUID, Integer> EMIT_HASH_BY_UUID = new ConcurrentHashMap<>();
    /**
     * UUID -> fingerprint of the cached scale payload. Unlike {@link #EMIT_HASH_BY_UUID},
     * this is independent of recording state.
     */
    private static final Map<UUID, Integer> CACHED_HASH_BY_UUID = new ConcurrentHashMap<>();
    /** Entity -> fingerprint of the last applied cached map (apply dedupe). */
    private static final Map<Entity, Integer> APPLIED_HASH =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** UUIDs whose cached Pehkui scale came from {@link #cacheActorScales} (Path B). */
    private static final Set<UUID> ACTOR_SCALE_UUIDS = ConcurrentHashMap.newKeySet();
    /**
     * Log-once flags. clearAll does not reset them.
     */
    private static volatile boolean LOGGED_PEHKUI_MISSING = false;
    private static volatile boolean LOGGED_FAIL = false;

    /** Set while applyCachedScales is writing scales onto an entity. */
    private static final ThreadLocal<Boolean> APPLYING = ThreadLocal.withInitial(() -> false);

    private static final float DEFAULT_SCALE = 1.0F;
    private static final float SCALE_EPSILON = 0.0001F;

    // ── Reflective handles (resolved lazily) ──
    private static volatile Object SCALE_TYPES_REGISTRY = null; // Map<Identifier,ScaleType>
    private static volatile Method SCALE_REGISTRIES_GET_ENTRY = null; // (Map,Identifier)->Object
    private static volatile Method SCALE_REGISTRY_ENTRY_SET = null;   // Map::entrySet
    private static volatile Method SCALE_REGISTRY_CONTAINS_KEY = null;
    private static volatile Method SCALE_TYPE_GET_SCALE_DATA = null;  // (Entity)->ScaleData
    private static volatile Method SCALE_DATA_GET_BASE_SCALE = null;  // ()->float
    private static volatile Method SCALE_DATA_GET_SCALE = null;       // ()->float
    private static volatile Method SCALE_DATA_GET_TARGET_SCALE = null;// ()->float
    private static volatile Method SCALE_DATA_SET_BASE_SCALE = null;  // (float)->void
    private static volatile Method SCALE_DATA_SET_SCALE = null;       // (float)->void
    private static volatile Method SCALE_DATA_SET_TARGET_SCALE = null;// (float)->void
    private static volatile Method SCALE_DATA_WRITE_NBT = null;       // (CompoundTag)->CompoundTag
    private static volatile boolean REFLECTIVE_INIT_DONE = false;
    private static volatile boolean REFLECTIVE_AVAILABLE = false;

    private PehkuiScaleSync() {}

    // ════════════════ Path B cache accessors (server response) ════════════════

    /** Cache an entity's Pehkui scale data (per-type NBT). */
    public static void cacheEntityScales(UUID uuid, Map<String, CompoundTag> perType, String displayName) {
        // Unusable input leaves any existing cache untouched, unlike cacheActorScales, which
        // clears.
        if (uuid == null || perType == null || perType.isEmpty()) return;
        Map<String, CompoundTag> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CompoundTag> e : perType.entrySet()) {
            // Null keys or values are dropped. The copy keeps the input order, which fingerprint
            // depends on.
            if (e.getKey() == null || e.getValue() == null) continue;
            copy.put(e.getKey(), e.getValue());
        }
        if (copy.isEmpty()) return;
        // Replaces the whole per-type map rather than merging, so types missing from the new map
        // leave the cache.
        SCALES_BY_UUID.put(uuid, copy);
        CACHED_HASH_BY_UUID.put(uuid, fingerprint(copy));
        if (displayName != null) NAME_BY_UUID.put(uuid, displayName);
        // Allow the next apply pass to re-evaluate this entity.
        APPLIED_HASH.clear();
    }

    /**
     * Cache an actor's per-type float scale map.
     *
     * <p>Each {@code type -> value} float is expanded into the single-effective-scale
     * ScaleData NBT shape (base/scale/target) that {@link #applyCachedScales} consumes,
     * and the actor uuid is marked. A missing, blank or fully unusable map clears the
     * actor's cached scale instead.
     */
    public static void cacheActorScales(UUID uuid, Map<String, Float> scales, String displayName) {
        // A null uuid falls through clearCachedActorScales as a no-op.
        if (uuid == null || scales == null || scales.isEmpty()) {
            clearCachedActorScales(uuid);
            return;
        }
        Map<String, CompoundTag> perType = new LinkedHashMap<>();
        for (Map.Entry<String, Float> entry : scales.entrySet()) {
            String id = entry.getKey();
            Float value = entry.getValue();
            // NaN, infinite, blank-id and null entries are skipped. For example, {id -> 0.5}
            // becomes a tag with base = scale = target = 0.5.
            if (id == null || id.isBlank() || value == null || !Float.isFinite(value)) continue;
            CompoundTag tag = new CompoundTag();
            tag.putFloat("base", value);
            tag.putFloat("scale", value);
            tag.putFloat("target", value);
            perType.put(id, tag);
        }
        if (perType.isEmpty()) {
            // Every parsed value was unusable: treat it as a reset rather than caching nothing.
            clearCachedActorScales(uuid);
            return;
        }
        // The marker stays even if Path A later caches this uuid again, so clearCachedActorScales
        // would then drop those live scales too.
        ACTOR_SCALE_UUIDS.add(uuid);
        cacheEntityScales(uuid, perType, displayName);
    }

    /** True when {@code uuid}'s cached Pehkui scale came from {@link #cacheActorScales}. */
    public static boolean hasCachedActorScales(UUID uuid) {
        // Both checks are needed: the marker alone does not show that a map is cached.
        return uuid != null && ACTOR_SCALE_UUIDS.contains(uuid) && SCALES_BY_UUID.containsKey(uuid);
    }

    /** Drop an actor's cached Pehkui scale; no-op unless the uuid was cached via {@link #cacheActorScales}. */
    public static void clearCachedActorScales(UUID uuid) {
        // remove returns false for uuids never marked, so caches filled only by Path A survive
        // both this method and retainActorScaleCache.
        if (uuid == null || !ACTOR_SCALE_UUIDS.remove(uuid)) return;
        SCALES_BY_UUID.remove(uuid);
        CACHED_HASH_BY_UUID.remove(uuid);
        NAME_BY_UUID.remove(uuid);
        APPLIED_HASH.clear();
    }

    public static void clearAll() {
        SCALES_BY_UUID.clear();
        NAME_BY_UUID.clear();
        EMIT_HASH_BY_UUID.clear();
        CACHED_HASH_BY_UUID.clear();
        APPLIED_HASH.clear();
        ACTOR_SCALE_UUIDS.clear();
    }

    /** Keep only the actor caches whose ids are in {@code activeActorIds}. */
    public static void retainActorScaleCache(Set<UUID> activeActorIds) {
        // A null set keeps nothing and clears every actor cache.
        Set<UUID> keep = activeActorIds == null ? Set.of() : activeActorIds;
        // Iterate a snapshot, because clearCachedActorScales removes from the set being walked.
        for (UUID uuid : new ArrayList<>(ACTOR_SCALE_UUIDS)) {
            if (!keep.contains(uuid)) {
                clearCachedActorScales(uuid);
            }
        }
    }

    /**
     * Only emit dedupe is cleared, so the next snapshot re-emits every entity while the cached
     * scales stay.
     */
    public static void resetRecordingDedupe() {
        EMIT_HASH_BY_UUID.clear();
    }

    /** Package-private access to the cached scales. */
    static Map<String, CompoundTag> cachedScales(UUID uuid) {
        // Returns the stored map itself, not a copy.
        return uuid == null ? null : SCALES_BY_UUID.get(uuid);
    }

    /** Cached fingerprint for {@code uuid}, or the fingerprint of {@code fallback}. */
    static int cachedFingerprint(UUID uuid, Map<String, CompoundTag> fallback) {
        // Falls back to hashing the given map when nothing is cached for the uuid.
        Integer cached = uuid == null ? null : CACHED_HASH_BY_UUID.get(uuid);
        return cached != null ? cached : fingerprint(fallback);
    }

    static Integer appliedHash(Entity entity) {
        return APPLIED_HASH.get(entity);
    }

    static void markApplied(Entity entity, int hash) {
        APPLIED_HASH.put(entity, hash);
    }

    // ════════════════ Path A — live client recording ════════════════

    /**
     * Snapshot an entity's live Pehkui scales and, if they changed since the last emit,
     * submit them to the Pehkui recorder. No-op when Pehkui is absent or the entity
     * carries no non-default scale and has nothing cached.
     */
    public static void snapshotLiveAndEmit(Entity entity) {
        snapshotLiveAndEmit(entity, false);
    }

    /** Forced variant: re-emit the live Pehkui scale state even if unchanged. */
    public static void snapshotLiveAndEmitForced(Entity entity) {
        snapshotLiveAndEmit(entity, true);
    }

    private static void snapshotLiveAndEmit(Entity entity, boolean force) {
        if (entity == null) return;
        // The local viewer's own entity during an active replay context is not a participant.
        if (isReplayViewerEntity(entity)) return;
        UUID uuid = entity.getUUID();
        if (uuid == null) return;
        try {
            if (!ensureReflective()) return;
            Map<String, CompoundTag> perType = collectLiveScales(entity);
            // When every type is at its default, previously cached types are set back to the
            // default; with nothing cached, nothing is cached or emitted.
            if (perType.isEmpty()) {
                Map<String, CompoundTag> cached = SCALES_BY_UUID.get(uuid);
                if (cached == null) return;
                for (String id : cached.keySet()) {
                    CompoundTag tag = new CompoundTag();
                    tag.putFloat("base", DEFAULT_SCALE);
                    tag.putFloat("scale", DEFAULT_SCALE);
                    tag.putFloat("target", DEFAULT_SCALE);
                    perType.put(id, tag);
                }
            }
            // cacheEntityScales clears APPLIED_HASH on every call, so each snapshot lets the apply
            // pass re-evaluate all entities.
            int hash = fingerprint(perType);
            String displayName = entity.getName().getString();
            // Keep the live scales in the replay cache even if nothing is recording yet.
            cacheEntityScales(uuid, perType, displayName);
            if (!PehkuiRecorder.isRecorderActive()) return;
            Integer prev = EMIT_HASH_BY_UUID.get(uuid);
            // prev is an Integer and hash an int, so == unboxes and compares values, not identity.
            // force skips the dedupe entirely.
            if (!force && prev != null && prev == hash) return;
            // Recorded before submitting, so a submit that throws still counts as emitted until
            // the scales change.
            EMIT_HASH_BY_UUID.put(uuid, hash);
            PehkuiRecorder.submitScales(uuid, displayName, perType);
        } catch (Throwable t) {
            warnFailOnce("snapshotLiveAndEmit failed: " + t);
        }
    }

    /**
     * Walk the live ScaleRegistries and serialize every non-default ScaleData for {@code entity}
     * into {@code type-id -> CompoundTag} (types at vanilla defaults are skipped).
     */
    private static Map<String, CompoundTag> collectLiveScales(Entity entity) {
        Map<String, CompoundTag> out = new LinkedHashMap<>();
        try {
            for (Object scaleTypeEntry : scaleTypeEntries()) {
                Object id = entryKey(scaleTypeEntry);
                Object scaleType = entryValue(scaleTypeEntry);
                if (id == null || scaleType == null) continue;
                Object scaleData;
                try {
                    // A failure for one type skips only that type.
                    scaleData = SCALE_TYPE_GET_SCALE_DATA.invoke(scaleType, entity);
                } catch (Throwable ignored) {
                    continue;
                }
                if (scaleData == null) continue;
                float base = (Float) SCALE_DATA_GET_BASE_SCALE.invoke(scaleData);
                float scale = (Float) SCALE_DATA_GET_SCALE.invoke(scaleData);
                float target = (Float) SCALE_DATA_GET_TARGET_SCALE.invoke(scaleData);
                // Skip types with no effect.
                if (isNearDefault(base) && isNearDefault(scale) && isNearDefault(target)) continue;
                CompoundTag tag = (CompoundTag) SCALE_DATA_WRITE_NBT.invoke(scaleData, new CompoundTag());
                // A null or empty serialized tag is not stored.
                if (tag != null && !tag.isEmpty()) {
                    out.put(id.toString(), tag);
                }
            }
        } catch (Throwable t) {
            // Types collected before the failure are still returned.
            warnFailOnce("collectLiveScales failed: " + t);
        }
        return out;
    }

    // ════════════════ replay-side apply ════════════════

    /**
     * Push a cached scale map onto {@code entity}, for known ScaleTypes only. For each
     * known type: look up the live ScaleData and set base and scale to the cached effective
     * scale, and target to the stored target if present. {@link #isApplying()} is true
     * while this runs.
     */
    static boolean applyCachedScales(Entity entity, Map<String, CompoundTag> perType) {
        // Returns before touching APPLYING when Pehkui is absent.
        if (!ensureReflective()) return false;
        boolean appliedAny = false;
        // ThreadLocal, so isApplying is true only on the thread doing this apply. The finally
        // block always resets it to false.
        APPLYING.set(Boolean.TRUE);
        try {
            for (Map.Entry<String, CompoundTag> entry : perType.entrySet()) {
                Object id = tryParseId(entry.getKey());
                // Ids that do not parse or are not registered in this session are skipped before
                // getEntry is called.
                if (id == null || !registryContainsKey(id)) continue;
                Object scaleType = SCALE_REGISTRIES_GET_ENTRY.invoke(null, SCALE_TYPES_REGISTRY, id);
                if (scaleType == null) continue;
                CompoundTag tag = entry.getValue();
                float target = readTarget(tag);
                // NaN means neither "scale" nor "target" is present, or the stored value itself
                // was NaN.
                if (Float.isNaN(target)) continue;
                Object scaleData = SCALE_TYPE_GET_SCALE_DATA.invoke(scaleType, entity);
                if (scaleData == null) continue;

                float base = (Float) SCALE_DATA_GET_BASE_SCALE.invoke(scaleData);
                // Setters run only on a difference, so unchanged ScaleData is not written. NaN
                // never reaches here because line 287 filters it.
                if (base != target) SCALE_DATA_SET_BASE_SCALE.invoke(scaleData, target);
                float scale = (Float) SCALE_DATA_GET_SCALE.invoke(scaleData);
                if (scale != target) SCALE_DATA_SET_SCALE.invoke(scaleData, target);
                // The target is restored from its own key rather than the effective scale. For a
                // Path A tag with scale 0.5 and target 2.0, base and scale become 0.5 and target
                // becomes 2.0. Path B tags carry equal values, so all three match.
                Float storedTarget = readFloat(tag, "target");
                if (storedTarget != null) {
                    float currentTarget = (Float) SCALE_DATA_GET_TARGET_SCALE.invoke(scaleData);
                    if (currentTarget != storedTarget) {
                        SCALE_DATA_SET_TARGET_SCALE.invoke(scaleData, storedTarget);
                    }
                }
                // An exception later in the loop still returns true if an earlier type was
                // applied.
                appliedAny = true;
            }
        } catch (Throwable t) {
            warnFailOnce("applyCachedScales failed: " + t);
        } finally {
            APPLYING.set(Boolean.FALSE);
        }
        return appliedAny;
    }

    public static boolean isApplying() {
        return Boolean.TRUE.equals(APPLYING.get());
    }

    /**
     * True when {@code entity} is the {@link LocalPlayer} while a {@code ReplayContext} is
     * active, i.e. the local viewer's own entity rather than a participant.
     */
    public static boolean isReplayViewerEntity(Entity entity) {
        // A LocalPlayer outside a replay context is snapshotted like any other entity.
        return entity instanceof LocalPlayer && ReplayContext.isActive();
    }

    // ════════════════ helpers ════════════════

    /** Read the single effective scale ("scale", falling back to "target", then NaN). */
    private static float readTarget(CompoundTag tag) {
        // "scale" takes priority, then "target".
        Float scale = readFloat(tag, "scale");
        if (scale != null) return scale;
        Float target = readFloat(tag, "target");
        return target != null ? target : Float.NaN;
    }

    private static Float readFloat(CompoundTag tag, String key) {
        if (tag == null || !tag.contains(key)) return null;
        // Checked with contains first. An empty result also reads as absent.
        return tag.getFloat(key).orElse(null);
    }

    private static boolean isNearDefault(float v) {
        // With the epsilon 0.0001, 1.00005 counts as default and 1.0002 does not.
        return Math.abs(v - DEFAULT_SCALE) < SCALE_EPSILON;
    }

    /** Order-dependent fingerprint of a per-type scale map (type id, scale and target). */
    private static int fingerprint(Map<String, CompoundTag> perType) {
        // Null and empty maps both give 0.
        if (perType == null || perType.isEmpty()) return 0;
        int h = 1;
        for (Map.Entry<String, CompoundTag> e : perType.entrySet()) {
            // Order-dependent, so the same types in a different insertion order give a different
            // hash. Base is not included, so a base-only change does not alter it.
            h = 31 * h + (e.getKey() == null ? 0 : e.getKey().hashCode());
            CompoundTag tag = e.getValue();
            Float storedScale = readFloat(tag, "scale");
            Float storedTarget = readFloat(tag, "target");
            // A missing key hashes as 1.0, the same as a stored 1.0.
            float scale = storedScale != null ? storedScale : DEFAULT_SCALE;
            float target = storedTarget != null ? storedTarget : DEFAULT_SCALE;
            h = 31 * h + Float.floatToIntBits(scale);
            h = 31 * h + Float.floatToIntBits(target);
        }
        return h;
    }

    // ── reflective resolution ──

    /** True iff Pehkui is present and its registry/ScaleData methods resolved. */
    static boolean ensureReflective() {
        // Fast path without the lock. The double check inside the synchronized block keeps
        // resolution to a single thread.
        if (REFLECTIVE_INIT_DONE) return REFLECTIVE_AVAILABLE;
        synchronized (PehkuiScaleSync.class) {
            if (REFLECTIVE_INIT_DONE) return REFLECTIVE_AVAILABLE;
            try {
                Class<?> registriesCls = Class.forName("virtuoel.pehkui.api.ScaleRegistries");
                SCALE_TYPES_REGISTRY = registriesCls.getField("SCALE_TYPES").get(null);
                // A null field counts as Pehkui missing.
                if (SCALE_TYPES_REGISTRY == null) throw new NoSuchFieldException("ScaleRegistries.SCALE_TYPES was null");
                Class<?> registryCls = SCALE_TYPES_REGISTRY.getClass();
                // These handles are used only when the registry is not a java.util.Map. Map
                // registries are called directly.
                SCALE_REGISTRY_ENTRY_SET = registryCls.getMethod("entrySet");
                SCALE_REGISTRY_CONTAINS_KEY = registryCls.getMethod("containsKey", Object.class);

                Class<?> scaleTypeCls = Class.forName("virtuoel.pehkui.api.ScaleType");
                Class<?> scaleDataCls = Class.forName("virtuoel.pehkui.api.ScaleData");

                // Pick the two-argument ScaleRegistries.getEntry overload.
                for (Method m : registriesCls.getMethods()) {
                    if ("getEntry".equals(m.getName()) && m.getParameterCount() == 2) {
                        SCALE_REGISTRIES_GET_ENTRY = m;
                    }
                }
                if (SCALE_REGISTRIES_GET_ENTRY == null) throw new NoSuchMethodException("ScaleRegistries.getEntry not found");

                SCALE_TYPE_GET_SCALE_DATA = scaleTypeCls.getMethod("getScaleData", Entity.class);
                SCALE_DATA_GET_BASE_SCALE = scaleDataCls.getMethod("getBaseScale");
                SCALE_DATA_GET_SCALE = scaleDataCls.getMethod("getScale");
                SCALE_DATA_GET_TARGET_SCALE = scaleDataCls.getMethod("getTargetScale");
                SCALE_DATA_SET_BASE_SCALE = scaleDataCls.getMethod("setBaseScale", float.class);
                SCALE_DATA_SET_SCALE = scaleDataCls.getMethod("setScale", float.class);
                SCALE_DATA_SET_TARGET_SCALE = scaleDataCls.getMethod("setTargetScale", float.class);
                SCALE_DATA_WRITE_NBT = scaleDataCls.getMethod("writeNbt", CompoundTag.class);

                // Set only after every handle resolved. A partial failure can leave some fields
                // assigned, but callers go through ensureReflective first and get false.
                REFLECTIVE_AVAILABLE = true;
            } catch (Throwable t) {
                warnPehkuiMissingOnce("Pehkui reflective resolution failed: " + t);
                REFLECTIVE_AVAILABLE = false;
            }
            // Written after REFLECTIVE_AVAILABLE, so a thread that sees REFLECTIVE_INIT_DONE true
            // through the volatile read also sees the final availability. Resolution runs once,
            // and a failure is never retried.
            REFLECTIVE_INIT_DONE = true;
            return REFLECTIVE_AVAILABLE;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Iterable<Object> scaleTypeEntries() throws ReflectiveOperationException {
        if (SCALE_TYPES_REGISTRY instanceof Map<?, ?> registry) {
            return (Iterable<Object>) (Iterable) registry.entrySet();
        }
        return (Iterable<Object>) SCALE_REGISTRY_ENTRY_SET.invoke(SCALE_TYPES_REGISTRY);
    }

    /**
     * A non-entry element throws here, which ends the walk in collectLiveScales.
     */
    private static Object entryKey(Object entry) {
        return ((Map.Entry<?, ?>) entry).getKey();
    }

    private static Object entryValue(Object entry) {
        return ((Map.Entry<?, ?>) entry).getValue();
    }

    private static boolean registryContainsKey(Object id) {
        try {
            if (SCALE_TYPES_REGISTRY instanceof Map<?, ?> registry) {
                return registry.containsKey(id);
            }
            // Boolean.TRUE.equals treats a null return as false.
            return Boolean.TRUE.equals(SCALE_REGISTRY_CONTAINS_KEY.invoke(SCALE_TYPES_REGISTRY, id));
        } catch (Throwable t) {
            // Any failure counts as an unknown type.
            return false;
        }
    }

    private static Object tryParseId(String id) {
        if (id == null) return null;
        return Identifier.tryParse(id);
    }

    private static void warnPehkuiMissingOnce(String msg) {
        if (!LOGGED_PEHKUI_MISSING) {
            // Logged at info level, since Pehkui being absent is an expected setup.
            FlashReplay.LOGGER.info("[Flash Replay] Pehkui scale compat: {}", msg);
            LOGGED_PEHKUI_MISSING = true;
        }
    }

    private static void warnFailOnce(String msg) {
        if (!LOGGED_FAIL) {
            FlashReplay.LOGGER.warn("[Flash Replay] Pehkui scale compat: {}", msg);
            LOGGED_FAIL = true;
        }
    }
}
