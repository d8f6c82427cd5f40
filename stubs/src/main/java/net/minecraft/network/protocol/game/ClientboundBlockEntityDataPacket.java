// Stand-in for Minecraft's ClientboundBlockEntityDataPacket (host; not rebuilt): a block entity's data.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * This stub has no stream codec and builds the packet from a position, type and tag given
 * directly, unlike Minecraft's, which is created from a block entity and can be written to and
 * read from the network.
 */
public class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundBlockEntityDataPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("block_entity_data"));

	private final BlockPos pos;
	private final BlockEntityType<?> type;
	private final CompoundTag tag;

	public ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
		this.pos = pos;
		this.type = type;
		this.tag = tag;
	}

	public BlockPos getPos() {
		return pos;
	}

	public BlockEntityType<?> getType() {
		return type;
	}

	public CompoundTag getTag() {
		return tag;
	}

	@Override
	public PacketType<ClientboundBlockEntityDataPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleBlockEntityData(this);
	}
}
