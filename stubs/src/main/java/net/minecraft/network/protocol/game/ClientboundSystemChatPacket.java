// Stand-in for Minecraft's ClientboundSystemChatPacket (host; not rebuilt): a system chat message or overlay text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSystemChatPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("system_chat"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSystemChatPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				ComponentSerialization.STREAM_CODEC.encode(output, packet.content);
				output.writeBoolean(packet.overlay);
			},
			input -> new ClientboundSystemChatPacket(ComponentSerialization.STREAM_CODEC.decode(input), input.readBoolean()));

	@Override
	public PacketType<ClientboundSystemChatPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSystemChat(this);
	}
}
