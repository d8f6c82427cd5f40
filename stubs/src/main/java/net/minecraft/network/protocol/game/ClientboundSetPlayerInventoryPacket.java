// Stand-in for Minecraft's ClientboundSetPlayerInventoryPacket (host; not rebuilt): one player inventory slot.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * Unlike Minecraft's packet, this constructor is public and takes the parts directly; the real one
 * is private and is reached through static factory methods that build it from a team.
 */
public record ClientboundSetPlayerInventoryPacket(int slot, ItemStack contents) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetPlayerInventoryPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_player_inventory"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetPlayerInventoryPacket> STREAM_CODEC = StreamCodec.of(
			(output, packet) -> {
				output.writeVarInt(packet.slot);
				ItemStack.OPTIONAL_STREAM_CODEC.encode(output, packet.contents);
			},
			input -> new ClientboundSetPlayerInventoryPacket(input.readVarInt(), ItemStack.OPTIONAL_STREAM_CODEC.decode(input)));

	@Override
	public PacketType<ClientboundSetPlayerInventoryPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetPlayerInventory(this);
	}
}
