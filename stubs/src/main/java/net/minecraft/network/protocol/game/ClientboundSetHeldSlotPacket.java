// Stand-in for Minecraft's ClientboundSetHeldSlotPacket (host; not rebuilt): the selected hotbar slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundSetHeldSlotPacket(int slot) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetHeldSlotPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_held_slot"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundSetHeldSlotPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> output.writeVarInt(packet.slot), input -> new ClientboundSetHeldSlotPacket(input.readVarInt()));

	@Override
	public PacketType<ClientboundSetHeldSlotPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetHeldSlot(this);
	}
}
