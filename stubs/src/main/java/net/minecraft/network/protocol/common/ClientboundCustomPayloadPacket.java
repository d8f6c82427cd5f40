// Stand-in for Minecraft's ClientboundCustomPayloadPacket (host; not rebuilt): a mod payload sent to the client.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * This stub record defines no stream codec, unlike Minecraft's, which has codecs for it.
 */
public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ClientCommonPacketListener> {
	public static final PacketType<ClientboundCustomPayloadPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("custom_payload"));


	@Override
	public PacketType<ClientboundCustomPayloadPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientCommonPacketListener listener) {
		listener.handleCustomPayload(this);
	}
}
