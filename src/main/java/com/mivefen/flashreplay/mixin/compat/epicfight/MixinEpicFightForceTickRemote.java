/*
 * After each RemotePlayer tick during an active replay, finds the player's Epic Fight
 * LivingEntityPatch by reflection and drives it by hand. It skips this when
 * EpicFightNativePatchTickTracker shows the patch already ticked for this entity id and tick
 * count. That stamp is set after the native preTick or after an earlier forced tick. Reflected
 * members are resolved on first use, cached in volatile statics and reused. Every failure is
 * swallowed, so the vanilla tick is never disturbed.
 */
package com.mivefen.flashreplay.mixin.compat.epicfight;

import com.mivefen.flashreplay.compat.ef.EpicFightNativePatchTickTracker;
import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@IfModLoaded("epicfight")
@Mixin(RemotePlayer.class)
public abstract class MixinEpicFightForceTickRemote {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/ef-force");
    /**
     * Counts forced ticks only to throttle logging.
     */
    private static final AtomicInteger TICK_COUNT = new AtomicInteger(0);

    private static volatile Method getEntityPatch;
    private static volatile Class<?> livingEntityPatch;
    private static volatile Method postTickClient;
    private static volatile Method updateMotion;
    private static volatile Field animatorField;
    private static volatile Method animatorTick;

    @Inject(method = "tick", at = @At("RETURN"), require = 0)
    private void flashReplay$forceTickEpicFightPatch(CallbackInfo ci) {
        if (!ReplayContext.isActive()) return;
        try {
            Entity remotePlayer = (Entity) (Object) this;
            // Returns null when the entity has no patch or lookup fails, and then nothing is done.
            Object patch = getPatch(remotePlayer);
            if (patch == null) return;
            if (!EpicFightNativePatchTickTracker.shouldForceTick(patch, remotePlayer.getId(), remotePlayer.tickCount)) {
                return;
            }
            tickPatch(patch);
            // The stamp is written only after tickPatch returns. An exception skips both the stamp
            // and the count.
            EpicFightNativePatchTickTracker.markForcedTick(patch, remotePlayer.getId(), remotePlayer.tickCount);
            int count = TICK_COUNT.incrementAndGet();
            // Logs at n = 1, 500, 1000 and so on.
            if (count == 1 || count % 500 == 0) {
                LOG.info("force-tick: ticked Epic Fight patch for RemotePlayer (n={})", count);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Advances the patch: it calls the animator's tick() when an animator field value exists,
     * otherwise updateMotion(false). After either branch it calls postTickClient(). Each Method is
     * cached from the runtime class of the first object it is resolved on.
     */
    private void tickPatch(Object patch) throws Exception {
        Object animator = getAnimator(patch);
        if (animator != null) {
            Method tick = animatorTick;
            if (tick == null) {
                tick = animator.getClass().getMethod("tick");
                animatorTick = tick;
            }
            tick.invoke(animator);
        } else {
            Method update = updateMotion;
            if (update == null) {
                update = patch.getClass().getMethod("updateMotion", boolean.class);
                updateMotion = update;
            }
            update.invoke(patch, false);
        }
        Method post = postTickClient;
        if (post == null) {
            post = patch.getClass().getMethod("postTickClient");
            postTickClient = post;
        }
        post.invoke(patch);
    }

    private Object getAnimator(Object patch) {
        try {
            Field field = animatorField;
            if (field == null) {
                Class<?> livingPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
                // getDeclaredField looks only on LivingEntityPatch itself. setAccessible is needed
                // for a non-public field. Any failure returns null, which sends tickPatch down the
                // updateMotion path.
                field = livingPatch.getDeclaredField("animator");
                field.setAccessible(true);
                animatorField = field;
            }
            return field.get(patch);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private Object getPatch(Object self) {
        try {
            Method method = getEntityPatch;
            Class<?> livingPatch = livingEntityPatch;
            if (method == null || livingPatch == null) {
                Class<?> caps = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
                livingPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
                // Passing LivingEntityPatch.class asks Epic Fight for a patch of that type. The
                // result is handled reflectively as any object with orElse.
                method = caps.getMethod("getUnparameterizedEntityPatch", Entity.class, Class.class);
                getEntityPatch = method;
                livingEntityPatch = livingPatch;
            }
            Object optional = method.invoke(null, self, livingPatch);
            if (optional == null) return null;
            Method orElse = optional.getClass().getMethod("orElse", Object.class);
            // The null is wrapped in an array so that invoke receives one null argument; a bare
            // null would be read as an empty argument list.
            return orElse.invoke(optional, new Object[]{null});
        } catch (Throwable ignored) {
            return null;
        }
    }
}
