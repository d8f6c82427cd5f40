// Stand-in for Minecraft's ClientboundDamageEventPacket (host; not rebuilt): an entity taking damage.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * This stub keeps only the entity id and has no stream codec, unlike Minecraft's packet, which
 * also carries the damage source.
 */
public record ClientboundDamageEventPacket(int entityId) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundDamageEventPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("damage_event"));


	@Override
	public PacketType<ClientboundDamageEventPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleDamageEvent(this);
	}
}
