// Stand-in for Minecraft's ClientboundSetActionBarTextPacket (host; not rebuilt): the action bar text.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundSetActionBarTextPacket(Component text) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetActionBarTextPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_action_bar_text"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetActionBarTextPacket> STREAM_CODEC =
			ComponentSerialization.STREAM_CODEC.map(ClientboundSetActionBarTextPacket::new, ClientboundSetActionBarTextPacket::text);

	@Override
	public PacketType<ClientboundSetActionBarTextPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.setActionBarText(this);
	}
}
