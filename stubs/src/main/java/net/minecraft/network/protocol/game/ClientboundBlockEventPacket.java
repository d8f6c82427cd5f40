// Stand-in for Minecraft's ClientboundBlockEventPacket (host; not rebuilt): a block action such as a chest opening.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * This stub has no stream codec, so it cannot be written to or read from a buffer, unlike
 * Minecraft's packet, which is sent with its position, two action values and block.
 */
public class ClientboundBlockEventPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundBlockEventPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("block_event"));

	private final BlockPos pos;
	private final int b0;
	private final int b1;
	private final Block block;

	public ClientboundBlockEventPacket(BlockPos pos, Block block, int b0, int b1) {
		this.pos = pos;
		this.block = block;
		this.b0 = b0;
		this.b1 = b1;
	}

	public BlockPos getPos() {
		return pos;
	}

	public int getB0() {
		return b0;
	}

	public int getB1() {
		return b1;
	}

	public Block getBlock() {
		return block;
	}

	@Override
	public PacketType<ClientboundBlockEventPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleBlockEvent(this);
	}
}
