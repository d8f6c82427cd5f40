// Stand-in for Minecraft's ClientboundUpdateAdvancementsPacket (host; not rebuilt): advancement progress.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public class ClientboundUpdateAdvancementsPacket implements Packet<ClientGamePacketListener> {
	/**
	 * Unlike Minecraft's packet, which carries a reset flag, added and removed advancements and
	 * progress, this stub holds no data and defines no STREAM_CODEC.
	 */
	public static final PacketType<ClientboundUpdateAdvancementsPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("update_advancements"));


	@Override
	public PacketType<ClientboundUpdateAdvancementsPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleUpdateAdvancementsPacket(this);
	}
}
