// Stand-in for Minecraft's ClientboundMoveVehiclePacket (host; not rebuilt): the vehicle's position and rotation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record ClientboundMoveVehiclePacket(Vec3 position, float yRot, float xRot) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundMoveVehiclePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("move_vehicle"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundMoveVehiclePacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeVec3(packet.position);
				output.writeFloat(packet.yRot);
				output.writeFloat(packet.xRot);
			},
			input -> new ClientboundMoveVehiclePacket(input.readVec3(), input.readFloat(), input.readFloat()));

	@Override
	public PacketType<ClientboundMoveVehiclePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleMoveVehicle(this);
	}
}
