// Stand-in for Minecraft's ClientboundResourcePackPushPacket (host; not rebuilt): a server resource pack to download.
package net.minecraft.network.protocol.common;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * This stub accepts a hash of any length when the record is built, unlike Minecraft's, whose
 * constructor throws IllegalArgumentException for a hash longer than 40 characters.
 */
public record ClientboundResourcePackPushPacket(UUID id, String url, String hash, boolean required, Optional<Component> prompt)
		implements Packet<ClientCommonPacketListener> {
	public static final PacketType<ClientboundResourcePackPushPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("resource_pack_push"));

	public static final int MAX_HASH_LENGTH = 40;
	public static final StreamCodec<FriendlyByteBuf, ClientboundResourcePackPushPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeUUID(packet.id);
				output.writeUtf(packet.url);
				output.writeUtf(packet.hash, MAX_HASH_LENGTH);
				output.writeBoolean(packet.required);
				output.writeOptional(packet.prompt, ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC::encode);
			},
			input -> new ClientboundResourcePackPushPacket(input.readUUID(), input.readUtf(), input.readUtf(MAX_HASH_LENGTH), input.readBoolean(),
					input.readOptional(ComponentSerialization.TRUSTED_CONTEXT_FREE_STREAM_CODEC::decode)));

	@Override
	public PacketType<ClientboundResourcePackPushPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientCommonPacketListener listener) {
		listener.handleResourcePackPush(this);
	}
}
