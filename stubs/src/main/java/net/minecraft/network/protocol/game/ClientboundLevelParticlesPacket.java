// Stand-in for Minecraft's ClientboundLevelParticlesPacket (host; not rebuilt): particles spawned in the world.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * This stub holds no data and no codec, unlike Minecraft's packet, which carries the particle,
 * position and count.
 */
public class ClientboundLevelParticlesPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundLevelParticlesPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("level_particles"));


	@Override
	public PacketType<ClientboundLevelParticlesPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleParticleEvent(this);
	}
}
