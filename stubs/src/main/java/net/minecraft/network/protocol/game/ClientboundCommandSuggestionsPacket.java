// Stand-in for Minecraft's ClientboundCommandSuggestionsPacket (host; not rebuilt): command completion suggestions.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * This stub holds no data and no stream codec, unlike Minecraft's packet, which carries the
 * suggestions.
 */
public class ClientboundCommandSuggestionsPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundCommandSuggestionsPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("command_suggestions"));


	@Override
	public PacketType<ClientboundCommandSuggestionsPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleCommandSuggestions(this);
	}
}
