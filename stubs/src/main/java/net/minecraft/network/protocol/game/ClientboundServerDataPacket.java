// Stand-in for Minecraft's ClientboundServerDataPacket (host; not rebuilt): the server's message of the day and icon.
package net.minecraft.network.protocol.game;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundServerDataPacket(Component motd, Optional<byte[]> iconBytes) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundServerDataPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("server_data"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundServerDataPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				ComponentSerialization.STREAM_CODEC.encode(output, packet.motd);
				output.writeOptional(packet.iconBytes, FriendlyByteBuf::writeByteArray);
			},
			input -> new ClientboundServerDataPacket(ComponentSerialization.STREAM_CODEC.decode(input), input.readOptional(FriendlyByteBuf::readByteArray)));

	@Override
	public PacketType<ClientboundServerDataPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleServerData(this);
	}
}
