// Stand-in for Minecraft's ClientboundAwardStatsPacket (host; not rebuilt): statistics sent to the client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * This stub holds no statistics and has no stream codec, unlike Minecraft's packet, which carries
 * a map from each stat to its value and is sent over the network with it.
 */
public class ClientboundAwardStatsPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundAwardStatsPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("award_stats"));


	@Override
	public PacketType<ClientboundAwardStatsPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleAwardStats(this);
	}
}
