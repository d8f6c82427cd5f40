// Stand-in for Minecraft's ClientboundUpdateEnabledFeaturesPacket (host; not rebuilt): the enabled feature flags.
package net.minecraft.network.protocol.configuration;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundUpdateEnabledFeaturesPacket(Set<Identifier> features) implements Packet<ClientConfigurationPacketListener> {
	public static final PacketType<ClientboundUpdateEnabledFeaturesPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("update_enabled_features"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundUpdateEnabledFeaturesPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> output.writeCollection(packet.features, FriendlyByteBuf::writeIdentifier),
			input -> new ClientboundUpdateEnabledFeaturesPacket(input.readCollection(HashSet::new, FriendlyByteBuf::readIdentifier)));

	@Override
	public PacketType<ClientboundUpdateEnabledFeaturesPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientConfigurationPacketListener listener) {
		listener.handleEnabledFeatures(this);
	}
}
