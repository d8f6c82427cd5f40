// Stand-in for Minecraft's ClientboundPlayerRotationPacket (host; not rebuilt): the player's rotation, absolute or relative.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundPlayerRotationPacket(float yRot, boolean relativeY, float xRot, boolean relativeX) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundPlayerRotationPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("player_rotation"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundPlayerRotationPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeFloat(packet.yRot);
				output.writeBoolean(packet.relativeY);
				output.writeFloat(packet.xRot);
				output.writeBoolean(packet.relativeX);
			},
			input -> new ClientboundPlayerRotationPacket(input.readFloat(), input.readBoolean(), input.readFloat(), input.readBoolean()));

	@Override
	public PacketType<ClientboundPlayerRotationPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleRotatePlayer(this);
	}
}
