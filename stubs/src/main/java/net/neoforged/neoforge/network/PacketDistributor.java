// Stand-in for NeoForge's PacketDistributor (host; not rebuilt): sends payloads to players as custom payload packets.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
        for (CustomPacketPayload next : payloads) {
            player.connection.send(new ClientboundCustomPayloadPacket(next));
        }
    }
}
