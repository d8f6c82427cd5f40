// Stand-in for Minecraft's ClientboundBlockUpdatePacket (host; not rebuilt): one block changing state.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class ClientboundBlockUpdatePacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundBlockUpdatePacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("block_update"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundBlockUpdatePacket> STREAM_CODEC = Packet.codec(ClientboundBlockUpdatePacket::write, ClientboundBlockUpdatePacket::new);
	private final BlockPos pos;
	private final BlockState blockState;

	public ClientboundBlockUpdatePacket(BlockPos pos, BlockState blockState) {
		this.pos = pos;
		this.blockState = blockState;
	}

	private ClientboundBlockUpdatePacket(FriendlyByteBuf input) {
		this.pos = input.readBlockPos();
		this.blockState = Block.BLOCK_STATE_REGISTRY.byId(input.readVarInt());
	}

	private void write(FriendlyByteBuf output) {
		output.writeBlockPos(pos);
		output.writeVarInt(Block.getId(blockState));
	}

	public BlockPos getPos() {
		return pos;
	}

	public BlockState getBlockState() {
		return blockState;
	}

	@Override
	public PacketType<ClientboundBlockUpdatePacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleBlockUpdate(this);
	}
}
