// Stand-in for Minecraft's ClientboundDisguisedChatPacket (host; not rebuilt): an unsigned chat message.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * This stub holds no data and no codec, unlike Minecraft's packet, which carries the message and
 * chat type.
 */
public class ClientboundDisguisedChatPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundDisguisedChatPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("disguised_chat"));


	@Override
	public PacketType<ClientboundDisguisedChatPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleDisguisedChat(this);
	}
}
