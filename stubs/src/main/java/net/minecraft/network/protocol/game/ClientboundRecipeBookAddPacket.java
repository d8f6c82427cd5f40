// Stand-in for Minecraft's ClientboundRecipeBookAddPacket (host; not rebuilt): recipes added to the recipe book.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Carries none of Minecraft's recipe entries and has no codec.
 */
public class ClientboundRecipeBookAddPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundRecipeBookAddPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("recipe_book_add"));


	@Override
	public PacketType<ClientboundRecipeBookAddPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleRecipeBookAdd(this);
	}
}
