package com.mivefen.flashreplay.mixin.compat.c2me;

import com.bawnorton.mixinsquared.TargetHandler;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;
import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.server.level.ChunkMap;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <h2>Flash Replay ↔ C2ME: skip the {@code preventAsyncEntityLoad} / {@code preventAsyncEntityUnload}
 * thread guards on the replay server.</h2>
 *
 * <p>Uses Mixin Squared's {@link TargetHandler} together with {@link WrapMethod} to wrap C2ME's
 * handlers in {@code MixinThreadedAnvilChunkStorage}. When the chunk map belongs to a
 * {@link ReplayServer}, the C2ME handler body is skipped; otherwise it runs unchanged.</p>
 *
 * <p>Priority 1500 so this mixin applies after C2ME's handlers exist.</p>
 */
@Pseudo
@Mixin(value = ChunkMap.class, priority = 1500)
@IfModLoaded("c2me")
public abstract class MixinC2meAsyncEntityCatcher {

    /**
     * This is the chunk map's own level field, read as-is. The replay check below treats null as
     * not replay.
     */
    @Shadow
    ServerLevel level;

    /**
     * The target is C2ME's handler method after C2ME's mixin has merged it into ChunkMap, hence
     * priority 1500. With require = 0, nothing fails when C2ME is absent or the handler is
     * renamed.
     */
    @TargetHandler(
            mixin = "com.ishland.c2me.fixes.general.threading_issues.mixin.asynccatchers.MixinThreadedAnvilChunkStorage",
            name = "preventAsyncEntityLoad"
    )
    @WrapMethod(method = "@MixinSquared:Handler", require = 0)
    private void flashReplay$skipAsyncEntityLoadCatcherForReplay(CallbackInfo ci, Operation<Void> original) {
        // Returning without calling original skips only C2ME's thread guard. The CallbackInfo is
        // left untouched, so the ChunkMap method itself still runs.
        if (flashReplay$isReplayServer()) return;
        original.call(ci);
    }

    @TargetHandler(
            mixin = "com.ishland.c2me.fixes.general.threading_issues.mixin.asynccatchers.MixinThreadedAnvilChunkStorage",
            name = "preventAsyncEntityUnload"
    )
    @WrapMethod(method = "@MixinSquared:Handler", require = 0)
    private void flashReplay$skipAsyncEntityUnloadCatcherForReplay(CallbackInfo ci, Operation<Void> original) {
        if (flashReplay$isReplayServer()) return;
        original.call(ci);
    }

    /** True when this chunk map's level belongs to the replay server. */
    private boolean flashReplay$isReplayServer() {
        ServerLevel l = this.level;
        return l != null && l.getServer() instanceof ReplayServer;
    }
}
