// Stand-in for Minecraft's ClientboundTeleportEntityPacket (host; not rebuilt): an entity's position, motion and rotation.
package net.minecraft.network.protocol.game;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.PositionMoveRotation;
import net.minecraft.world.entity.Relative;

public record ClientboundTeleportEntityPacket(int id, PositionMoveRotation change, Set<Relative> relatives, boolean onGround)
		implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundTeleportEntityPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("teleport_entity"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundTeleportEntityPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeVarInt(packet.id);
				output.writeVec3(packet.change.position());
				output.writeVec3(packet.change.deltaMovement());
				output.writeFloat(packet.change.yRot());
				output.writeFloat(packet.change.xRot());
				int mask = 0;
				for (Relative relative : packet.relatives) {
					mask |= 1 << relative.ordinal();
				}
				output.writeInt(mask);
				output.writeBoolean(packet.onGround);
			},
			input -> {
				int id = input.readVarInt();
				PositionMoveRotation change = new PositionMoveRotation(input.readVec3(), input.readVec3(), input.readFloat(), input.readFloat());
				int mask = input.readInt();
				Set<Relative> relatives = EnumSet.noneOf(Relative.class);
				for (Relative relative : Relative.values()) {
					if ((mask & 1 << relative.ordinal()) != 0) {
						relatives.add(relative);
					}
				}
				return new ClientboundTeleportEntityPacket(id, change, relatives, input.readBoolean());
			});

	@Override
	public PacketType<ClientboundTeleportEntityPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleTeleportEntity(this);
	}
}
