// Stand-in for Minecraft's ClientboundRespawnPacket (host; not rebuilt): the player moving to another dimension or respawning.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Has no stream codec or shouldKeep check, unlike Minecraft's record.
 */
public record ClientboundRespawnPacket(CommonPlayerSpawnInfo commonPlayerSpawnInfo, byte dataToKeep) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundRespawnPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("respawn"));


	@Override
	public PacketType<ClientboundRespawnPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleRespawn(this);
	}
}
