/*
 * Replaces the FOV option handed out by the game options with one holding the editor's FOV
 * whenever the visual policy says so. The substitute is cached and rebuilt only when the policy
 * rejects its stored value. Editing it clears the override and writes the new value to the real
 * option. Cloud status is routed through the level renderer policy, and the player's own FOV stays
 * readable through the extension interface.
 */
package com.mivefen.flashreplay.mixin.visuals;

import com.mivefen.flashreplay.ext.OptionsExt;
import com.mivefen.flashreplay.state.EditorStateManager;
import com.mivefen.flashreplay.visuals.ReplayLevelRendererPolicy;
import com.mivefen.flashreplay.visuals.ReplayVisualRenderPolicy;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Options.class)
public class MixinOptions implements OptionsExt {
    @Shadow @Final private OptionInstance<Integer> fov;

    /**
     * Null until the first override; after that it holds the last substitute option built.
     */
    @Unique private OptionInstance<Integer> flashReplay$cachedFovOption = null;

    @Inject(at = @At(value = "RETURN"), cancellable = true, method = "fov")
    public void flashReplay$fov(CallbackInfoReturnable<OptionInstance<Integer>> cir) {
        ReplayVisualRenderPolicy.FovOverridePlan plan = ReplayVisualRenderPolicy.fovOverridePlan(
                EditorStateManager.getCurrent(),
                fov.get()
        );
        if (plan.overrideVanilla()) {
            cir.setReturnValue(flashReplay$fovOption(cir.getReturnValue(), plan));
        }
    }

    @Unique
    private OptionInstance<Integer> flashReplay$fovOption(OptionInstance<Integer> vanilla,
                                                          ReplayVisualRenderPolicy.FovOverridePlan plan) {
        // A missing cache reads as null for the rebuild check.
        Integer cachedFov = flashReplay$cachedFovOption == null ? null : flashReplay$cachedFovOption.get();
        if (ReplayVisualRenderPolicy.shouldRebuildFovOption(plan.fov(), cachedFov)) {
            // The copy shares vanilla's value set and codec, so it accepts the same values. Its
            // change callback clears the override and forwards the value through vanilla's setter.
            flashReplay$cachedFovOption = new OptionInstance<>(
                    "options.fov",
                    OptionInstance.noTooltip(),
                    (component, value) -> Options.genericValueLabel(component, value),
                    vanilla.values(),
                    vanilla.codec(),
                    plan.fov(),
                    value -> ReplayVisualRenderPolicy.clearFovOverrideAndApply(
                            EditorStateManager.getCurrent(),
                            value,
                            vanilla::set
                    )
            );
        }
        return flashReplay$cachedFovOption;
    }

    /**
     * Hiding the sky in the editor also hides the clouds.
     */
    @Inject(at = @At(value = "RETURN"), cancellable = true, method = "getCloudsType")
    public void flashReplay$cloudsType(CallbackInfoReturnable<CloudStatus> cir) {
        cir.setReturnValue(ReplayLevelRendererPolicy.cloudsType(EditorStateManager.getCurrent(), cir::getReturnValue));
    }

    @Override
    public int flashReplay$getOriginalFov() {
        // Reads the shadowed field directly, bypassing the fov() hook, so callers get the player's
        // own setting.
        return fov.get();
    }
}
