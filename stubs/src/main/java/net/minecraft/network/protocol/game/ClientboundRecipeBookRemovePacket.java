// Stand-in for Minecraft's ClientboundRecipeBookRemovePacket (host; not rebuilt): recipes removed from the recipe book.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Carries none of Minecraft's recipe ids and has no codec.
 */
public class ClientboundRecipeBookRemovePacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundRecipeBookRemovePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("recipe_book_remove"));


	@Override
	public PacketType<ClientboundRecipeBookRemovePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleRecipeBookRemove(this);
	}
}
