package com.mivefen.flashreplay.mixin.compat.armourers_workshop;

import com.mivefen.flashreplay.compat.ReplayCompatPolicy;
import com.mivefen.flashreplay.compat.ReplayContext;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <h2>Flash Replay ↔ Armourer's Workshop: skip clientbound sends during replay.</h2>
 *
 * <p>Armourer's Workshop pushes data to clients via
 * {@code moe.plushie.armourers_workshop.init.platform.NetworkManager.sendTo(...)} and the
 * related send methods below. We cancel them at HEAD while
 * {@link ReplayContext#suppressLifecycleSideEffects()} is true.
 *
 * <p>No AW types appear in the handler's parameter list; the method descriptors are
 * enough to bind the injector.
 */
@Pseudo
@Mixin(targets = {
        "moe.plushie.armourers_workshop.init.platform.NetworkManager"
}, remap = false)
@IfModLoaded("armourers_workshop")
public abstract class MixinArmourersWorkshopNetworkSkip {

    /**
     * Catches the clientbound-send methods in AW's {@code NetworkManager} and cancels them
     * via {@code ci.cancel()} when {@code ReplayContext.suppressLifecycleSideEffects()} is
     * true. {@code require = 0} tolerates missing targets.
     */
    @Inject(
            method = {
                    "sendTo(Lmoe/plushie/armourers_workshop/core/network/CustomPacket;Lnet/minecraft/server/level/ServerPlayer;)V",
                    "sendToTracking(Lmoe/plushie/armourers_workshop/core/network/CustomPacket;Lnet/minecraft/world/entity/Entity;)V",
                    "sendToTrackingBlock(Lmoe/plushie/armourers_workshop/core/network/CustomPacket;Lnet/minecraft/world/level/block/entity/BlockEntity;)V",
                    "sendToAll(Lmoe/plushie/armourers_workshop/core/network/CustomPacket;)V",
                    "sendWardrobeTo(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/server/level/ServerPlayer;)V"
            },
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private static void flashReplay$skipClientboundSendDuringReplay(CallbackInfo ci) {
        // This cancels only while lifecycle side effects are suppressed; otherwise AW sends as
        // usual. The handler takes only CallbackInfo, which fits every target descriptor, so one
        // handler serves all five void send methods. Because require = 0, any method that is not
        // present simply does not bind.
        ReplayCompatPolicy.cancelReplayOnlyCompatAction(
                ReplayContext.suppressLifecycleSideEffects(),
                ci::cancel
        );
    }
}
