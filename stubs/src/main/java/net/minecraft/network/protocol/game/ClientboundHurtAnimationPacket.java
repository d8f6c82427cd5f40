// Stand-in for Minecraft's ClientboundHurtAnimationPacket (host; not rebuilt): an entity's hurt animation.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * This stub has no stream codec, unlike Minecraft's packet, which encodes the entity id and yaw.
 */
public record ClientboundHurtAnimationPacket(int id, float yaw) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundHurtAnimationPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("hurt_animation"));


	@Override
	public PacketType<ClientboundHurtAnimationPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleHurtAnimation(this);
	}
}
