// Stand-in for Minecraft's ClientboundSetTitleTextPacket (host; not rebuilt): the title text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundSetTitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetTitleTextPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_title_text"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetTitleTextPacket> STREAM_CODEC =
			ComponentSerialization.STREAM_CODEC.map(ClientboundSetTitleTextPacket::new, ClientboundSetTitleTextPacket::text);

	@Override
	public PacketType<ClientboundSetTitleTextPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.setTitleText(this);
	}
}
