// Stand-in for Minecraft's ClientboundRemoveMobEffectPacket (host; not rebuilt): an effect ending on an entity.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

/**
 * Has no stream codec, unlike Minecraft's record, which encodes the entity id and the effect.
 */
public record ClientboundRemoveMobEffectPacket(int entityId, Holder<MobEffect> effect) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundRemoveMobEffectPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("remove_mob_effect"));


	@Override
	public PacketType<ClientboundRemoveMobEffectPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleRemoveMobEffect(this);
	}
}
