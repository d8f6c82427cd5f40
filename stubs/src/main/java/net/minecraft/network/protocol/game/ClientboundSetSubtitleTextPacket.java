// Stand-in for Minecraft's ClientboundSetSubtitleTextPacket (host; not rebuilt): the subtitle text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetSubtitleTextPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_subtitle_text"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetSubtitleTextPacket> STREAM_CODEC =
			ComponentSerialization.STREAM_CODEC.map(ClientboundSetSubtitleTextPacket::new, ClientboundSetSubtitleTextPacket::text);

	@Override
	public PacketType<ClientboundSetSubtitleTextPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.setSubtitleText(this);
	}
}
