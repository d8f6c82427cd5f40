// Stand-in for Minecraft's ClientboundRecipeBookSettingsPacket (host; not rebuilt): recipe book settings.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Carries none of Minecraft's book settings and has no codec.
 */
public class ClientboundRecipeBookSettingsPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundRecipeBookSettingsPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("recipe_book_settings"));


	@Override
	public PacketType<ClientboundRecipeBookSettingsPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleRecipeBookSettings(this);
	}
}
