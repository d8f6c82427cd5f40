// Stand-in for Minecraft's ClientboundTabListPacket (host; not rebuilt): the tab list header and footer.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundTabListPacket(Component header, Component footer) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundTabListPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("tab_list"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundTabListPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				ComponentSerialization.STREAM_CODEC.encode(output, packet.header);
				ComponentSerialization.STREAM_CODEC.encode(output, packet.footer);
			},
			input -> new ClientboundTabListPacket(ComponentSerialization.STREAM_CODEC.decode(input), ComponentSerialization.STREAM_CODEC.decode(input)));

	@Override
	public PacketType<ClientboundTabListPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleTabListCustomisation(this);
	}
}
