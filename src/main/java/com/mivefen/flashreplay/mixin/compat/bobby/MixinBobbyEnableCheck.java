package com.mivefen.flashreplay.mixin.compat.bobby;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mivefen.flashreplay.compat.ReplayCompatPolicy;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Bobby turns itself off in singleplayer; a replay runs on an integrated server but is shown
 * like a multiplayer world, so Bobby's enable check does not see the replay server.
 */
@Pseudo
@Mixin(targets = "de.johni0702.minecraft.bobby.Bobby", remap = false)
@IfModLoaded("bobby")
public class MixinBobbyEnableCheck {
    @WrapOperation(
            method = "isEnabled",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Minecraft;getSingleplayerServer()Lnet/minecraft/client/server/IntegratedServer;"),
            require = 0,
            remap = false
    )
    private IntegratedServer flashReplay$hideReplayServer(Minecraft minecraft, Operation<IntegratedServer> original) {
        return ReplayCompatPolicy.bobbyServerForEnableCheck(original.call(minecraft));
    }
}
