// Stand-in for Minecraft's ClientboundPlayerAbilitiesPacket (host; not rebuilt): the player's abilities.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Holds none of Minecraft's ability flags or speeds, and has no codec.
 */
public class ClientboundPlayerAbilitiesPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundPlayerAbilitiesPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("player_abilities"));


	@Override
	public PacketType<ClientboundPlayerAbilitiesPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handlePlayerAbilities(this);
	}
}
