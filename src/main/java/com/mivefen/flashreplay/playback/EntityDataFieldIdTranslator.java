package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

/**
 * Realigns the synced-entity-data field ids of a replay packet to the live entity's field layout,
 * without touching any entity field.
 *
 * Entries whose recorded (id, type) already fits the live layout stay as they are; the others are
 * shifted by one per-entity-type offset (the own-block delta) when exactly one such offset explains
 * them.
 */
public final class EntityDataFieldIdTranslator {
    private EntityDataFieldIdTranslator() {}

    /**
     * Sentinel for "no single offset fits". Callers then pass the packet through unchanged. It is
     * cached like any real delta, so that entity type stays untranslated until the cache is
     * cleared.
     */
    public static final int NO_DELTA = Integer.MIN_VALUE;

    /**
     * Marker in a recorded entity-data layout (and in the live type array) for a field id that has no
     * known synced type. Such a slot is skipped when solving the own-block delta.
     */
    public static final int NO_TYPE = -1;

    // Recorded layouts per entity type: field id → serializer id (NO_TYPE where absent). An empty map
    // means no recorded layout is available and deltas are inferred from packets. Volatile so a
    // replacement through setRecordedLayouts()/reset() is visible to other threads.
    private static volatile Map<Identifier, int[]> recordedLayouts = Map.of();

    // Cached own-block delta per entity type, from the recorded layout if present, otherwise from the
    // first unaligned packet. Cleared on setRecordedLayouts() and reset().
    private static final Map<Identifier, Integer> DELTA_BY_TYPE = new ConcurrentHashMap<>();

    // Entity types that have already emitted the one-line alignment diagnostic.
    private static final Set<Identifier> DIAG_LOGGED = ConcurrentHashMap.newKeySet();

    public static void setRecordedLayouts(Map<Identifier, int[]> layouts) {
        // A null argument becomes an empty map, so later lookups never need a null check.
        recordedLayouts = layouts != null ? layouts : Map.of();
        // Cached deltas may have been inferred from packets before these layouts existed, so they
        // are dropped. DIAG_LOGGED is kept, and reset() is what re-enables diagnostics.
        DELTA_BY_TYPE.clear();
        FlashReplay.LOGGER.info(
                "[Flash Replay] Entity-data layout sidecar loaded: {} entity types {} (replays recorded before this feature have none — modded entity-data then degrades to the per-field skip guard)",
                recordedLayouts.size(),
                recordedLayouts.isEmpty() ? "(NONE — no faithful entity-data realignment for this replay)" : "available");
    }

    public static void reset() {
        recordedLayouts = Map.of();
        DELTA_BY_TYPE.clear();
        DIAG_LOGGED.clear();
    }

    /**
     * Returns the packet's entity-data items with their ids realigned for {@code data}'s entity, or the
     * packet's list unchanged when there is nothing to do. The same list is returned whenever every entry
     * already fits the live layout; an item is never invented or dropped.
     */
    public static List<SynchedEntityData.DataValue<?>> translate(SynchedEntityData data,
                                                                 List<SynchedEntityData.DataValue<?>> recorded) {
        return translate(entityOf(data), recorded);
    }

    // Reflectively resolved (once, cached) private owning-entity field of SynchedEntityData. Null on any
    // failure → translate() passes the packet through unchanged.
    private static volatile Field synchedEntityDataEntityField;

