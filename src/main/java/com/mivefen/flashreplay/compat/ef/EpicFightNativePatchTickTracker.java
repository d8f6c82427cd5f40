/*
 * Tracks which tick each Epic Fight patch object last ran, keyed by the patch, so that the native
 * preTick marker and the forced RemotePlayer tick don't both drive a patch in the same entity
 * tick. Keys are held weakly, so an entry drops once its patch is collected. Both mark methods
 * store the same stamp.
 */
package com.mivefen.flashreplay.compat.ef;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class EpicFightNativePatchTickTracker {
    private static final Map<Object, TickStamp> PATCH_TICKS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private EpicFightNativePatchTickTracker() {
    }

    public static void markNativeTick(Object patch, int entityId, int entityTick) {
        markTick(patch, entityId, entityTick);
    }

    public static void markForcedTick(Object patch, int entityId, int entityTick) {
        markTick(patch, entityId, entityTick);
    }

    public static boolean shouldForceTick(Object patch, int entityId, int entityTick) {
        if (patch == null) {
            return false;
        }
        return shouldForceTickPresentPatch(patch, entityId, entityTick);
    }

    private static boolean shouldForceTickPresentPatch(Object patch, int entityId, int entityTick) {
        TickStamp stamp = PATCH_TICKS.get(patch);
        // A tick is forced unless the stored stamp matches both values. For example, with stamp
        // (42, 100), a call with (42, 100) returns false, and (42, 101) or (7, 100) returns true.
        return stamp == null || stamp.entityId != entityId || stamp.entityTick != entityTick;
    }

    static void clearForTests() {
        PATCH_TICKS.clear();
    }

    private static void markTick(Object patch, int entityId, int entityTick) {
        if (patch == null) {
            return;
        }
        // Overwrites any earlier stamp, so only the latest tick per patch is kept.
        PATCH_TICKS.put(patch, new TickStamp(entityId, entityTick));
    }

    private record TickStamp(int entityId, int entityTick) {
    }
}
