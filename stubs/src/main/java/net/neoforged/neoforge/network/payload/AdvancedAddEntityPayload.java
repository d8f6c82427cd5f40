// Stand-in for NeoForge's AdvancedAddEntityPayload (host; not rebuilt): extra spawn data sent with an entity.
package net.neoforged.neoforge.network.payload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record AdvancedAddEntityPayload(int entityId, byte[] customSpawnData) implements CustomPacketPayload {
    public static final Type<AdvancedAddEntityPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("neoforge", "advanced_add_entity"));

    @Override
    public Type<AdvancedAddEntityPayload> type() {
        return TYPE;
    }
}
