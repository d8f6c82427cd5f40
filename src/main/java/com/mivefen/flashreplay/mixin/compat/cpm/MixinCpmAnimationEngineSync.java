/*
 * This mixin keeps the target animation engine in step with CpmAnimationSyncBridge. Before each
 * tick() it overwrites the engine's tickCounter field with the pinned value, but only when the
 * bridge reports an override. Before each update(float) it zeroes the partial field and cancels
 * the update, but only when the bridge asks for a freeze. Both fields are looked up by reflection
 * on first use and cached statically, so later calls skip the lookup. Every failure is caught, and
 * only the first one across the whole class is logged.
 */
package com.mivefen.flashreplay.mixin.compat.cpm;

import com.mivefen.flashreplay.compat.cpm.CpmAnimationSyncBridge;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@IfModLoaded(value = "cpm", aliases = {"customplayermodels"})
@Pseudo
@Mixin(targets = "com.tom.cpm.shared.animation.AnimationEngine", remap = false)
public abstract class MixinCpmAnimationEngineSync {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/cpm-anim-sync");
    // This flag is shared by every failure path in the class. After the first warning, later
    // failures of any kind go unlogged.
    private static volatile boolean LOGGED_FAIL = false;

    // These cached handles stay null until a lookup succeeds. A failed lookup is tried again on
    // the next call.
    private static volatile Field tickCounterField;
    private static volatile Field partialField;

    @Inject(method = "tick()V", at = @At("HEAD"), require = 0, remap = false)
    private void flashReplay$pinTickCounter(CallbackInfo ci) {
        try {
            long pinned = CpmAnimationSyncBridge.tickCounterOverride();
            // The bridge decides whether the returned value counts as an override. When it does
            // not, the engine's own counter is left alone.
            if (!CpmAnimationSyncBridge.hasTickOverride(pinned)) {
                return;
            }
            Field f = resolveTickCounterField();
            if (f == null) {
                return;
            }
            // Writing the field at the head of tick() means the tick body works from the pinned
            // value instead of its own count.
            f.setLong(this, pinned);
        } catch (Throwable t) {
            logFailOnce("CPM tick-counter pin failed", t);
        }
    }

    @Inject(method = "update(F)V", at = @At("HEAD"), require = 0, remap = false, cancellable = true)
    private void flashReplay$freezeOnPause(float partial, CallbackInfo ci) {
        try {
            if (!CpmAnimationSyncBridge.shouldFreezeUpdate()) {
                return;
            }
            Field f = resolvePartialField();
            if (f != null) {
                // Partial is zeroed before cancelling. If the field cannot be found, the update is
                // still cancelled.
                f.setFloat(this, 0f);
            }
            ci.cancel();
        } catch (Throwable t) {
            logFailOnce("CPM pause-freeze failed", t);
        }
    }

    private Field resolveTickCounterField() {
        Field f = tickCounterField;
        if (f != null) return f;
        try {
            // getDeclaredField looks only at fields declared on the runtime class itself, not
            // inherited ones. A missing field lands in the catch, which makes this method return
            // null.
            f = this.getClass().getDeclaredField("tickCounter");
            f.setAccessible(true);
            tickCounterField = f;
            return f;
        } catch (Throwable t) {
            logFailOnce("CPM tickCounter field unavailable", t);
            return null;
        }
    }

    private Field resolvePartialField() {
        Field f = partialField;
        if (f != null) return f;
        try {
            f = this.getClass().getDeclaredField("partial");
            f.setAccessible(true);
            partialField = f;
            return f;
        } catch (Throwable t) {
            logFailOnce("CPM partial field unavailable", t);
            return null;
        }
    }

    private static void logFailOnce(String msg, Throwable t) {
        if (!LOGGED_FAIL) {
            LOGGED_FAIL = true;
            LOG.warn("[Flash Replay] {}: {}", msg, t.toString());
        }
    }
}
