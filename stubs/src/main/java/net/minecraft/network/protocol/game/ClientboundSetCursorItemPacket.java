// Stand-in for Minecraft's ClientboundSetCursorItemPacket (host; not rebuilt): the item held by the cursor.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public record ClientboundSetCursorItemPacket(ItemStack contents) implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundSetCursorItemPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("set_cursor_item"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundSetCursorItemPacket> STREAM_CODEC =
			ItemStack.OPTIONAL_STREAM_CODEC.map(ClientboundSetCursorItemPacket::new, ClientboundSetCursorItemPacket::contents);

	@Override
	public PacketType<ClientboundSetCursorItemPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleSetCursorItem(this);
	}
}
