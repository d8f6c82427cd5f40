package com.mivefen.flashreplay.io;

import io.netty.buffer.ByteBuf;

import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.neoforged.neoforge.network.connection.ConnectionType;

/**
 * Wraps plain buffers as registry-aware buffers for replay bytes. The wrapper reads and writes
 * through to the source buffer, so its indices move together with the source's.
 */
public final class ReplayByteBufs {
    private ReplayByteBufs() {
    }

    /**
     * Replay bytes are written and read by FlashReplay on both ends, so the NeoForge connection
     * type is used.
     */
    public static RegistryFriendlyByteBuf create(ByteBuf source, RegistryAccess registryAccess) {
        return new RegistryFriendlyByteBuf(source, registryAccess, ConnectionType.NEOFORGE);
    }

    public static Function<ByteBuf, RegistryFriendlyByteBuf> decorator(RegistryAccess registryAccess) {
        return source -> create(source, registryAccess);
    }
}
