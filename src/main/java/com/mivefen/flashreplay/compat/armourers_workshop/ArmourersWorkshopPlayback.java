package com.mivefen.flashreplay.compat.armourers_workshop;

import com.mivefen.flashreplay.FlashReplay;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;

/**
 * Playback hook: applies a cached wardrobe to an entity's AW wardrobe during replay playback
 * or export.
 */
public final class ArmourersWorkshopPlayback {

    private ArmourersWorkshopPlayback() {}

    /**
     * Shared by all entities. Only the first failure in the process is logged and later ones stay
     * silent.
     */
    private static volatile boolean LOGGED_FAIL = false;

    /**
     * Looks up the cached wardrobe for the given entity and applies it via
     * {@link ArmourersWorkshopWardrobe#deserializeWardrobe}, then rebakes the render data.
     * No-op outside replay/export, if the cache has no entry, if the wardrobe was already
     * applied for this exact fingerprint, or if reflection is unavailable. The first failure
     * is logged once.
     */
    public static void maybeApplyCachedWardrobe(Entity e) {
        // Outside replay and export this never touches entity wardrobes.
        if (!FlashReplay.isInReplay() && !FlashReplay.isExporting()) return;
        if (e == null) return;
        UUID uuid = e.getUUID();
        if (uuid == null) return;

        // Two-tier lookup: prefer the cache entry keyed by the entity's own UUID. If that misses
        // AND this entity is the replay viewer, fall back to the viewer's fallback wardrobe UUID.
        CompoundTag tag = ArmourersWorkshopWardrobe.cachedWardrobe(uuid);
        UUID sourceUuid = uuid;
        if (tag == null && ArmourersWorkshopWardrobe.isReplayViewerEntity(e)) {
            UUID fallback = ArmourersWorkshopWardrobe.replayViewerFallbackWardrobeUuid();
            if (fallback != null) {
                tag = ArmourersWorkshopWardrobe.cachedWardrobe(fallback);
                sourceUuid = fallback;
            }
        }

        if (tag == null) return;
        // Fingerprinted against the UUID the tag came from, so a viewer on the fallback entry is
        // compared against the fallback's fingerprint.
        int tagHash = ArmourersWorkshopWardrobe.cachedFingerprint(sourceUuid, tag);
        Integer lastApplied = ArmourersWorkshopWardrobe.appliedHash(e);
        // Skips re-applying an unchanged wardrobe on every call. The hash is stored only after a
        // successful apply, so a failed attempt is retried on a later call.
        if (lastApplied != null && lastApplied == tagHash) return;

        try {
            if (!ArmourersWorkshopWardrobe.ensureReflective())
                return;
            Object wardrobe = ArmourersWorkshopWardrobe.wardrobeOf(e);
            if (wardrobe == null)
                return;
            ArmourersWorkshopWardrobe.deserializeWardrobe(wardrobe, tag, e);
            // Rebuild the render data from the applied wardrobe.
            ArmourersWorkshopWardrobe.rebakeRenderData(e);
            // Reached only after both deserialize and rebake succeed.
            ArmourersWorkshopWardrobe.markApplied(e, tagHash);
        } catch (Throwable t) {
            if (!LOGGED_FAIL) {
                FlashReplay.LOGGER.warn("[Flash Replay] Failed to apply cached AW wardrobe for {}: {}", uuid, t.toString());
                LOGGED_FAIL = true;
            }
        }
    }

}
