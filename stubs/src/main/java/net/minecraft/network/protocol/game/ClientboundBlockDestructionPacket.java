// Stand-in for Minecraft's ClientboundBlockDestructionPacket (host; not rebuilt): a block-breaking progress update.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public class ClientboundBlockDestructionPacket implements Packet<ClientGamePacketListener> {
	public static final PacketType<ClientboundBlockDestructionPacket> TYPE = new PacketType<>(PacketFlow.CLIENTBOUND, Identifier.withDefaultNamespace("block_destruction"));

	public static final StreamCodec<FriendlyByteBuf, ClientboundBlockDestructionPacket> STREAM_CODEC = Packet.codec(ClientboundBlockDestructionPacket::write, ClientboundBlockDestructionPacket::new);
	private final int id;
	private final BlockPos pos;
	private final int progress;

	public ClientboundBlockDestructionPacket(int id, BlockPos pos, int progress) {
		this.id = id;
		this.pos = pos;
		this.progress = progress;
	}

	private ClientboundBlockDestructionPacket(FriendlyByteBuf input) {
		this.id = input.readVarInt();
		this.pos = input.readBlockPos();
		this.progress = input.readUnsignedByte();
	}

	private void write(FriendlyByteBuf output) {
		output.writeVarInt(id);
		output.writeBlockPos(pos);
		output.writeByte(progress);
	}

	public int getId() {
		return id;
	}

	public BlockPos getPos() {
		return pos;
	}

	public int getProgress() {
		return progress;
	}

	@Override
	public PacketType<ClientboundBlockDestructionPacket> type() {
		return TYPE;
	}

	@Override
	public void handle(ClientGamePacketListener listener) {
		listener.handleBlockDestruction(this);
	}
}
