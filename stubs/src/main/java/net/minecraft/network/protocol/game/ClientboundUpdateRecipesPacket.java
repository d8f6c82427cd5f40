// Stand-in for Minecraft's ClientboundUpdateRecipesPacket (host; not rebuilt): the recipe property sets.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Unlike the game's packet, it holds no property sets and no codec.
 */
public class ClientboundUpdateRecipesPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundUpdateRecipesPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("update_recipes"));


	@Override
	public PacketType<ClientboundUpdateRecipesPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleUpdateRecipes(this);
	}
}
