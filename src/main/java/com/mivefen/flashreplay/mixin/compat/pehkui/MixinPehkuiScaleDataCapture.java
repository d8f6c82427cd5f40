/*
 * Injects at the end of ScaleData's three scale setters and routes each into one capture routine,
 * which finds the owning entity through a reflective getEntity() call and passes it to
 * PehkuiScaleSync.snapshotLiveAndEmit. The Method handle is looked up once and kept in a static
 * field shared by all instances. Failures are caught, and only the first one is logged.
 */
package com.mivefen.flashreplay.mixin.compat.pehkui;

import com.mivefen.flashreplay.compat.pehkui.PehkuiScaleSync;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures Pehkui scale mutations on the recording client, resolving the
 * owning entity via {@code ScaleData.getEntity()}.
 *
 * <p>While recorded Pehkui state is being applied this capture is suppressed by
 * {@link PehkuiScaleSync#isApplying()}, so applying recorded Pehkui state does
 * not re-emit more scale snapshots.
 */
@IfModLoaded("pehkui")
@Pseudo
@Mixin(targets = "virtuoel.pehkui.api.ScaleData", remap = false)
public abstract class MixinPehkuiScaleDataCapture {

    private static final Logger LOG = LoggerFactory.getLogger("flashreplay/pehkui-capture");
    /**
     * Set after the first warning, so a failure repeated on every setter call logs once instead of
     * flooding the log.
     */
    private static volatile boolean LOGGED_FAIL = false;
    /**
     * Filled lazily on the first capture and reused for every later call; volatile so other
     * threads see the stored handle.
     */
    private static volatile Method GET_ENTITY = null;

    @Inject(
        method = "setBaseScale(F)V",
        at = @At("TAIL"),
        require = 0,
        remap = false
    )
    private void flashReplay$captureBaseScale(float baseScale, CallbackInfo ci) {
        flashReplay$tryCapture();
    }

    @Inject(
        method = "setScale(F)V",
        at = @At("TAIL"),
        require = 0,
        remap = false
    )
    private void flashReplay$captureScale(float scale, CallbackInfo ci) {
        flashReplay$tryCapture();
    }

    @Inject(
        method = "setTargetScale(F)V",
        at = @At("TAIL"),
        require = 0,
        remap = false
    )
    private void flashReplay$captureTargetScale(float targetScale, CallbackInfo ci) {
        flashReplay$tryCapture();
    }

    private void flashReplay$tryCapture() {
        try {
            // Returns before any reflection, so setters called while recorded state is applied
            // cost only this check.
            if (PehkuiScaleSync.isApplying()) return;
            Method getEntity = GET_ENTITY;
            if (getEntity == null) {
                getEntity = getClass().getMethod("getEntity");
                GET_ENTITY = getEntity;
            }
            Object value = getEntity.invoke(this);
            // A null or non-Entity result is ignored quietly and is not treated as a failure.
            if (value instanceof Entity entity) {
                PehkuiScaleSync.snapshotLiveAndEmit(entity);
            }
        } catch (Throwable t) {
            if (!LOGGED_FAIL) {
                LOG.warn("[Flash Replay] Pehkui scale capture trigger failed: {}", t.toString());
                LOGGED_FAIL = true;
            }
        }
    }
}
