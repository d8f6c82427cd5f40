/*
 * Bobby's fake-chunk handling is intercepted during Flash Replay playback at three points: the
 * world-name lookup, chunk saving and the update pass. Each hook runs at HEAD and hands
 * ReplayCompatPolicy a replay flag or metadata plus callbacks. The policy decides, through those
 * callbacks, whether to set a return value or cancel. Replay state is read from FlashReplay on
 * every call, so nothing is cached in this class.
 */
package com.mivefen.flashreplay.mixin.compat.bobby;

import com.mivefen.flashreplay.FlashReplay;
import com.mivefen.flashreplay.compat.ReplayCompatPolicy;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;
import com.mivefen.flashreplay.playback.ReplayServer;

import de.johni0702.minecraft.bobby.ChunkSerializer;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "de.johni0702.minecraft.bobby.FakeChunkManager", remap = false)
@IfModLoaded("bobby")
public class MixinBobbyFakeChunkManager {

    /**
     * require = 0 lets the mixin apply without error when Bobby has no matching method.
     */
    @Inject(
        method = "getCurrentWorldOrServerName",
            require = 0,
            at = @At("HEAD"),
            cancellable = true
    )
    private static void flashReplay$currentWorldOrServerName(ClientPacketListener networkHandler, CallbackInfoReturnable<String> returnValue) {
        // With no replay server the policy receives null metadata instead of failing here.
        ReplayServer replayServer = FlashReplay.getReplayServer();
        ReplayCompatPolicy.applyBobbyWorldNameOverride(
            replayServer == null ? null : replayServer.getMetadata(),
            returnValue::setReturnValue,
            name -> FlashReplay.LOGGER.info("Overriding Bobby World Name: {}", name)
        );
    }

    @Inject(
            method = "save",
            at = @At("HEAD"),
            require = 0,
            cancellable = true
    )
    public void flashReplay$save(LevelChunk chunk, CallbackInfoReturnable<Supplier<LevelChunk>> returnValue) {
        // The shallow copy is built only inside the supplier, so no copy is made unless the policy
        // invokes it; getRight takes the second element of the pair that shallowCopy returns.
        ReplayCompatPolicy.overrideBobbyChunkSaveIfReplay(
                FlashReplay.isInReplay(),
                () -> ChunkSerializer.shallowCopy(chunk).getRight(),
                returnValue::setReturnValue
        );
    }

    @Inject(
            method = "update(ZLjava/util/function/BooleanSupplier;I)V",
            at = @At("HEAD"),
            require = 0,
            cancellable = true
    )
    private void flashReplay$skipUpdateDuringReplay(boolean blocking, BooleanSupplier shouldKeepTicking, int loadDistance, CallbackInfo ci) {
        // Passing ci::cancel lets the policy skip Bobby's whole update body whenever FlashReplay
        // reports a replay in progress.
        ReplayCompatPolicy.cancelReplayOnlyCompatAction(FlashReplay.isInReplay(), ci::cancel);
    }

}
