package com.mivefen.flashreplay.mixin.compat.bobby;

import com.mivefen.flashreplay.mixinconditions.annotations.IfModLoaded;

import net.minecraft.client.multiplayer.ClientPacketListener;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Calls Bobby's own world-or-server name lookup, so a recording can store the name Bobby caches
 * its fake chunks under.
 */
@Pseudo
@Mixin(targets = "de.johni0702.minecraft.bobby.FakeChunkManager", remap = false)
@IfModLoaded("bobby")
public interface FakeChunkManagerAccessor {

    @Invoker("getCurrentWorldOrServerName")
    static String flashReplay$currentWorldOrServerName(ClientPacketListener networkHandler) {
        throw new AssertionError("Mixin invoker was not applied");
    }
}
