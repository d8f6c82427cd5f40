package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;

import net.minecraft.world.entity.Entity;

/**
 * Removes replayed entities without letting one failing removal stop the packet being applied.
 */
final class ReplayEntityTeardown {
    private ReplayEntityTeardown() {
    }

    static void discardSafely(Entity entity) {
        try {
            entity.discard();
        } catch (Throwable t) {
            FlashReplay.LOGGER.warn("[Flash Replay] Failed to discard replay entity {}", entity.getId(), t);
        }
    }
}
