// Stand-in for Minecraft's ClientboundResourcePackPopPacket (host; not rebuilt): removing one or all server resource packs.
package net.minecraft.network.protocol.common;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundResourcePackPopPacket(Optional<UUID> id) implements Packet<ClientCommonPacketListener> {
	public static final PacketType<ClientboundResourcePackPopPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("resource_pack_pop"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundResourcePackPopPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> output.writeOptional(packet.id, FriendlyByteBuf::writeUUID),
			input -> new ClientboundResourcePackPopPacket(input.readOptional(FriendlyByteBuf::readUUID)));

	@Override
	public PacketType<ClientboundResourcePackPopPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientCommonPacketListener listener) {
		listener.handleResourcePackPop(this);
	}
}
