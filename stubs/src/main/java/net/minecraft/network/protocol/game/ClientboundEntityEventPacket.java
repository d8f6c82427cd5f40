// Stand-in for Minecraft's ClientboundEntityEventPacket (host; not rebuilt): a numbered entity event.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * This stub has no stream codec, unlike Minecraft's packet, which encodes the entity id and event
 * byte.
 */
public class ClientboundEntityEventPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundEntityEventPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("entity_event"));

	private final int entityId;
	private final byte eventId;

	public ClientboundEntityEventPacket(Entity entity, byte eventId) {
		this.entityId = entity.getId();
		this.eventId = eventId;
	}

	public Entity getEntity(Level level) {
		return level.getEntity(entityId);
	}

	public byte getEventId() {
		return eventId;
	}

	@Override
	public PacketType<ClientboundEntityEventPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleEntityEvent(this);
	}
}
