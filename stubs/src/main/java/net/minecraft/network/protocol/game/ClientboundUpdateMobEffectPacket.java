// Stand-in for Minecraft's ClientboundUpdateMobEffectPacket (host; not rebuilt): an effect applied to an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/**
 * Unlike the game's packet, it holds no effect data and no codec.
 */
public class ClientboundUpdateMobEffectPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundUpdateMobEffectPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("update_mob_effect"));


	@Override
	public PacketType<ClientboundUpdateMobEffectPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleUpdateMobEffect(this);
	}
}
