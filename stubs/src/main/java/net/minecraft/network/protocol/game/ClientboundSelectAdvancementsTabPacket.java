// Stand-in for Minecraft's ClientboundSelectAdvancementsTabPacket (host; not rebuilt): the open advancements tab.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Holds no tab id and has no codec, unlike Minecraft's packet.
 */
public class ClientboundSelectAdvancementsTabPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSelectAdvancementsTabPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("select_advancements_tab"));


	@Override
	public PacketType<ClientboundSelectAdvancementsTabPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSelectAdvancementsTab(this);
	}
}
