// Stand-in for Minecraft's ConfigurationProtocols (host; not rebuilt): the configuration-phase packet numbering; ids follow this stand-in's list.
package net.minecraft.network.protocol.configuration;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.ProtocolCodecBuilder;
import net.minecraft.network.protocol.common.ClientboundResourcePackPopPacket;
import net.minecraft.network.protocol.common.ClientboundResourcePackPushPacket;

public final class ConfigurationProtocols {
	/**
	 * This stub registers no serverbound packets, so encoding any packet throws EncoderException
	 * and every id fails to decode, unlike Minecraft, which registers the serverbound
	 * configuration packets.
	 */
	public static final ProtocolInfo<ServerConfigurationPacketListener> SERVERBOUND = new ProtocolInfo<>(ConnectionProtocol.CONFIGURATION,
			PacketFlow.SERVERBOUND, new ProtocolCodecBuilder<FriendlyByteBuf, ServerConfigurationPacketListener>(PacketFlow.SERVERBOUND).build()
					.mapStream(FriendlyByteBuf::new));
	public static final ProtocolInfo<ClientConfigurationPacketListener> CLIENTBOUND = new ProtocolInfo<>(ConnectionProtocol.CONFIGURATION,
			PacketFlow.CLIENTBOUND, new ProtocolCodecBuilder<FriendlyByteBuf, ClientConfigurationPacketListener>(PacketFlow.CLIENTBOUND)
					.add(ClientboundRegistryDataPacket.TYPE, ClientboundRegistryDataPacket.STREAM_CODEC)
					.add(ClientboundResourcePackPopPacket.TYPE, ClientboundResourcePackPopPacket.STREAM_CODEC)
					.add(ClientboundResourcePackPushPacket.TYPE, ClientboundResourcePackPushPacket.STREAM_CODEC)
					.add(ClientboundUpdateEnabledFeaturesPacket.TYPE, ClientboundUpdateEnabledFeaturesPacket.STREAM_CODEC)
					.build()
					.mapStream((ByteBuf buf) -> new FriendlyByteBuf(buf)));

	private ConfigurationProtocols() {
	}
}
