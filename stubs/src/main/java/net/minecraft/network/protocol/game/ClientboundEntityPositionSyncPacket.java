// Stand-in for Minecraft's ClientboundEntityPositionSyncPacket (host; not rebuilt): an entity's absolute position and rotation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PositionMoveRotation;

/**
 * This stub has no stream codec, unlike Minecraft's packet, which encodes the id, position,
 * rotation and ground flag.
 */
public record ClientboundEntityPositionSyncPacket(int id, PositionMoveRotation values, boolean onGround) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundEntityPositionSyncPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("entity_position_sync"));

	public static ClientboundEntityPositionSyncPacket of(Entity entity) {
		return new ClientboundEntityPositionSyncPacket(entity.getId(), PositionMoveRotation.of(entity), entity.onGround());
	}

	@Override
	public PacketType<ClientboundEntityPositionSyncPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleEntityPositionSync(this);
	}
}
