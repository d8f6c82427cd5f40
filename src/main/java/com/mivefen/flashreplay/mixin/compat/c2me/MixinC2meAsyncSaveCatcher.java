package com.mivefen.flashreplay.mixin.compat.c2me;

import com.bawnorton.mixinsquared.TargetHandler;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;
import com.mivefen.flashreplay.playback.ReplayServer;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * <h2>Flash Replay ↔ C2ME: skip {@code preventAsyncSave} / {@code preventAsyncSaveAll} on
 * the replay server.</h2>
 *
 * <p>Wraps C2ME's {@code MixinMinecraftServer} handlers (which take a
 * {@link CallbackInfoReturnable}) via {@code @WrapMethod}, the same approach as the
 * async-entity-catcher mixin. When this server is a {@link ReplayServer}, the handler
 * body is skipped.</p>
 */
@Pseudo
@Mixin(value = MinecraftServer.class, priority = 1500)
@IfModLoaded("c2me")
public abstract class MixinC2meAsyncSaveCatcher {

    /**
     * Only C2ME's handler is wrapped. When it is skipped, cir is never set by it, so the server's
     * save method continues with its normal result.
     */
    @TargetHandler(
            mixin = "com.ishland.c2me.fixes.general.threading_issues.mixin.asynccatchers.MixinMinecraftServer",
            name = "preventAsyncSave"
    )
    @WrapMethod(method = "@MixinSquared:Handler", require = 0)
    private void flashReplay$skipAsyncSaveCatcherForReplay(CallbackInfoReturnable<Boolean> cir, Operation<Void> original) {
        // The cast through Object is needed because the compiler sees the mixin type. At runtime
        // "this" is the MinecraftServer being checked.
        if ((Object) this instanceof ReplayServer) return;
        original.call(cir);
    }

    @TargetHandler(
            mixin = "com.ishland.c2me.fixes.general.threading_issues.mixin.asynccatchers.MixinMinecraftServer",
            name = "preventAsyncSaveAll"
    )
    @WrapMethod(method = "@MixinSquared:Handler", require = 0)
    private void flashReplay$skipAsyncSaveAllCatcherForReplay(CallbackInfoReturnable<Boolean> cir, Operation<Void> original) {
        if ((Object) this instanceof ReplayServer) return;
        original.call(cir);
    }
}
