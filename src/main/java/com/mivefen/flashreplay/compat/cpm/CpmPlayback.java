package com.mivefen.flashreplay.compat.cpm;

import com.mivefen.flashreplay.FlashReplay;
import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Replay playback of recorded CPM avatar state.
 *
 * <p>Holds no per-tick state of its own — the recorded per-UUID avatar bytes are
 * read from the {@link CpmAvatarStore} cache. This class simply re-applies each
 * cached recorded avatar to the replay entity's CPM runtime profile.</p>
 *
 * <p><b>Degrade, never crash.</b> The apply is wrapped in a {@code catch
 * (Throwable)}: a failure leaves the avatar as it is rather than aborting
 * playback.</p>
 */
public final class CpmPlayback {

    /** One-shot latch so a systemic failure logs once, not per player/frame. */
    private static volatile boolean LOGGED_FAIL = false;

    private CpmPlayback() {}

    /**
     * Re-apply the recorded CPM avatar for a playback player entity to its CPM
     * runtime profile. Resolves the recorded per-UUID bytes from
     * {@link CpmAvatarStore} and pushes them onto the entity's profile. A player
     * with no recorded model resolves to the vanilla baseline
     * ({@link CpmAvatarResolution}) and its model is left untouched. Never throws.
     */
    public static void applyToEntity(Entity entity) {
        // Non-player entities are ignored.
        if (!(entity instanceof Player player)) {
            return;
        }
        if (!CpmRuntimeAdapter.isAvailable()) {
            return;
        }
        UUID uuid = player.getUUID();
        if (uuid == null) {
            return;
        }
        byte[] model = CpmAvatarStore.cachedModel(uuid);
        byte[] gesture = CpmAvatarStore.cachedGesture(uuid);
        // If nothing is cached for this UUID, the entity is left untouched and the profile lookup
        // is skipped.
        if ((model == null || model.length == 0)
                && (gesture == null || gesture.length == 0)) {
            return;
        }
        try {
            GameProfile profile = CpmRuntimeAdapter.profileOf(player);
            if (profile == null) {
                return;
            }
            // A null model resolves to the vanilla baseline, so only the gesture is applied; a
            // cached gesture alone is enough to reach here. Cached models came through
            // decodeAvatar, which caps each section at MAX_BYTES, so rebuilding a blob here stays
            // within the cap.
            CpmAvatarResolution resolution = CpmAvatarResolution.resolve(
                    model == null ? null : new CpmAvatarStateBlob(model));
            if (resolution.shouldApplyCpm()) {
                CpmRuntimeAdapter.applyModelBytes(profile, resolution.blob().copyPayload());
            }
            // The gesture is applied independently of the model resolution above.
            if (gesture != null && gesture.length > 0) {
                CpmRuntimeAdapter.applyGestureBytes(profile, gesture);
            }
        } catch (Throwable t) {
            // This latch logs only the first failure. Later failures, for any player, are
            // swallowed without a log line.
            if (!LOGGED_FAIL) {
                LOGGED_FAIL = true;
                FlashReplay.LOGGER.warn(
                        "[Flash Replay] Failed to apply recorded CPM avatar for {}: {}",
                        uuid, t.toString());
            }
        }
    }
}
