package com.mivefen.flashreplay.compat.pehkui;

import com.mivefen.flashreplay.FlashReplay;

import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Applies recorded Pehkui scales from the {@link PehkuiScaleSync} cache
 * to a live {@link Entity}, and marks the applied fingerprint.
 */
public final class PehkuiPlayback {

    private PehkuiPlayback() {}

    /** Set once a failure has been logged, so repeated failures don't
     * spam the log. */
    private static volatile boolean LOGGED_FAIL = false;

    /**
     * Apply the cached scales for one client-world entity.
     *
     * <p>No recorded cache entry = leave the entity alone.</p>
     */
    public static void applyToEntity(Entity entity) {
        if (entity == null) return;
        // Returns while the sync is already applying scales, so this call never nests inside an
        // apply.
        if (PehkuiScaleSync.isApplying()) return;
        final UUID uuid = entity.getUUID();
        if (uuid == null) return;
        final Map<String, CompoundTag> perType = PehkuiScaleSync.cachedScales(uuid);
        if (perType == null || perType.isEmpty()) return;
        try {
            final boolean applied = PehkuiScaleSync.applyCachedScales(entity, perType);
            // The applied fingerprint is recorded only when the apply reports success.
            if (applied) {
                final int hash = PehkuiScaleSync.cachedFingerprint(
                        uuid, perType);
                PehkuiScaleSync.markApplied(entity, hash);
            }
        } catch (Throwable t) {
            // Never reset, so only the first failure in the process is logged.
            if (!LOGGED_FAIL) {
                FlashReplay.LOGGER.warn("[Flash Replay] Failed to apply recorded Pehkui scale for {}: {}",
                        uuid, t.toString());
                LOGGED_FAIL = true;
            }
        }
    }
}
