/*
 * Keeps ReplayMod from starting a recording while a Flash Replay is open. The hook runs at the
 * head of ReplayMod's initiateRecording and passes the current replay state and the callback's
 * cancel action to ReplayCompatPolicy, which decides whether to cancel.
 */
package com.mivefen.flashreplay.mixin.compat.replaymod;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.ReplayCompatPolicy;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@IfModLoaded("replaymod")
@Pseudo
@Mixin(
    targets = "com.replaymod.recording.ReplayModRecording",
    remap = false
)
public class MixinReplayModRecording {
    /**
     * cancellable = true is what lets callback::cancel stop initiateRecording from running.
     * require = 0 means the game still loads if the target method cannot be found.
     */
    @Inject(
        method = "initiateRecording",
        at = @At("HEAD"),
        cancellable = true,
        require = 0
    )
    public void flashReplay$initiateRecording(Connection networkManager, CallbackInfo callback) {
        // ReplayMod must not start recording while a Flash Replay is open.
        ReplayCompatPolicy.cancelReplayOnlyCompatAction(FlashReplay.isInReplay(), callback::cancel);
    }
}
