// Stand-in for Minecraft's ClientboundDeleteChatPacket (host; not rebuilt): removing a chat message.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * This stub holds no data and no codec, unlike Minecraft's packet, which carries the deleted
 * message's signature.
 */
public class ClientboundDeleteChatPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundDeleteChatPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("delete_chat"));


	@Override
	public PacketType<ClientboundDeleteChatPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleDeleteChat(this);
	}
}
