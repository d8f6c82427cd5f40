// Stand-in for Minecraft's ClientboundPlayerChatPacket (host; not rebuilt): a signed player chat message; only its body and
// unsigned content, the members FlashReplay calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.SignedMessageBody;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundPlayerChatPacket(SignedMessageBody.Packed body, Component unsignedContent) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundPlayerChatPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("player_chat"));


	@Override
	public PacketType<ClientboundPlayerChatPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handlePlayerChat(this);
	}
}
