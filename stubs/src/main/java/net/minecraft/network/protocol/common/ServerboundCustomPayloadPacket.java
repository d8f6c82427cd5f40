// Stand-in for Minecraft's ServerboundCustomPayloadPacket (host; not rebuilt): a mod payload sent to the server.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * This stub record defines no stream codec, unlike Minecraft's, which has one.
 */
public record ServerboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ServerCommonPacketListener> {
	public static final PacketType<ServerboundCustomPayloadPacket> TYPE = new PacketType<>(PacketFlow.SERVERBOUND, Identifier.withDefaultNamespace("custom_payload"));


	@Override
	public PacketType<ServerboundCustomPayloadPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ServerCommonPacketListener listener) {
		listener.handleCustomPayload(this);
	}
}