    /**
     * Any failure, including a missing or renamed field, yields null. translate(Entity, ...) then
     * returns the packet unchanged.
     */
    private static Entity entityOf(SynchedEntityData data) {
        if (data == null) return null;
        try {
            Field f = synchedEntityDataEntityField;
            if (f == null) {
                f = SynchedEntityData.class.getDeclaredField("entity");
                f.setAccessible(true);
                // Two threads may both resolve the field at once. Both get the same Field, so the
                // later write does no harm.
                synchedEntityDataEntityField = f;
            }
            Object holder = f.get(data);
            return holder instanceof Entity e ? e : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Entity-based entry: returns the packet's items realigned to the live entity's field layout, or
     * {@code recorded} unchanged when there is nothing to do or anything fails.
     */
    public static List<SynchedEntityData.DataValue<?>> translate(Entity entity,
                                                                 List<SynchedEntityData.DataValue<?>> recorded) {
        // Null and empty lists are returned as the same reference, not copied.
        if (entity == null || recorded == null || recorded.isEmpty()) return recorded;
        try {
            SynchedEntityData.DataItem<?>[] items = entity.getEntityData().itemsById;
            if (items == null || items.length == 0) return recorded;

            int[] liveTypes = liveTypeArray(items);

            // One-time diagnostic per non-vanilla entity type: packet ids/types, whether they align, and
            // recorded vs live types for field ids 16..22.
            Identifier diagType = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
            // Only non-"minecraft" namespaces are logged. The contains() check avoids the string
            // building below once a type has been logged.
            boolean diagOn = diagType != null && !"minecraft".equals(diagType.getNamespace())
                    && !DIAG_LOGGED.contains(diagType);
            boolean aligned = true; // tracked via the same all(matches) predicate the translation logic uses
            for (int i = 0; i < recorded.size(); i++) {
                if (!matches(liveTypes, recorded.get(i).id(), serType(recorded.get(i)))) {
                    aligned = false;
                    break;
                }
            }
            // add() returns false if another thread logged this type first, so each type logs
            // exactly one line.
            if (diagOn && DIAG_LOGGED.add(diagType)) {
                int[] pid = new int[recorded.size()];
                int[] ptype = new int[recorded.size()];
                for (int i = 0; i < recorded.size(); i++) {
                    pid[i] = recorded.get(i).id();
                    ptype[i] = serType(recorded.get(i));
                }
                int[] recLayout = recordedLayouts.get(diagType);
                StringBuilder pkt = new StringBuilder();
                for (int i = 0; i < pid.length; i++) pkt.append(pid[i]).append('=').append(ptype[i]).append(' ');
                StringBuilder cmp = new StringBuilder();
                // Fixed window of field ids 16..22. "?" marks an id past the end of either array.
                for (int id = 16; id <= 22; id++) {
                    cmp.append(id).append(":rec").append(recLayout != null && id < recLayout.length ? recLayout[id] : "?")
                            .append("/live").append(id < liveTypes.length ? liveTypes[id] : "?").append(' ');
                }
                FlashReplay.LOGGER.info(
                        "[Flash Replay] entity-data DIAG {}: sidecar={} aligned={} pkt[{}] cmp[{}]",
                        diagType, recLayout != null, aligned, pkt.toString().trim(), cmp.toString().trim());
            }

            // Fast path: the caller gets back the identical list instance.
            if (aligned) return recorded;

            int[] recordedIds = new int[recorded.size()];
            int[] recordedTypes = new int[recorded.size()];
            for (int i = 0; i < recorded.size(); i++) {
                recordedIds[i] = recorded.get(i).id();
                recordedTypes[i] = serType(recorded.get(i));
            }
            int delta = deltaForType(diagType, liveTypes, recordedIds, recordedTypes);
            // NO_DELTA covers both zero and several valid offsets.
            if (delta == NO_DELTA) return recorded; // ambiguous → never guess
            List<SynchedEntityData.DataValue<?>> out = new ArrayList<>(recorded.size());
            for (int i = 0; i < recorded.size(); i++) {
                SynchedEntityData.DataValue<?> v = recorded.get(i);
                int t = translatedId(recordedIds[i], recordedTypes[i], delta, liveTypes);
                // Unmoved entries keep their original DataValue object, and only shifted ones are
                // rebuilt. Output size and order always equal the input's.
                out.add(t == recordedIds[i] ? v : reId(v, t));
            }
            return out;
        } catch (Throwable t) {
            // Any throwable, including a reflection or registry failure, falls back to the
            // recorded list.
            return recorded; // NEVER break playback
        }
    }

    /**
     * Resolves (and caches per entity type) the own-block field-id delta. The recorded layout is used
     * when one exists for the type; otherwise the delta is inferred from this packet alone. Ambiguous
     * cases yield NO_DELTA.
     */
    private static int deltaForType(Identifier type, int[] liveTypes,
                                    int[] recordedIds, int[] recordedTypes) {
        // With a null type nothing is cached, and the delta is solved again for every packet.
        Integer cached = (type != null) ? DELTA_BY_TYPE.get(type) : null;
        if (cached != null) return cached;
        int delta;
        // The recorded layout covers every field of the type, not only the ones this packet
        // carries, so it is preferred.
        int[] rec = (type != null) ? recordedLayouts.get(type) : null;
        if (rec != null) {
            // Solve against every field id the recorded layout defines.
            int n = 0;
            for (int t : rec) if (t != NO_TYPE) n++;
            int[] ids = new int[n];
            int[] typs = new int[n];
            int k = 0;
            for (int id = 0; id < rec.length; id++) {
                if (rec[id] != NO_TYPE) { ids[k] = id; typs[k] = rec[id]; k++; }
            }
            delta = computeOwnBlockDelta(ids, typs, liveTypes);
        } else {
            // No recorded layout for this type: infer from the packet's own entries.
            delta = computeOwnBlockDelta(recordedIds, recordedTypes, liveTypes);
        }
        // The first result is cached, even NO_DELTA or 0. A packet-inferred delta therefore fixes
        // the type's behaviour until setRecordedLayouts() or reset().
        if (type != null) DELTA_BY_TYPE.put(type, delta);
        if (delta != NO_DELTA && delta != 0) {
            FlashReplay.LOGGER.info(
                    "[Flash Replay] Entity-data field-id translation for {}: own-block delta={} ({})",
                    type, delta, rec != null ? "from layout sidecar" : "from packet (best-effort)");
        }
        return delta;
    }

    /** True when every recorded entry already aligns with the live item layout (pure identity). */
    public static boolean allAligned(int[] recordedIds, int[] recordedTypes, int[] liveTypes) {
        for (int i = 0; i < recordedIds.length; i++) {
            if (!matches(liveTypes, recordedIds[i], recordedTypes[i])) return false;
        }
        return true;
    }

    /**
     * Finds the single signed offset (liveId - recordedId) that moves the mismatching entries onto the
     * live layout.
     *
     * <p>Returns 0 when every entry already matches. Otherwise the first mismatching entry is the anchor:
     * each live id with the anchor's type gives a candidate offset, which is valid when every entry
     * matches either at its own id or at its id shifted by the candidate. A unique valid offset is
     * returned; none or several yield NO_DELTA.
     */
    public static int computeOwnBlockDelta(int[] recordedIds, int[] recordedTypes, int[] liveTypes) {
        // Example: entry (id 17, type 3), and live type 3 sits only at id 19. The candidate is 19
        // - 17 = 2, and it is returned if every other entry fits in place or at id+2. If type 3
        // also sat at 25 and offset 8 validated too, the result is NO_DELTA.
        int pivotId = NO_DELTA;
        int pivotType = -1;
        boolean anyMismatch = false;
        for (int i = 0; i < recordedIds.length; i++) {
            if (!matches(liveTypes, recordedIds[i], recordedTypes[i])) {
                anyMismatch = true;
                pivotId = recordedIds[i];
                pivotType = recordedTypes[i];
                break;
            }
        }
        if (!anyMismatch) return 0;

        Set<Integer> validDeltas = new HashSet<>();
        // Candidates come only from live ids holding the pivot's type, and they may be negative.
        for (int liveId = 0; liveId < liveTypes.length; liveId++) {
            if (liveTypes[liveId] != pivotType) continue;
            int candidate = liveId - pivotId;
            boolean validatesAll = true;
            for (int i = 0; i < recordedIds.length; i++) {
                if (matches(liveTypes, recordedIds[i], recordedTypes[i])
                        || matches(liveTypes, recordedIds[i] + candidate, recordedTypes[i])) continue;
                validatesAll = false;
                break;
            }
            if (validatesAll) validDeltas.add(candidate);
        }
        // An empty set (no candidate) or several candidates both give NO_DELTA.
        return validDeltas.size() == 1 ? validDeltas.iterator().next() : NO_DELTA;
    }

    /**
     * Per-item final id: the recorded id unless that recorded (id,type) already fits the live layout at its
     * own id (then it stays), otherwise recorded id + delta (the own-block shift). Never invents or moves an
     * item that has a consistent home.
     */
    public static int translatedId(int recordedId, int recordedType, int delta, int[] liveTypes) {
        // An in-place fit wins even when the shifted id would also fit.
        if (matches(liveTypes, recordedId, recordedType)) return recordedId;
        int shifted = recordedId + delta;
        if (matches(liveTypes, shifted, recordedType)) return shifted;
        return recordedId; // no consistent home — keep as recorded
    }

    private static boolean matches(int[] liveTypes, int id, int type) {
        // The bounds check also rejects negative shifted ids and ids beyond the live array.
        return id >= 0 && id < liveTypes.length && liveTypes[id] == type;
    }

    private static int[] liveTypeArray(SynchedEntityData.DataItem<?>[] items) {
        int[] types = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            SynchedEntityData.DataItem<?> item = items[i];
            if (item == null) { types[i] = NO_TYPE; continue; }
            try {
                types[i] = EntityDataSerializers.getSerializedId(item.getAccessor().serializer());
            } catch (Throwable t) {
                types[i] = NO_TYPE;
            }
        }
        return types;
    }

    private static int serType(SynchedEntityData.DataValue<?> v) {
        try { return EntityDataSerializers.getSerializedId(v.serializer()); } catch (Throwable t) { return NO_TYPE; }
    }

    private static <T> SynchedEntityData.DataValue<T> reId(SynchedEntityData.DataValue<T> v, int newId) {
        // Serializer and value are taken from v, so the rebuilt entry keeps type T. Only the id
        // changes.
        return new SynchedEntityData.DataValue<>(newId, v.serializer(), v.value());
    }
}
