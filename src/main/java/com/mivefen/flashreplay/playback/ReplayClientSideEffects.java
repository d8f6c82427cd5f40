package com.mivefen.flashreplay.playback;

import com.mivefen.flashreplay.FlashReplay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InterpolationHandler;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side handlers for replay packets. Each action does nothing unless a replay is active at
 * the moment it runs.
 */
public final class ReplayClientSideEffects {

    private ReplayClientSideEffects() {
    }

    public static void forceClientTickAsync() {
        runOnClientThread(() -> {
            // This is checked inside the task because the replay may end between queueing and
            // running.
            if (!FlashReplay.isInReplay()) return;
            Minecraft.getInstance().tick();
        });
    }

    public static void clearParticlesAsync() {
        runOnClientThread(() -> {
            if (!FlashReplay.isInReplay()) return;
            Minecraft.getInstance().particleEngine.clearParticles();
        });
    }

    public static void clearEntitiesAsync() {
        runOnClientThread(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (!FlashReplay.isInReplay() || mc.level == null) return;
            for (Entity entity : mc.level.entitiesForRendering()) {
                // Players, including the local player, are kept. Only other entities are
                // discarded.
                if (entity == null || entity instanceof Player) continue;
                try {
                    entity.discard();
                } catch (Throwable t) {
                    // Keep sweeping the remaining entities even if one discard fails.
                    FlashReplay.LOGGER.warn(
                            "ReplayClearEntities: discard of entity id={} threw; continuing.",
                            entity.getId(), t);
                }
            }
        });
    }

    public static void instantlyLerpAsync() {
        runOnClientThread(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (!FlashReplay.isInReplay() || mc.level == null) return;
            for (Entity entity : mc.level.entitiesForRendering()) {
                // Living entities other than the local player jump to their interpolation target
                // and drop the rest of the interpolation.
                if (entity instanceof LivingEntity && !entity.isRemoved() && !(entity instanceof LocalPlayer)) {
                    InterpolationHandler interp = entity.getInterpolation();
                    entity.snapTo(interp.position(), interp.yRot(), interp.xRot());
                    interp.cancel();
                }
                // This applies to every entity, so rendering does not blend from the previous
                // position.
                entity.setOldPosAndRot();
            }
        });
    }

    private static void runOnClientThread(Runnable action) {
        Minecraft mc = Minecraft.getInstance();
        // The action runs inline on the client thread and is queued onto it otherwise.
        if (mc.isSameThread()) {
            action.run();
        } else {
            mc.execute(action);
        }
    }
}
