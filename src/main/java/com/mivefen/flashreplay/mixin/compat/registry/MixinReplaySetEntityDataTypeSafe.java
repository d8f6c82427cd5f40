/*
 * Wraps the entity-data step of the replay packet handler. Instead of assigning the whole list of
 * DataValues in one call, it assigns them one at a time, so a value that throws is skipped and the
 * rest still apply. A static counter and a first-log flag limit logging to one detailed warning
 * plus a periodic total.
 */
package com.mivefen.flashreplay.mixin.compat.registry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Redirects each SynchedEntityData.assignValues call, applies the values one by
 * one and skips those that throw (e.g. IllegalStateException for stale field ids).
 */
@Mixin(targets = "com.mivefen.flashreplay.playback.ReplayGamePacketHandlerEntity",
        remap = false)
public abstract class MixinReplaySetEntityDataTypeSafe {

    private static final org.slf4j.Logger LOG =
            org.slf4j.LoggerFactory.getLogger("flashreplay/entitydata-typesafe");
    private static final java.util.concurrent.atomic.AtomicInteger SKIPPED_TOTAL =
            new java.util.concurrent.atomic.AtomicInteger(0);
    /**
     * Shared by both catch branches, so whichever kind of failure happens first gets the single
     * detailed log.
     */
    private static volatile boolean LOGGED_FIRST = false;

    @Redirect(
            method = "handleSetEntityData",
            at = @At(value = "INVOKE",
                     target = "Lnet/minecraft/network/syncher/SynchedEntityData;"
                             + "assignValues(Ljava/util/List;)V")
    )
    private static void flashReplay$safeAssignValues(
            net.minecraft.network.syncher.SynchedEntityData data,
            java.util.List<net.minecraft.network.syncher.SynchedEntityData.DataValue<?>> values) {
        // A null or empty list is a no-op, and assignValues is never called with it.
        if (values == null || values.isEmpty()) return;
        for (net.minecraft.network.syncher.SynchedEntityData.DataValue<?> v : values) {
            try {
                // Apply one value at a time so a bad field only skips itself.
                data.assignValues(java.util.List.of(v));
            } catch (IllegalStateException e) {
                // Only IllegalStateException is counted. After the first detailed warning, a total
                // is logged at every 100th skip, such as 100 and 200.
                int n = SKIPPED_TOTAL.incrementAndGet();
                if (!LOGGED_FIRST) {
                    LOG.warn("Skipping stale entity-data field from replay "
                            + "(likely entity-ID reuse): {}. Subsequent occurrences "
                            + "will be counted but not logged.", e.getMessage());
                    LOGGED_FIRST = true;
                } else if (n % 100 == 0) {
                    LOG.warn("Skipped {} stale entity-data fields total", n);
                }
            } catch (Throwable t) {
                if (!LOGGED_FIRST) {
                    LOG.warn("Unexpected error applying entity-data field; skipping", t);
                    LOGGED_FIRST = true;
                }
            }
        }
    }
}
