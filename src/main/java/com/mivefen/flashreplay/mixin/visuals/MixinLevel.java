/*
 * Lets editor state override the rain strength, thunder strength and time of day that a level
 * reports. Each hook runs at method head, so a configured value replaces vanilla's result before
 * any of it is computed.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class MixinLevel {
    @Inject(at = @At(value = "HEAD"), method = "getRainLevel", cancellable = true)
    public void flashReplay$overrideRainLevel(float partialTick, CallbackInfoReturnable<Float> cir) {
        // Passing the setter lets the policy end the call early with its own value; if it never
        // calls it, vanilla computes rain as usual. The policy decides whether being a client
        // level matters.
        ReplayVisualRenderPolicy.overrideRainLevelIfConfigured(
                EditorStateManager.getCurrent(),
                (Object) this instanceof ClientLevel,
                cir::setReturnValue
        );
    }

    @Inject(at = @At(value = "HEAD"), method = "getThunderLevel", cancellable = true)
    public void flashReplay$overrideThunderLevel(float partialTick, CallbackInfoReturnable<Float> cir) {
        ReplayVisualRenderPolicy.overrideThunderLevelIfConfigured(
                EditorStateManager.getCurrent(),
                (Object) this instanceof ClientLevel,
                cir::setReturnValue
        );
    }

    /**
     * The editor's time of day, on the client level only.
     */
    @Inject(at = @At(value = "HEAD"), method = "getDayTime", cancellable = true, require = 0)
    public void flashReplay$overrideDayTime(CallbackInfoReturnable<Long> cir) {
        // Unlike rain and thunder, the client check happens here, so server levels never consult
        // editor state for day time.
        if ((Object) this instanceof ClientLevel) {
            ReplayVisualRenderPolicy.overrideDayTimeIfConfigured(EditorStateManager.getCurrent(), cir::setReturnValue);
        }
    }
}
