package com.mivefen.flashreplay.mixin.compat.c2me;

import com.bawnorton.mixinsquared.TargetHandler;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;
import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <h2>Flash Replay ↔ C2ME: skip C2ME's {@code onTick} catcher on the replay server.</h2>
 *
 * <p>We target {@link ServerChunkCache} and {@code @WrapMethod} C2ME's {@code onTick}
 * handler from {@code MixinServerChunkManager}. When the cache's level belongs to a
 * {@link ReplayServer}, the handler body is skipped; otherwise it runs unchanged.</p>
 */
@Pseudo
@Mixin(value = ServerChunkCache.class, priority = 1500)
@IfModLoaded("c2me")
public abstract class MixinC2meAsyncTickCatcher {

    /**
     * This is the cache's level. The replay check treats null as not replay.
     */
    @Shadow
    ServerLevel level;

    @TargetHandler(
            mixin = "com.ishland.c2me.fixes.general.threading_issues.mixin.asynccatchers.MixinServerChunkManager",
            name = "onTick"
    )
    @WrapMethod(method = "@MixinSquared:Handler", require = 0)
    private void flashReplay$skipAsyncTickCatcherForReplay(CallbackInfo ci, Operation<Void> original) {
        // Skipping original leaves the CallbackInfo untouched, so ServerChunkCache's tick proceeds
        // without C2ME's thread check.
        if (flashReplay$isReplayServer()) return;
        original.call(ci);
    }

    /**
     * A null level lets C2ME's onTick guard run as normal. The same rule applies in the chunk-map
     * catcher.
     */
    private boolean flashReplay$isReplayServer() {
        ServerLevel l = this.level;
        return l != null && l.getServer() instanceof ReplayServer;
    }
}
